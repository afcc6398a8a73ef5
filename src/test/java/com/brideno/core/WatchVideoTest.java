/*
 * Drives LVAWatchVideo directly through the two intent extras it reads: a comma-separated list of
 * titles and an in-time in milliseconds. Bare names become LVAZipUriProvider URIs with .mp4
 * appended, absolute paths become file URIs, and http links are used as given. Robolectric's
 * VideoView never plays, so onPrepared and onCompletion are called by hand. The last test writes a
 * real expansion zip and reads an entry back through the provider.
 */
package com.brideno.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.VideoView;

import com.brideno.DanielleCollinsFaceYogaJournalist.LVAWatchVideo;
import com.brideno.DanielleCollinsFaceYogaJournalist.LVAZipUriProvider;
import com.brideno.DanielleCollinsFaceYogaJournalist.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WatchVideoTest extends AppTest
{
	/**
	 * Authority of LVAZipUriProvider. An entry's name follows the final slash.
	 */
	static final String	ZIP_URI	= "content://com.brideno.DanielleCollinsFaceYogaJournalist.LVAZipUriProvider/";

	static ActivityController<LVAWatchVideo> watch(String titles, String inTime)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LVAWatchVideo.class);
		intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE", titles).putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", inTime);
		// setup runs create, start and resume, so the first video is already set on the view when
		// this returns.
		return Robolectric.buildActivity(LVAWatchVideo.class, intent).setup();
	}

	static VideoView videoView(LVAWatchVideo activity)
	{
		return (VideoView) activity.findViewById(R.id.videoview);
	}

	@Test
	public void playsAListInOrderFromTheInTimeAndFinishesAfterTheLast() throws Exception
	{
		LVAWatchVideo activity = watch("intro,second", "5000").get();
		assertEquals(ZIP_URI + "intro.mp4", shadowOf(videoView(activity)).getVideoURIString());
		assertEquals(5000, videoView(activity).getCurrentPosition());
		// Robolectric's MediaPlayer can prepare only a data source with registered media info.
		// Here it is 60000 ms long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("intro"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource("intro");
		player.prepare();
		// onPrepared seeks the given player to the in-time for the first video only. The second
		// video starts at 0.
		activity.onPrepared(player);
		idle();
		assertEquals(5000, player.getCurrentPosition());

		// Completion moves to the next title, and completion of the last title finishes the
		// activity.
		activity.onCompletion(null);
		assertEquals(ZIP_URI + "second.mp4", shadowOf(videoView(activity)).getVideoURIString());
		activity.onPrepared(player);
		idle();
		assertEquals(0, player.getCurrentPosition());
		assertTrue(!activity.isFinishing());
		activity.onCompletion(null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aMissingOrBadInTimeStartsAtZeroAndThePlaceIsKeptAcrossRecreation()
	{
		// "soon" is not a number, so the in-time falls back to 0. An absolute path is played as a
		// file URI.
		ActivityController<LVAWatchVideo> controller = watch("/sdcard/a.webm", "soon");
		assertEquals(0, videoView(controller.get()).getCurrentPosition());
		assertEquals("file:///sdcard/a.webm", shadowOf(videoView(controller.get())).getVideoURIString());

		videoView(controller.get()).seekTo(42000);
		// The place kept through recreate shows that the activity saves and restores its playback
		// position.
		controller.recreate();
		assertEquals(42000, videoView(controller.get()).getCurrentPosition());
	}

	@Test
	public void offlineShowsItsAlert()
	{
		// With the network removed before start, the link is still set on the view and an alert
		// explains the failure.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LVAWatchVideo activity = watch("http://localhost:8765/videos/a.webm", "0").get();
		assertEquals("http://localhost:8765/videos/a.webm", shadowOf(videoView(activity)).getVideoURIString());
		assertEquals("Please check your internet connection and try again later.", shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void thePreviewFromTheThumbnailPlaysTheExpansionZipsEntry() throws Exception
	{
		MainActivity main = startApp();
		byte[] preview = "preview bytes".getBytes("UTF-8");
		ShadowEnvironment.addExternalDir("sdcard");
		main.getObbDir().mkdirs();
		// The expansion file is named main.<version>.<package>.obb, with version 1 here.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(main.getObbDir(), "main.1." + main.getPackageName() + ".obb")));
		zip.putNextEntry(new ZipEntry("preview.webm"));
		zip.write(preview);
		zip.close();

		ChaptersTabTest.chaptersTab(main).getView().findViewById(R.id.thumbnailRelativeLayout).performClick();
		LVAWatchVideo activity = next(main, LVAWatchVideo.class);
		Uri uri = Uri.parse(shadowOf(videoView(activity)).getVideoURIString());
		assertEquals(ZIP_URI + "preview.webm", uri.toString());
		InputStream in = main.getContentResolver().openInputStream(uri);
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		// Reads one byte at a time to the end of the stream, then compares the result with what
		// was zipped.
		for (int b = in.read(); b != -1; b = in.read()) read.write(b);
		assertArrayEquals(preview, read.toByteArray());

		try
		{
			// An entry that is not in the zip is refused with FileNotFoundException.
			main.getContentResolver().openInputStream(Uri.parse(ZIP_URI + "missing.webm"));
			fail("an unknown entry opened");
		}
		catch (FileNotFoundException expected)
		{
		}
		try
		{
			// A provider built directly also refuses a URI of any other authority.
			Robolectric.setupContentProvider(LVAZipUriProvider.class).openFile(Uri.parse("content://another.provider/preview.webm"), "r");
			fail("another authority's URI opened");
		}
		catch (FileNotFoundException expected)
		{
		}
	}
}
