/*
 * Drives the chapters tab of MainActivity under Robolectric. Each test starts the app through
 * AppTest.startApp, reads the fragment shown in R.id.tabContent, and then taps grid cells, the
 * thumbnail or the purchase alert. Started activities are read back from the shadow's queue of
 * intents, not launched. Ownership comes only from the billing helper's owned set, which own fills
 * and AppTest's @Before clears. A test that calls own before startApp sees a paid tab from the
 * start, while one that calls it later changes only what a purchase answers.
 */
package com.brideno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideno.DanielleCollinsFaceYogaJournalist.LVAWatchVideo;
import com.brideno.DanielleCollinsFaceYogaJournalist.MainActivity;
import com.brideno.core.inappbilling.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChaptersTabTest extends AppTest
{
	static LVAGridChaptersTab chaptersTab(MainActivity main)
	{
		return (LVAGridChaptersTab) main.getSupportFragmentManager().findFragmentById(R.id.tabContent);
	}

	static String text(LVAGridChaptersTab tab, int id)
	{
		return ((TextView) tab.getView().findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the item at position without a view, runs queued main-thread work, then returns the
	 * next intent MainActivity started. The result is null when the tap opened an alert or started
	 * nothing.
	 */
	static Intent tapChapter(MainActivity main, int position)
	{
		GridView grid = chaptersTab(main).gridView;
		grid.performItemClick(null, position, 0);
		idle();
		return shadowOf(main).getNextStartedActivity();
	}

	static AlertDialog latestAlert()
	{
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * Adds productId to the billing helper's owned set. The helper then reports it in the
	 * inventory and lets its purchase succeed.
	 */
	static void own(String productId)
	{
		IabHelper.setOwnedForTest(productId);
	}

	@Test
	public void showsHeaderThumbnailLabelAndChaptersColouredFromItsPropertiesWithDefaultLayout() throws Exception
	{
		LVAGridChaptersTab tab = chaptersTab(startApp());
		ImageView thumbnail = (ImageView) tab.getView().findViewById(R.id.thumbnail);
		// Polls for up to about 2 s (200 rounds of 10 ms), running queued main-thread work each
		// round, because the drawable can be set after start-up.
		for (int i = 0; i < 200 && thumbnail.getDrawable() == null; i++)
		{
			Thread.sleep(10);
			idle();
		}
		assertNotNull(thumbnail.getDrawable());
		assertEquals("Morning routine", text(tab, R.id.header));
		assertEquals("Watch the preview", text(tab, R.id.previewLabel));
		assertEquals(View.GONE, tab.getView().findViewById(R.id.bottomButton).getVisibility());
		// The tab keeps its properties as strings, so the cell width is compared as "230".
		assertEquals("230", tab.viewProperties.get("CellWidthiPhone"));

		GridView grid = tab.gridView;
		assertEquals(3, grid.getAdapter().getCount());
		// Builds cell 1 straight from the adapter, so its label colour and the first colour of its
		// background gradient can be read without laying out the grid.
		View cell = grid.getAdapter().getView(1, null, grid);
		TextView label = (TextView) cell.findViewById(R.id.label);
		assertEquals("Cheeks", label.getText().toString());
		assertEquals(Color.parseColor("#1e1e1e"), label.getCurrentTextColor());
		GradientDrawable background = (GradientDrawable) cell.findViewById(R.id.innerRelativeLayout).getBackground();
		assertEquals(Color.parseColor("#E8EAF6"), background.getColors()[0]);
	}

	@Test
	public void unpaidChapterOpensThePurchaseAlertWhoseBuyAnswersUnpaid()
	{
		MainActivity main = startApp();
		// Nothing is owned yet, so tapping a chapter opens the purchase alert instead of starting
		// a video.
		tapChapter(main, 1);
		AlertDialog alert = latestAlert();
		assertEquals("Which videos would you like to purchase?", shadowOf(alert).getTitle().toString());
		assertEquals("Buy 'Morning routine' for $2.99", ((Button) alert.findViewById(R.id.purchaseThisProductButton)).getText().toString());
		assertEquals(View.VISIBLE, alert.findViewById(R.id.purchaseParentProductButton).getVisibility());
		assertEquals("Buy 'Every routine' for $9.99", ((Button) alert.findViewById(R.id.purchaseParentProductButton)).getText().toString());

		// tap searches from the alert's root view, so the Details button is found by its text.
		tap(alert.findViewById(R.id.detailsButton).getRootView(), "Details");
		assertEquals("Morning routine", shadowOf(latestAlert()).getTitle().toString());
		assertEquals("A fifteen-minute routine for the face and neck.", shadowOf(latestAlert()).getMessage().toString());

		// The helper fails the purchase of an unowned product, so the alert closes and the tab
		// stays unpaid: the preview label shows and the bottom button stays hidden.
		alert.findViewById(R.id.purchaseThisProductButton).performClick();
		idle();
		assertFalse(alert.isShowing());
		assertEquals("Watch the preview", text(chaptersTab(main), R.id.previewLabel));
		assertEquals(View.GONE, chaptersTab(main).getView().findViewById(R.id.bottomButton).getVisibility());
	}

	@Test
	public void buyingAnOwnedProductUnlocksPlayAllAndDownload()
	{
		MainActivity main = startApp();
		tapChapter(main, 0);
		// The product is owned only after the alert opened, so the tab was built unpaid and the
		// purchase answer alone must unlock it.
		own("morning_routine");
		latestAlert().findViewById(R.id.purchaseThisProductButton).performClick();
		idle();

		assertEquals("Purchase successful!", shadowOf(latestAlert()).getTitle().toString());
		assertEquals("Play all", text(chaptersTab(main), R.id.previewLabel));
		Button download = (Button) chaptersTab(main).getView().findViewById(R.id.bottomButton);
		assertEquals("Download", download.getText().toString());
		assertEquals(View.VISIBLE, download.getVisibility());
		assertTrue(LVATabUtilities.alreadyMadeAPurchase(main));
	}

	@Test
	public void ownedTabStreamsTheTappedChapterFromASignedUrlAtItsEntryTime()
	{
		own("morning_routine");
		MainActivity main = startApp();
		assertEquals("Play all", text(chaptersTab(main), R.id.previewLabel));
		assertEquals("Download", text(chaptersTab(main), R.id.bottomButton));

		Intent watch = tapChapter(main, 1);
		assertEquals(LVAWatchVideo.class.getName(), watch.getComponent().getClassName());
		// Only the fixed start of the link is compared, because Expires and the signature change
		// with time. The in-time extra is the chapter's entry in milliseconds, 60000 for chapter
		// 1.
		assertTrue(watch.getStringExtra("com.brideno.EXTRA_VIDEO_TITLE").startsWith("http://localhost:8765/videos/morning.webm?AWSAccessKeyId=LOCALKEY&Expires="));
		assertEquals("60000", watch.getStringExtra("com.brideno.EXTRA_VIDEO_IN_TIME"));

		// With no active network the tap starts nothing, so tapChapter gives null and the offline
		// alert shows instead.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(null, tapChapter(main, 1));
		assertEquals("Please make sure you are connected to the internet.", shadowOf(latestAlert()).getTitle().toString());
	}

	@Test
	public void owningOnlyTheParentProductUnlocksPlayAllDownloadAndStreaming()
	{
		// Owning only the parent product is enough to unlock the tab. Chapter 2 enters at 120000
		// ms.
		own("all_videos");
		MainActivity main = startApp();
		assertEquals("Play all", text(chaptersTab(main), R.id.previewLabel));
		assertEquals(View.VISIBLE, chaptersTab(main).getView().findViewById(R.id.bottomButton).getVisibility());
		assertEquals("Download", text(chaptersTab(main), R.id.bottomButton));
		Intent watch = tapChapter(main, 2);
		assertTrue(watch.getStringExtra("com.brideno.EXTRA_VIDEO_TITLE").startsWith("http://localhost:8765/videos/morning.webm?"));
		assertEquals("120000", watch.getStringExtra("com.brideno.EXTRA_VIDEO_IN_TIME"));
	}

	@Test
	public void turnedToLandscapeTheFirstChapterLiesOnScreenBesideTheThumbnail()
	{
		MainActivity main = startApp();
		// Adds the landscape qualifier and pushes the change through controller, which next set to
		// MainActivity's controller.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		idle();
		View thumbnail = chaptersTab(main).getView().findViewById(R.id.thumbnailRelativeLayout);
		int[] thumbnailAt = new int[2], chapterAt = new int[2];
		thumbnail.getLocationOnScreen(thumbnailAt);
		chaptersTab(main).gridView.getChildAt(0).getLocationOnScreen(chapterAt);
		// The first cell must start at or right of the thumbnail's right edge, and its top must
		// lie within the screen's height.
		assertTrue(chapterAt[0] >= thumbnailAt[0] + thumbnail.getWidth());
		assertTrue(chapterAt[1] < main.getResources().getDisplayMetrics().heightPixels);
	}

	@Test
	public void unpaidThumbnailPlaysThePreviewAndARemotePreviewIsSigned()
	{
		MainActivity main = startApp();
		LVAGridChaptersTab tab = chaptersTab(main);
		tab.getView().findViewById(R.id.thumbnailRelativeLayout).performClick();
		Intent watch = shadowOf(main).getNextStartedActivity();
		assertEquals("preview.webm", watch.getStringExtra("com.brideno.EXTRA_VIDEO_TITLE"));
		assertEquals("0", watch.getStringExtra("com.brideno.EXTRA_VIDEO_IN_TIME"));

		// A preview given as an http link comes back signed, with its .mp4 extension replaced by
		// .webm.
		tab.mainVideoDetails.setPreviewVideo("http://localhost:8765/videos/remote.mp4");
		assertTrue(tab.getPreviewVideo().startsWith("http://localhost:8765/videos/remote.webm?AWSAccessKeyId=LOCALKEY&Expires="));
	}
}
