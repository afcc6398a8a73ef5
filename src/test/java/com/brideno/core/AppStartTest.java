/*
 * Follows the app's start under Robolectric, from the password screen through the splash to
 * MainActivity. A wrong password raises an alert and keeps the gate open. A right one is
 * remembered in the default preferences as passwordUnlocked, so a later gate goes straight to the
 * splash. Further checks cover the splash handing over after 3000 ms of looper time, the mcc999
 * resource set passing through both screens, and MainActivity switching tabs while updating
 * tabBeingDisplayed.
 */
package com.brideno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.brideno.DanielleCollinsFaceYogaJournalist.LVAPasswordScreen;
import com.brideno.DanielleCollinsFaceYogaJournalist.LVASplashScreen;
import com.brideno.DanielleCollinsFaceYogaJournalist.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTest
{
	@Test
	public void wrongPasswordAlertsAndOkEmptiesTheField()
	{
		LVAPasswordScreen gate = Robolectric.buildActivity(LVAPasswordScreen.class).setup().get();
		EditText field = (EditText) gate.findViewById(R.id.editText1);
		field.setText("guess");
		gate.findViewById(R.id.button1).performClick();

		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Sorry, wrong password", shadowOf(alert).getTitle().toString());
		// The effect of OK is checked only after idle has run the pending main-looper work.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("", field.getText().toString());
		// No activity was started, so the user stays on the gate.
		assertNull(shadowOf(gate).getNextStartedActivity());
	}

	@Test
	public void rightPasswordOpensTheSplashAndIsRemembered()
	{
		startApp();
		// The flag is stored as the string "true", not as a boolean.
		assertEquals("true", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("passwordUnlocked", null));

		LVAPasswordScreen again = Robolectric.buildActivity(LVAPasswordScreen.class).setup().get();
		// With the unlock remembered, the password field is never shown and the splash starts at
		// once.
		assertNull(again.findViewById(R.id.editText1));
		assertEquals(LVASplashScreen.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void splashFadesForItsDurationsThenOpensMainActivity()
	{
		// Sets the flag directly so that the gate passes at once.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("passwordUnlocked", "true").commit();
		LVASplashScreen splash = next(Robolectric.buildActivity(LVAPasswordScreen.class).setup().get(), LVASplashScreen.class);
		assertEquals(1, ((android.view.ViewGroup) splash.findViewById(R.id.splashScreenLayout)).getChildCount());

		// Moves the main looper's clock forward 3000 ms so the splash's delayed steps run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		next(splash, MainActivity.class);
		assertTrue(splash.isFinishing());
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void withoutPasswordOrSplashKeysTheAppGoesStraightToMainActivity()
	{
		LVAPasswordScreen gate = Robolectric.buildActivity(LVAPasswordScreen.class).setup().get();
		LVASplashScreen splash = next(gate, LVASplashScreen.class);
		assertNull(splash.findViewById(R.id.splashScreenLayout));
		next(splash, MainActivity.class);
	}

	@Test
	public void mainActivityShowsTheListedTabsAndSwitchesBetweenThem()
	{
		MainActivity main = startApp();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.tabContent) instanceof LVAGridChaptersTab);
		assertEquals(0, LVATabUtilities.tabBeingDisplayed);

		// showTab returns the fragment shown for the named button, and tabBeingDisplayed follows
		// the button's index.
		assertTrue(showTab(main, "All videos", LVAGridAllTab.class) != null);
		assertEquals(1, LVATabUtilities.tabBeingDisplayed);
		assertTrue(showTab(main, "Extras", LVAExtrasTab.class) != null);
		assertEquals(2, LVATabUtilities.tabBeingDisplayed);
		// The morning routine tab is a plain chapters tab, not one of its subclasses.
		assertEquals(LVAGridChaptersTab.class, showTab(main, "Morning routine", LVAGridChaptersTab.class).getClass());
	}
}
