package com.brideno.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brideno.DanielleCollinsFaceYogaJournalist.LVAPasswordScreen;
import com.brideno.DanielleCollinsFaceYogaJournalist.LVASplashScreen;
import com.brideno.DanielleCollinsFaceYogaJournalist.MainActivity;
import com.brideno.core.inappbilling.util.IabHelper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** What the tests share: the app started from its launcher, and ways to find and tap what it shows. */
public abstract class AppTest
{
	@Before
	public void resetStore()
	{
		IabHelper.resetForTest();
		LVAGridChaptersTab.downloadTasks.clear();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The controller of the activity that next built last. */
	static ActivityController<?>	controller;

	/** Builds the activity that the given one started last, after checking its class. */
	static <T extends Activity> T next(Activity from, Class<T> activityClass)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(activityClass.getName(), intent.getComponent().getClassName());
		ActivityController<T> built = Robolectric.buildActivity(activityClass, intent).setup();
		controller = built;
		return built.get();
	}

	/** Starts the app at its launcher and goes through the password, unless remembered, and the splash to MainActivity. */
	static MainActivity startApp()
	{
		LVAPasswordScreen gate = Robolectric.buildActivity(LVAPasswordScreen.class).setup().get();
		if (gate.findViewById(R.id.editText1) != null)
		{
			((EditText) gate.findViewById(R.id.editText1)).setText("facetime");
			gate.findViewById(R.id.button1).performClick();
		}
		LVASplashScreen splash = next(gate, LVASplashScreen.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return next(splash, MainActivity.class);
	}

	/** Starts the app and shows the tab whose button has that title. */
	static <T extends LVAGridChaptersTab> T showTab(MainActivity main, String title, Class<T> tabClass)
	{
		tap(main.findViewById(R.id.tabContent).getRootView(), title);
		return tabClass.cast(main.getSupportFragmentManager().findFragmentById(R.id.tabContent));
	}

	/** Taps the first visible button below root with that text. */
	static void tap(View root, String text)
	{
		Button button = find(root, text);
		if (button == null) throw new AssertionError("No button " + text);
		button.performClick();
		idle();
	}

	static Button find(View view, String text)
	{
		if (view instanceof Button && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().toString().equals(text)) return (Button) view;
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				Button found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
