/*
 * Checks signed links and downloads end to end against S3StandIn. Before each test it starts that
 * local HTTP server on port 8765 with the LOCALKEY key pair, serving a temporary folder whose
 * videos/morning.webm holds a 50000-byte sample. Downloads run as entries of
 * LVAGridChaptersTab.downloadTasks, which AppTest clears before each test. waitForDownloads polls
 * that list while running main-thread work, so completion toasts and button changes land before
 * the asserts. Downloaded files go to the activity's external files directory, and the bottom
 * button switches between Download and Delete with them.
 */
package com.brideno.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.brideno.DanielleCollinsFaceYogaJournalist.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import s3.S3StandIn;

/** Signed links against the S3 stand-in, which the sample settings place on this machine, and downloads through them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTest
{
	/**
	 * Root of the served tree. A link's path is resolved below it, so /videos/morning.webm maps to
	 * videos/morning.webm here.
	 */
	@Rule
	public TemporaryFolder	folder	= new TemporaryFolder();
	HttpServer				server;
	byte[]					video	= new byte[50000];

	@Before
	public void startS3() throws Exception
	{
		// Sets one non-zero byte, so a zero-filled file of the same length can't pass the byte
		// comparisons.
		video[7] = 7;
		Files.write(new File(folder.newFolder("videos"), "morning.webm").toPath(), video);
		server = S3StandIn.start(folder.getRoot(), 8765, "LOCALKEY", "localsecret");
	}

	@After
	public void stopS3()
	{
		// Stops with no delay, so the next test can bind the same port.
		server.stop(0);
	}

	static int status(String url) throws Exception
	{
		// Reads only the status code and never opens the body.
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	static void waitForDownloads() throws InterruptedException
	{
		// Runs up to 1000 rounds of 10 ms (about 10 s) and ends early once no task is left in the
		// list.
		for (int i = 0; i < 1000 && !LVAGridChaptersTab.downloadTasks.isEmpty(); i++)
		{
			Thread.sleep(10);
			idle();
		}
	}

	static View bottomButton(MainActivity main)
	{
		return ChaptersTabTest.chaptersTab(main).getView().findViewById(R.id.bottomButton);
	}

	@Test
	public void aSignedLinkFetchesTheObjectAndAnAlteredOneIsRefused() throws Exception
	{
		String url = LVATabUtilities.generateSignedUrl(RuntimeEnvironment.getApplication(), "morning.webm");
		assertArrayEquals(video, new URL(url).openStream().readAllBytes());
		// Prefixing a 9 to Expires changes the string that was signed, so the signature no longer
		// matches. A different access key fails the key check. Both give 403.
		assertEquals(403, status(url.replace("Expires=", "Expires=9")));
		assertEquals(403, status(url.replace("LOCALKEY", "OTHERKEY")));
		// A correctly signed link to an object that is not in the folder gives 404.
		assertEquals(404, status(LVATabUtilities.generateSignedUrl(RuntimeEnvironment.getApplication(), "missing.webm")));
	}

	@Test
	public void downloadFetchesTheVideoWhichThenPlaysFromItsFileUntilDeleted() throws Exception
	{
		ChaptersTabTest.own("morning_routine");
		MainActivity main = startApp();
		assertEquals("Download", ChaptersTabTest.text(ChaptersTabTest.chaptersTab(main), R.id.bottomButton));
		bottomButton(main).performClick();
		View progress = ChaptersTabTest.chaptersTab(main).getView().findViewById(R.id.tabProgressViewLayout);
		// The progress layout is already shown when the click returns, before any bytes arrive.
		assertEquals(View.VISIBLE, progress.getVisibility());
		waitForDownloads();

		assertEquals("Download complete!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, progress.getVisibility());
		File file = new File(main.getExternalFilesDir(null), "morning.webm");
		assertArrayEquals(video, Files.readAllBytes(file.toPath()));
		assertEquals("Delete", ChaptersTabTest.text(ChaptersTabTest.chaptersTab(main), R.id.bottomButton));
		// Once the file is complete, tapping chapter 2 plays the local path instead of a signed
		// link.
		assertEquals(file.getPath(), ChaptersTabTest.tapChapter(main, 2).getStringExtra("com.brideno.EXTRA_VIDEO_TITLE"));

		// A fresh start must read the downloaded state back, so its bottom button already offers
		// Delete.
		MainActivity restarted = startApp();
		tap(bottomButton(restarted), "Delete");
		AlertDialog alert = ChaptersTabTest.latestAlert();
		assertEquals("Are you sure?", shadowOf(alert).getTitle().toString());
		// In this confirmation it is the negative button that deletes the file.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(file.exists());
		assertEquals("Download", ChaptersTabTest.text(ChaptersTabTest.chaptersTab(restarted), R.id.bottomButton));
	}

	@Test
	public void aFailedDownloadShowsItsErrorAndASecondOneWaits() throws Exception
	{
		// Removing the object makes the server answer 404, so the download fails.
		new File(folder.getRoot(), "videos/morning.webm").delete();
		ChaptersTabTest.own("morning_routine");
		MainActivity main = startApp();
		bottomButton(main).performClick();
		// The second click comes while the first task is still listed, so it gets the in-progress
		// alert.
		bottomButton(main).performClick();
		assertEquals("Another download is currently in progress!", shadowOf(ChaptersTabTest.latestAlert()).getTitle().toString());
		waitForDownloads();
		assertEquals("Download error: Server returned HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
		assertEquals("Download", ChaptersTabTest.text(ChaptersTabTest.chaptersTab(main), R.id.bottomButton));
	}

	@Test
	public void cancelStopsTheDownloadAndHidesItsProgress() throws Exception
	{
		ChaptersTabTest.own("morning_routine");
		MainActivity main = startApp();
		bottomButton(main).performClick();
		// Cancel is found by its text under the tab's view.
		tap(ChaptersTabTest.chaptersTab(main).getView(), "Cancel");
		waitForDownloads();
		assertEquals(View.GONE, ChaptersTabTest.chaptersTab(main).getView().findViewById(R.id.tabProgressViewLayout).getVisibility());
		// Only the absence of the completion toast is checked, so the cancel may stop the task at
		// any point.
		assertNotEquals("Download complete!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void allVideosAndExtrasRowsDownloadPlayFromTheFileAndDelete() throws Exception
	{
		// Objects for All videos row 1 and Extras row 0, which the test downloads below.
		Files.write(new File(folder.getRoot(), "videos/neck.webm").toPath(), video);
		Files.write(new File(folder.getRoot(), "videos/breathing.webm").toPath(), video);
		MainActivity main = startApp();
		LVAGridAllTab all = showTab(main, "All videos", LVAGridAllTab.class);
		tap(AllAndExtrasTabTest.row(all, 1), "Download");
		waitForDownloads();
		assertEquals("Download complete!", ShadowToast.getTextOfLatestToast());
		File neck = new File(main.getExternalFilesDir(null), "neck.webm");
		assertArrayEquals(video, Files.readAllBytes(neck.toPath()));
		// Row 1's buttons read Play/Delete once the file exists, and Play/Download again after it
		// is deleted.
		assertEquals("Play/Delete", AllAndExtrasTabTest.buttons(AllAndExtrasTabTest.row(all, 1)));
		tap(AllAndExtrasTabTest.row(all, 1), "Play");
		assertEquals(neck.getPath(), AllAndExtrasTabTest.title(shadowOf(main).getNextStartedActivity()));
		tap(AllAndExtrasTabTest.row(all, 1), "Delete");
		assertFalse(neck.exists());
		assertEquals("Play/Download", AllAndExtrasTabTest.buttons(AllAndExtrasTabTest.row(all, 1)));

		LVAExtrasTab extras = showTab(main, "Extras", LVAExtrasTab.class);
		// Tapping the Extras row shows its overlay buttons. Before the download, the first of them
		// starts it.
		AllAndExtrasTabTest.overlayButtons(AllAndExtrasTabTest.tapRow(extras, 0)).getChildAt(0).performClick();
		waitForDownloads();
		File breathing = new File(main.getExternalFilesDir(null), "breathing.webm");
		assertArrayEquals(video, Files.readAllBytes(breathing.toPath()));
		ViewGroup overlay = AllAndExtrasTabTest.overlayButtons(AllAndExtrasTabTest.row(extras, 0));
		// With the file present the overlay has three buttons: the first plays the file and the
		// second deletes it. After the deletion it is back to two.
		assertEquals(3, overlay.getChildCount());
		overlay.getChildAt(0).performClick();
		assertEquals(breathing.getPath(), AllAndExtrasTabTest.title(shadowOf(main).getNextStartedActivity()));
		overlay.getChildAt(1).performClick();
		assertFalse(breathing.exists());
		assertEquals(2, AllAndExtrasTabTest.overlayButtons(AllAndExtrasTabTest.row(extras, 0)).getChildCount());
	}

	@Test
	public void aPartlyDownloadedVideoStreamsAndItsKeptSizeTellsItFromAWholeOne() throws Exception
	{
		ChaptersTabTest.own("morning_routine");
		MainActivity main = startApp();
		File file = new File(main.getExternalFilesDir(null), "morning.webm");
		// A 10-byte file against a kept size of 20 counts as a partial download.
		Files.write(file.toPath(), new byte[10]);
		LVAVideo morning = ChaptersTabTest.chaptersTab(main).mainVideoDetails;
		morning.setFileSize(20);
		// The size is stored under the tab's preferences key, so a rebuilt video can read it back.
		LVATabUtilities.writeVideosArrayToSharedPreferences(main, new LVAVideo[] { morning }, "LVAGridChaptersTab0:-1");
		// isDownloaded gives 4 for a file shorter than the kept size, and the chapter still
		// streams from the signed link. Once the file reaches 20 bytes it gives 2.
		assertEquals(4, morning.isDownloaded(main));
		assertTrue(AllAndExtrasTabTest.title(ChaptersTabTest.tapChapter(main, 0)).startsWith("http://localhost:8765/videos/morning.webm?"));

		// The second start builds a new LVAVideo, which must recover the kept size of 20 from
		// preferences.
		LVAVideo rebuilt = ChaptersTabTest.chaptersTab(startApp()).mainVideoDetails;
		assertEquals(4, rebuilt.isDownloaded(main));
		Files.write(file.toPath(), new byte[20]);
		assertEquals(2, rebuilt.isDownloaded(main));
	}
}
