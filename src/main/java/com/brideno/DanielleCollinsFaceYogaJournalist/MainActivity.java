/*
 * Fills the shared static state that the tabs read, then builds a vertical layout with a bar of
 * buttons above a content frame, and shows one tab fragment at a time in that frame. Each button
 * stores its tab index as its tag. A click turns that index into a class in com.brideno.core,
 * named in the Tabs list, and replaces the frame's fragment with a new instance of it.
 */
package com.brideno.DanielleCollinsFaceYogaJournalist;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.brideno.core.LVAGridChaptersTab;
import com.brideno.core.LVATabUtilities;
import com.brideno.core.inappbilling.util.IabHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up what the tabs read, then shows the tabs that properties_app lists, one at a time, with a
 * button a tab to switch between them.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener
{
	String[]	tabs;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// Reading properties_app also stores it in LVATabUtilities, which is what lets
		// getAppProperty supply the bar colour a few lines below.
		tabs = LVATabUtilities.readPropertiesFile(this, "properties_app").get("Tabs").split(",");
		LVATabUtilities.WatchVideoClass = LVAWatchVideo.class;
		LVATabUtilities.iabHelper = new IabHelper(this);
		LVATabUtilities.inAppPurchases = LVATabUtilities.readVideoVariables(this, "inapppurchases");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout tabBar = new LinearLayout(this);
		tabBar.setBackgroundColor(Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX")));
		for (int i = 0; i < tabs.length; i++)
		{
			Button tabButton = new Button(this);
			// Button i takes its title from the raw file properties_tab<i>, so every listed tab
			// needs such a file.
			tabButton.setText(LVATabUtilities.readPropertiesFile(this, "properties_tab" + i).get("NavBarTitle"));
			tabButton.setTag(i);
			tabButton.setOnClickListener(this);
			// Zero width with weight 1 shares the bar's width equally among the buttons.
			tabBar.addView(tabButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		layout.addView(tabBar);
		FrameLayout content = new FrameLayout(this);
		// The frame takes the id that showTab's fragment transactions target.
		content.setId(com.brideno.core.R.id.tabContent);
		layout.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		// After a recreation the fragment manager restores the fragment that was shown, so tab 0
		// is shown only on a fresh start.
		if (savedInstanceState == null) showTab(0);
	}

	@Override
	public void onClick(View tabButton)
	{
		showTab((Integer) tabButton.getTag());
	}

	void showTab(int position)
	{
		try
		{
			// Each entry is trimmed, so "A, B" names classes A and B. The class needs a public
			// no-argument constructor and must be an LVAGridChaptersTab, or the cast fails.
			LVAGridChaptersTab tab = (LVAGridChaptersTab) Class.forName("com.brideno.core." + tabs[position].trim()).newInstance();
			tab.setTabPosition(position);
			LVATabUtilities.tabBeingDisplayed = position;
			getSupportFragmentManager().beginTransaction().replace(com.brideno.core.R.id.tabContent, tab).commit();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("No tab " + tabs[position], e);
		}
	}
}
