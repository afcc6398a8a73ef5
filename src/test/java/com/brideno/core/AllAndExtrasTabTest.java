/*
 * Drives the all-videos and extras tabs of a started app under Robolectric, building rows straight
 * from each grid's adapter and tapping their buttons. The checks tie each row's pair of buttons to
 * its video's state. They follow Play, Preview, Details, Purchase and Open to the activity, alert
 * or fragment each leads to. They also follow the extras overlay from a row tap, through its
 * buttons, to its removal. A product counts as bought only after ChaptersTabTest.own has been
 * called for it.
 */
package com.brideno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideno.DanielleCollinsFaceYogaJournalist.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AllAndExtrasTabTest extends AppTest
{
	static View row(LVAGridChaptersTab tab, int position)
	{
		// Builds a fresh row with no recycled view, so each call shows the video's state at that
		// moment.
		return tab.gridView.getAdapter().getView(position, null, tab.gridView);
	}

	static String buttons(View row)
	{
		// Joins the two labels with /, so an empty left label gives /Play.
		return ((TextView) row.findViewById(R.id.leftButton)).getText() + "/" + ((TextView) row.findViewById(R.id.rightButton)).getText();
	}

	static String title(Intent intent)
	{
		return intent.getStringExtra("com.brideno.EXTRA_VIDEO_TITLE");
	}

	@Test
	public void allVideosRowsShowTheButtonsTheirStateGivesAndEachDoesWhatItSays()
	{
		MainActivity main = startApp();
		LVAGridAllTab tab = showTab(main, "All videos", LVAGridAllTab.class);
		assertEquals(6, tab.gridView.getAdapter().getCount());
		View welcome = row(tab, 0);
		assertEquals("Welcome", ((TextView) welcome.findViewById(R.id.label)).getText().toString());
		assertEquals("Start here", ((TextView) welcome.findViewById(R.id.sublabel)).getText().toString());
		assertEquals(Color.parseColor("#1e1e1e"), ((TextView) welcome.findViewById(R.id.label)).getCurrentTextColor());
		// Rows 0 to 5 follow the data file's order, and each pair is what that video's state gives
		// at start.
		assertEquals("/Play", buttons(welcome));
		assertEquals("Play/Download", buttons(row(tab, 1)));
		assertEquals("Preview/Open", buttons(row(tab, 2)));
		assertEquals("Details/Purchase", buttons(row(tab, 3)));
		assertEquals("Preview/Purchase", buttons(row(tab, 4)));
		assertEquals("Details/Purchase", buttons(row(tab, 5)));

		tap(welcome, "Play");
		// The title extra is a link with a query string, whose expiry and signature change, so
		// only the part before ? is compared.
		assertTrue(title(shadowOf(main).getNextStartedActivity()).startsWith("http://localhost:8765/videos/welcome.webm?"));
		tap(row(tab, 4), "Preview");
		assertEquals("preview.webm", title(shadowOf(main).getNextStartedActivity()));
		tap(row(tab, 3), "Details");
		assertEquals("Every routine", shadowOf(ChaptersTabTest.latestAlert()).getTitle().toString());

		tap(row(tab, 4), "Purchase");
		// A Purchase tap made before own leaves the row unchanged.
		assertEquals("Preview/Purchase", buttons(row(tab, 4)));
		ChaptersTabTest.own("eye_routine");
		tap(row(tab, 4), "Purchase");
		assertEquals("Purchase successful!", shadowOf(ChaptersTabTest.latestAlert()).getTitle().toString());
		assertEquals("Play/Download", buttons(row(tab, 4)));
		// Buying eye_routine also turns row 3 from Details/Purchase into /Preview, so a purchase
		// can change rows other than the one tapped.
		assertEquals("/Preview", buttons(row(tab, 3)));
	}

	@Test
	public void openShowsTheChapterListAsASecondLevelTabUntilBack()
	{
		MainActivity main = startApp();
		LVAGridAllTab tab = showTab(main, "All videos", LVAGridAllTab.class);
		tap(row(tab, 2), "Open");
		LVAGridChaptersTab chapters = ChaptersTabTest.chaptersTab(main);
		assertEquals(LVAGridChaptersTab.class, chapters.getClass());
		assertEquals("Evening routine", ChaptersTabTest.text(chapters, R.id.header));
		assertEquals("#00838F", chapters.viewProperties.get("ButtonHEX"));
		assertEquals(2, chapters.gridView.getAdapter().getCount());
		// The opened row's index, 2, becomes the sub-tab being displayed.
		assertEquals(2, LVATabUtilities.subTabBeingDisplayed);

		// Back pops the transaction that Open added, and idle lets it run, bringing back the
		// all-videos tab.
		main.onBackPressed();
		idle();
		assertTrue(ChaptersTabTest.chaptersTab(main) instanceof LVAGridAllTab);
	}

	static ViewGroup overlayButtons(View row)
	{
		// The overlay is looked up by a fixed id, and its first child holds the buttons; null
		// means no overlay is shown.
		View overlay = row.findViewById(999999985);
		return overlay == null ? null : (ViewGroup) ((ViewGroup) overlay).getChildAt(0);
	}

	static View tapRow(LVAGridChaptersTab tab, int position)
	{
		// Goes through the grid's item click listener, which the extras tab sets, then builds a
		// new row to show the highlight.
		tab.gridView.performItemClick(null, position, 0);
		return row(tab, position);
	}

	@Test
	public void extrasRowShowsItsOverlayWhoseButtonsActOnItAndATapClearsIt()
	{
		MainActivity main = startApp();
		LVAExtrasTab tab = showTab(main, "Extras", LVAExtrasTab.class);
		assertEquals("Bonus routine", ((TextView) row(tab, 1).findViewById(R.id.musicLabel)).getText().toString());
		assertNull(overlayButtons(row(tab, 1)));

		View bonus = tapRow(tab, 1);
		assertEquals("Purchase", ((TextView) overlayButtons(bonus).getChildAt(0)).getText().toString());
		// Checks only that the overlay label is light, with luminance above 0.5.
		assertTrue(Color.luminance(((TextView) overlayButtons(bonus).getChildAt(0)).getCurrentTextColor()) > 0.5f);
		ChaptersTabTest.own("bonus_routine");
		overlayButtons(bonus).getChildAt(0).performClick();
		assertEquals("Purchase successful!", shadowOf(ChaptersTabTest.latestAlert()).getTitle().toString());
		// Once bonus_routine is owned, its overlay shows two buttons.
		assertEquals(2, overlayButtons(row(tab, 1)).getChildCount());

		View breathing = tapRow(tab, 0);
		// The second overlay button shares the video, passing its display name through a chooser.
		overlayButtons(breathing).getChildAt(1).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Breathing guide", share.getStringExtra(Intent.EXTRA_TEXT));

		// Tapping the overlay itself resets the highlight to -1 and removes the overlay from the
		// row.
		breathing.findViewById(999999985).performClick();
		assertEquals(-1, LVAExtrasViewArrayAdapter.getHighlightedItem());
		assertNull(breathing.findViewById(999999985));
	}
}
