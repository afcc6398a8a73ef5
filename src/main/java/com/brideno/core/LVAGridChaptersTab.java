/*
 * Shows one purchasable video as a thumbnail pane beside or above a grid of its chapters, with a
 * bottom button that downloads or deletes the video file. onCreateView reads the layout properties
 * and chapter list named after the tab and sub-tab positions, settles mainVideoDetails, starts an
 * asynchronous inventory query and then builds the views, so the position setters (and
 * setMainVideoDetails on sub-tabs) have to be called first. Two purchase flags, filled by the
 * inventory and purchase callbacks, decide whether a tap plays the full video (from file or by
 * streaming) or offers a preview or purchase dialog. Downloads run as DownloadTask instances kept
 * in a static list shared by every instance of this fragment; they report progress into the tab's
 * progress bar and switch the bottom button between Download and Delete.
 */
package com.brideno.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bugsense.trace.BugSenseHandler;
import com.brideno.core.inappbilling.util.IabHelper;
import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Inventory;
import com.brideno.core.inappbilling.util.Purchase;
import com.brideno.core.inappbilling.util.SkuDetails;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The touch and prepared callbacks act on the static media controller and on a VideoView looked up
 * in the activity as previewPaneVV.
 */
public class LVAGridChaptersTab extends Fragment implements LVATabWithIAPInterface, OnTouchListener, OnPreparedListener
{
	/**
	 * The product this tab sells and plays: its file is what is streamed, downloaded and deleted,
	 * and its product ids drive every purchase check. onCreateView assigns it only on first-level
	 * tabs, so on a sub-tab setMainVideoDetails has to supply it before the view is created.
	 */
	LVAVideo							mainVideoDetails;

	/**
	 * Chapter entries for the grid, read from the tab's data resource. The entry at
	 * indexOfVideoToPlay only provides the start time handed to the player; the file played is
	 * always the one of mainVideoDetails.
	 */
	LVAVideo							videos[];
	public LVAVideosTabInterface		videosTabInterface;

	/**
	 * Static so running downloads outlive a detach/attach of the fragment and are visible to every
	 * instance. A task joins before execute and leaves in onPostExecute or onCancelled;
	 * downloadInProgress scans this list to allow one running download, and onResume points each
	 * task at the new view.
	 */
	static ArrayList<DownloadTask>		downloadTasks	= new ArrayList<DownloadTask>();

	int									tabPosition;
	/**
	 * -1 means a first-level tab; any other value selects the sub-tab resource names and is
	 * published to LVATabUtilities.subTabBeingDisplayed while the fragment is resumed.
	 */
	int									subTabPosition					= -1;
	/**
	 * Together with TAB_REFRESHED this limits the detach/attach in onResume to once per visit.
	 * First onResume: both false, both set true, detach/attach queued; the resulting onPause keeps
	 * TAB_REFRESHED because a refresh is under way, and the second onResume takes the else branch
	 * and clears this flag. The next ordinary onPause then resets TAB_REFRESHED so the following
	 * visit refreshes again.
	 */
	private Boolean						TAB_IN_MIDDLE_OF_REFRESH	= false;
	private Boolean						TAB_REFRESHED				= false;
	GridView							gridView;

	public int							indexOfVideoToPlay				= 0;									// the index of the video within the list to play (when purchased)

	// layout
	public Map<String, String>			viewProperties					= new HashMap<String, String>();

	// purchase and download
	public Boolean						purchasedThisProduct			= false;
	/**
	 * Set when the parent product is owned; like purchasedThisProduct it unlocks playback from the
	 * thumbnail and the grid, but it never marks mainVideoDetails as purchased.
	 * createGridChaptersTab shows the bottom button only for purchasedThisProduct, while the
	 * inventory and purchase callbacks show it for either flag.
	 */
	Boolean								purchasedParentProduct			= false;
	/**
	 * Price and title of this product from the last successful inventory query; they stay null
	 * until then, and showPurchaseAlert leaves the buy button reading just "Buy " while the price
	 * is null or empty.
	 */
	private String						thisProductPrice;
	private String						thisProductTitle;
	private String						parentProductPrice;
	private String						parentProductTitle;
	/**
	 * Static and overwritten by every onAttach, so it holds the activity of the most recently
	 * attached instance; dialogs, intents and screen sizing use it rather than getActivity().
	 */
	public static Activity				mainActivity;
	Boolean								showDownloadProgress			= false;

	// media controller for preview panes
	static LVAMediaController			controller;

	// performance
	private boolean						videosAlreadyLoaded				= false;

	/**
	 * Loads this tab's properties and chapters, settles mainVideoDetails, creates the media
	 * controller, applies stored updates to the main video, starts the ownership query and returns
	 * the built view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("BRIDENO", "LVAGridChaptersTab onCreateView()");
		Log.e("BRIDENO", "tabPosition - " + tabPosition);
		Log.e("BRIDENO", "subTabPosition - " + subTabPosition);

		// read in the properties files and video array details
		if (subTabPosition == -1)
		{
			// this video is on a first-level tab.

			// retrieve view properties
			viewProperties = LVATabUtilities.readPropertiesFile(getActivity(), "properties_tab" + tabPosition);

			// retrieve videos array
			videos = LVATabUtilities.readVideoVariables(getActivity(), "tab" + tabPosition + "data");
		}
		else
		{
			// tab is on a second, third or fourth level of tabs.

			// retrieve view properties
			try
			{
				// Sub-tab names combine both positions, e.g. tab 3, sub-tab 2 reads
				// "properties_tab3_submenu2" and "tab3_submenu2_data". Only the properties fall
				// back to sub-tab 0 when missing; the data resource has no fallback.
				viewProperties = LVATabUtilities.readPropertiesFile(getActivity(), "properties_tab" + tabPosition + "_submenu" + subTabPosition);
			}
			catch (Resources.NotFoundException e)
			{
				// if properties for that subtab don't exist, use the properties of subtab 0 as default.
				viewProperties = LVATabUtilities.readPropertiesFile(getActivity(), "properties_tab" + tabPosition + "_submenu0");
			}

			// retrieve videos array
			videos = LVATabUtilities.readVideoVariables(getActivity(), "tab" + tabPosition + "_submenu" + subTabPosition + "_data");
		}

		// Must run before createGridChaptersTab parses the content fractions, since
		// Double.parseDouble throws on a missing (null) value.
		addDefaultLayoutValuesIfNecessary();

		// Initialise media controller
		controller = new LVAMediaController(getActivity());

		// Sub-tabs skip this block and keep whatever setMainVideoDetails stored.
		if (subTabPosition == -1)
		{
			// this is a GridChaptersTab on a 1st-level tab
			mainVideoDetails = new LVAVideo();
			// A first entry whose filename is longer than five characters becomes the main video
			// itself, so purchase changes on mainVideoDetails also reach videos[0]; "a.mp4" has
			// exactly five characters, so it fails the test and the main video is built from the
			// tab properties instead.
			if (videos[0].getFilename().length() > 5) mainVideoDetails = videos[0];
			else
			{
				mainVideoDetails.setDisplayName(viewProperties.get("NavBarTitle"));
				mainVideoDetails.setThumbnailName(viewProperties.get("ContentImage"));
				// The drawable id comes from ContentImage without its extension: "cover.png" looks
				// up drawable "cover" in this app's package.
				mainVideoDetails.setThumbnail(getResources().getIdentifier(viewProperties.get("ContentImage").split("\\.")[0], "drawable", getActivity().getPackageName()));
				mainVideoDetails.setFilename(viewProperties.get("FullVideo"));
				mainVideoDetails.setPreviewVideo(viewProperties.get("PreviewVideo"));
				mainVideoDetails.setProductId(viewProperties.get("ProductID"));
				mainVideoDetails.setParentProductId(viewProperties.get("ParentProductID"));
				mainVideoDetails.setDescription(viewProperties.get("FormattedVideoDescription"));
			}
		}

		// Check shared preferences for any updates
		LVATabUtilities.updateVideosArrayFromSharedPreferences(new LVAVideo[] { mainVideoDetails }, getActivity(), "LVAGridChaptersTab" + tabPosition + ":" + subTabPosition);

		// The result arrives later through gotInventoryListener, whose handler updates the label
		// and bottom button of the view returned below.
		queryInventory();

		// Built last so that purchase flags surviving a detach/attach already shape the label and
		// the bottom button.
		return createGridChaptersTab(inflater, container);

	}

	/**
	 * Sizes the content pane and grid from the screen, the device size category and the
	 * orientation, then wires the clicks: tapping the pane plays or previews, tapping a chapter
	 * plays from that chapter or offers a purchase. Needs mainActivity from onAttach and
	 * viewProperties with defaults applied.
	 */
	public ViewGroup createGridChaptersTab(LayoutInflater inflater, ViewGroup container)
	{
		ViewGroup rootView;

		// Get the width and height of the screen
		int[] width_height = LVAButtonGroup.getScreenSize(mainActivity);
		// Both values are pixels; every fraction below is multiplied by them.
		int screenWidth = width_height[0];
		int screenHeight = width_height[1];

		// Set the marginX, marginY, contentWidth and contentHeight
		int marginX = 0;
		int marginY = 0;
		double contentWidth;
		double contentHeight;

		// Grid width in dp used in portrait when the screen is wider than 500dp.
		int overrideWidthForGridOnRight = 550;
		// For categories other than small, normal and undefined, the landscape content width is
		// whatever remains beside a 500dp grid, expressed as a fraction of the screen.
		if (LVATabUtilities.getDeviceSizeCategory(getActivity()) != "small" && LVATabUtilities.getDeviceSizeCategory(getActivity()) != "normal" && LVATabUtilities.getDeviceSizeCategory(getActivity()) != "undefined") // devices with larger screen size
		{
			rootView = (ViewGroup) inflater.inflate(R.layout.fragment_grid_chapters_small, container, false);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				marginX = (int) (.05 * screenWidth);
				// the content gets the screen width that is left beside a 500dp grid
				contentWidth = screenWidth - (500.0 * getResources().getDisplayMetrics().density + 0.5);
				contentWidth = contentWidth / screenWidth;
				// Heights always come from the properties; the defaults are 0.7 in landscape and
				// 0.42 in portrait.
				contentHeight = Double.parseDouble(viewProperties.get("ContentHeightiPhone"));
			}
			else // portrait
			{
				// Margins are 5% of the width on each side and, in portrait, 4% of the height
				// above the pane.
				marginX = (int) (.05 * screenWidth);
				marginY = (int) (.04 * screenHeight);

				contentWidth = Double.parseDouble(viewProperties.get("ContentWidthiPhonePortrait"));
				contentHeight = Double.parseDouble(viewProperties.get("ContentHeightiPhonePortrait"));
			}
		}
		else // small, normal and undefined screen sizes
		{
			rootView = (ViewGroup) inflater.inflate(R.layout.fragment_grid_chapters_small, container, false);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				marginX = (int) (.05 * screenWidth);
				// With the default properties this is 0.45 of the width and 0.7 of the height.
				contentWidth = Double.parseDouble(viewProperties.get("ContentWidthiPhone"));
				contentHeight = Double.parseDouble(viewProperties.get("ContentHeightiPhone"));
			}
			else // portrait
			{
				marginX = (int) (.05 * screenWidth);
				if (subTabPosition != -1)
				{
					// if this video is loaded on a sub tab
					marginY = (int) (.01 * screenHeight);
				}
				else marginY = (int) (.01 * screenHeight);

				// The defaults give 0.8 of the width and 0.42 of the height.
				contentWidth = Double.parseDouble(viewProperties.get("ContentWidthiPhonePortrait"));
				contentHeight = Double.parseDouble(viewProperties.get("ContentHeightiPhonePortrait"));
			}
		}

		// background image
		LVATabUtilities.setUpTabBackgroundFINAL(getActivity(), rootView, viewProperties);

		// add layer with header for navigation text (if header exists) else hide it
		TextView header = (TextView) rootView.findViewById(R.id.header);
		// A null or empty display name hides the header entirely, removing it from the layout.
		String headerText = mainVideoDetails.getDisplayName();
		if (headerText != null && !headerText.equals(""))
		{
			Log.e("BRIDENO", "Header exists! - " + headerText);
			header.setText(headerText);
			header.setBackgroundColor(Color.parseColor("#777777"));
			header.setTextColor(Color.parseColor("#FFFFFF"));
		}
		else
		{
			Log.e("BRIDENO", "Header doesn't exist...");
			header.setVisibility(View.GONE);
		}

		// set the topMargin and bottomMargin of the header
		int headerTopMargin = 0;
		int headerBottomMargin = 0;
		// Example: a large device in portrait with a 1920px height gets a 57px top and a 38px
		// bottom header margin; other categories get only a top margin, 1% of the height in
		// portrait or 4% in landscape.
		if (LVATabUtilities.getDeviceSizeCategory(getActivity()) == "large")
		{
			if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				headerTopMargin = (int) (.03 * screenHeight);
				headerBottomMargin = (int) (.02 * screenHeight);
			}
			else
			{
				headerTopMargin = (int) (.03 * screenHeight);
			}
		}
		else
		{
			if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				headerTopMargin = (int) (.01 * screenHeight);
			}
			else
			{
				headerTopMargin = (int) (.04 * screenHeight);
			}
		}
		// The cast requires the header to sit in a LinearLayout; the params object is changed in
		// place before the view is first laid out.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) header.getLayoutParams();
		lp.setMargins(0, headerTopMargin, 0, headerBottomMargin);

		// Set the height and width of the thumbnailRelativeLayout
		RelativeLayout thumbnailRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.thumbnailRelativeLayout);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) thumbnailRelativeLayout.getLayoutParams();
		// Pixel size is screen size times fraction: 1080 × 0.8 = 864px wide with the portrait
		// default.
		params.width = (int) (screenWidth * contentWidth);
		params.height = (int) (screenHeight * contentHeight);
		// No bottom margin, so the grid follows the pane directly.
		params.setMargins(marginX, marginY, marginX, 0);
		thumbnailRelativeLayout.setLayoutParams(params);

		// Owners of either product play the whole video from the first chapter; everyone else gets
		// the free preview.
		thumbnailRelativeLayout.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Log.e("BRIDENO", "purchasedThisProduct - " + purchasedThisProduct);
				if (purchasedThisProduct || purchasedParentProduct)
				{
					indexOfVideoToPlay = 0;
					playMainVideo();
				}
				else
				{
					playFreePreviewVideo();
				}
			}
		});

		// Set the thumbnail image
		ImageView thumbnail = (ImageView) rootView.findViewById(R.id.thumbnail);
		Log.e("BRIDENO", "mainVideoImage - " + mainVideoDetails.getThumbnail(getActivity()));
		ImageLoader.getInstance().displayImage("drawable://" + mainVideoDetails.getThumbnail(getActivity()), thumbnail);

		// Set the text label on the thumbnail
		TextView previewLabel = (TextView) rootView.findViewById(R.id.previewLabel);
		// An optional VideoText property replaces the layout's label; for an owner of this product
		// it is replaced again by "Play all".
		String alternateTextLabel = viewProperties.get("VideoText");
		if (alternateTextLabel != null)
		{
			previewLabel.setText(alternateTextLabel);
		}

		// Set the text on the button based on whether the user has bought the product
		if (purchasedThisProduct)
		{
			Log.e("BRIDENO", "Updating button to Play All for " + mainVideoDetails.getProductId());
			previewLabel.setText("Play all");
		}

		int numColumns;

		// Change the width and height of the grid view
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			// In portrait the grid expands to its full height instead of scrolling itself; on
			// non-small devices move events are also swallowed.
			if (LVATabUtilities.getDeviceSizeCategory(mainActivity).equals("small"))
			{
				gridView = (LVANonScrollingGridView) rootView.findViewById(R.id.gridView);
				((LVANonScrollingGridView) gridView).setExpanded(true);
			}
			else
			{
				gridView = (GridView) rootView.findViewById(R.id.gridView);
				((LVANonScrollingGridView) gridView).setExpanded(true);
				gridView.setOnTouchListener(new OnTouchListener()
				{
					public boolean onTouch(View v, MotionEvent event)
					{
						// Stops the scrollview from scrolling when the gridView is touched.
						if (event.getAction() == MotionEvent.ACTION_MOVE)
						{
							// Consuming ACTION_MOVE stops the grid from scrolling, while down and
							// up events still reach it so item clicks keep working.
							return true;
						}
						return false;
					}
				});
			}
			gridView.setAdapter(new LVAGridChaptersArrayAdapter(getActivity(), videos, screenWidth, screenHeight, viewProperties));

			// 90% of the number of 250dp cells that fit across the screen
			numColumns = (int) (.90 * (screenWidth / ((250 * getResources().getDisplayMetrics().density + 0.5f))));
			Log.e("BRIDENO", "numColumns - " + (.90 * (screenWidth / ((250 * getResources().getDisplayMetrics().density + 0.5f)))));

			// numColumns example: 1600px at density 2 gives 1600 / 500.5 ≈ 3.20, times 0.9 ≈ 2.88,
			// so 2 columns; 1080px at density 3 gives 1080 / 750.5 ≈ 1.44, times 0.9, so 1 column.
			// Screens wider than 500dp also get the 550dp grid width.
			Boolean screenWidthLargerThanTwoColumns = (screenWidth > ((500 * getResources().getDisplayMetrics().density + 0.5f)));
			if (screenWidthLargerThanTwoColumns)
			{
				// Cap the grid width at 550dp
				gridView.getLayoutParams().width = (int) (overrideWidthForGridOnRight * getResources().getDisplayMetrics().density + 0.5f);
			}
		}
		else
		{
			// Landscape always uses a single column beside the content pane.
			numColumns = 1;

			gridView = (GridView) rootView.findViewById(R.id.gridView);
			int paddingLeft, paddingRight;
			if (LVATabUtilities.getDeviceSizeCategory(mainActivity).equals("small"))
			{
				paddingLeft = 0; // no padding on the left -- it's full length
				paddingRight = (int) (.05 * screenWidth);

			}
			else
			{
				paddingLeft = 0; // no padding on the left -- it's full length
				paddingRight = (int) (.05 * screenWidth);

				// Non-small landscape grids are 400dp wide; small ones keep the layout's width.
				gridView.getLayoutParams().width = (int) (400 * getResources().getDisplayMetrics().density + 0.5f);
			}
			gridView.setAdapter(new LVAGridChaptersArrayAdapter(getActivity(), videos, screenWidth, screenHeight, viewProperties));

			// Allowance in dp for the navigation bar and the header.
			int navBarAndHeaderTextViewHeight = 50;
			int screenHeightDP = (int) (screenHeight / getActivity().getResources().getDisplayMetrics().density);
			Log.e("BRIDENO", "screenHeightDP - " + screenHeightDP);
			Log.e("BRIDENO", "LVATabUtilities.getAbsListViewHeight(gridView) - " + LVATabUtilities.getAbsListViewHeight(gridView));
			Log.e("BRIDENO", "navBarAndHeaderTextViewHeight - " + navBarAndHeaderTextViewHeight);
			Log.e("BRIDENO", "getActivity().getResources().getDisplayMetrics().density - " + getActivity().getResources().getDisplayMetrics().density);
			// top padding that centers the grid vertically
			int paddingTop = (int) ((screenHeightDP - LVATabUtilities.getAbsListViewHeight(gridView) - navBarAndHeaderTextViewHeight) * 0.5);
			// Example: a 500dp list on a 400dp-high screen gives (400 − 500 − 50) × 0.5 = −75,
			// clamped to 0 so the grid starts at the top.
			paddingTop = Math.max(paddingTop, 0);
			gridView.setPadding(paddingLeft, paddingTop, paddingRight, 0);

		}

		gridView.setNumColumns(numColumns);
		gridView.setBackgroundColor(Color.TRANSPARENT); // transparent background color as default
		// 2dp spacing converted to pixels with rounding; at density 3 that is 6px.
		gridView.setVerticalSpacing((int) (2.0f * LVATabUtilities.getScreenDensity(mainActivity) + 0.5f)); // in dips.
		gridView.setHorizontalSpacing((int) (2.0f * LVATabUtilities.getScreenDensity(mainActivity) + 0.5f)); // in dips.
		gridView.setCacheColorHint(Color.TRANSPARENT); // prevents flicker during scrolling
		gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		gridView.setGravity(Gravity.CENTER);

		// set listSelector as a darker version of the navigation bar color
		StateListDrawable selectorState = new StateListDrawable(); // holds the selector state
		// The press colour is the app's navigation bar colour with its HSV value cut to 60%: a
		// value of 1.0 becomes 0.6 with hue and saturation unchanged.
		int selectorColorInt = Color.parseColor(LVATabUtilities.getAppProperty("NavBarColourHEX"));
		float hsv[] = new float[3];
		Color.colorToHSV(selectorColorInt, hsv);
		hsv[2] *= 0.6f; // sets the color selected to be 60% as bright as in file
		// Only the pressed state has a drawable, so items not being pressed show no selector.
		selectorState.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.HSVToColor(hsv))); // the color a pressed item turns into
		gridView.setSelector(selectorState); // sets the list selector to be this selector with a state
		// The grid position becomes indexOfVideoToPlay, so tapping the third chapter (position 2)
		// starts the main video at that entry's time; non-owners see the purchase dialog instead.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					if (purchasedThisProduct || purchasedParentProduct)
					{
						indexOfVideoToPlay = position;
						playMainVideo();
					}
					else
					{
						showPurchaseAlert();
					}
				}
			});

		Button bottomButton = (Button) rootView.findViewById(R.id.bottomButton);

		bottomButton.setBackgroundColor(Color.parseColor(viewProperties.get("ButtonHEX")));

		// At build time the bottom button appears only for owners of this product, reading Delete
		// when isDownloaded reports 2 and Download otherwise.
		if (!purchasedThisProduct)
		{
			bottomButton.setVisibility(View.GONE);
		}
		else
		{
			if (mainVideoDetails.isDownloaded(getActivity()) != 2)
			{
				bottomButton.setText("Download");
				bottomButton.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							downloadVideo();
						}
					});
				bottomButton.setVisibility(View.VISIBLE);
			}
			else
			{
				bottomButton.setText("Delete");
				bottomButton.setVisibility(View.VISIBLE);
				bottomButton.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							// The destructive action sits on the negative button and Cancel on the
							// positive one.
							new AlertDialog.Builder(getActivity())
									.setTitle("Are you sure?")
									.setMessage("This video will be deleted from your device.")
									.setNegativeButton("Yes, delete this video", new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												// After deletion the same button reverts to
												// Download, found through getView() so it targets
												// the fragment's current view.
												mainVideoDetails.deleteVideo(getActivity());
												// Reset the button

												Button bottomButton = (Button) getView().findViewById(R.id.bottomButton);

												bottomButton.setText("Download");
												bottomButton.setOnClickListener(new OnClickListener()
													{
														public void onClick(View v)
														{
															downloadVideo();
														}
													});
											}
										})
									.setPositiveButton("Cancel", new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
											}
										}).show();
						}
					});
			}
		}

		return rootView;
	}

	/**
	 * Every attach replaces the static mainActivity shared by all instances.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		Log.d("BRIDENO", "onAttach()");

		// Set mainActivity
		mainActivity = activity; // store the activity so that it can be used to 'showAlert' e.g. if activity is null.
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Cleared when the fragment stops; onResume and downloadVideo set it again.
		showDownloadProgress = false;
	}

	/**
	 * Detaching and reattaching recreates the view, so createGridChaptersTab recomputes sizes and
	 * orientation branches; any exception is only printed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		Log.e("BRIDENO", "Config Changed!");
		try
		{
			getFragmentManager().beginTransaction().detach(this).attach(this).commit();
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	@Override
	public void onResume()
	{
		Log.e("BRIDENO", "LVAGridChaptersTab - on Resume");
		super.onResume();
		showDownloadProgress = true;
		// Published so that a DownloadTask belonging to this sub-tab knows its progress should be
		// visible; onPause sets it back to -1.
		if (this.subTabPosition != -1)
		{
			LVATabUtilities.subTabBeingDisplayed = this.subTabPosition;
		}

		try
		{
			// Refreshes the view once per visit, as traced at the two flag fields.
			if (!TAB_REFRESHED && !TAB_IN_MIDDLE_OF_REFRESH)
			{
				TAB_REFRESHED = true;
				TAB_IN_MIDDLE_OF_REFRESH = true;
				getFragmentManager().beginTransaction().detach(this).attach(this).commit();
			}
			else
			{
				TAB_IN_MIDDLE_OF_REFRESH = false;
			}
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}

		// set the tab reference of the download tasks to be this tab.
		for (int i = 0; i < downloadTasks.size(); i++)
		{
			// Running downloads, possibly started from an earlier view of this or another
			// instance, now update this view's progress bar and bottom button.
			downloadTasks.get(i).tab = getView();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.e("BRIDENO", "LVAGridChaptersTab  onPause()");

		try
		{
			// The progress layout is looked up in the activity; if that fails the exception is
			// printed and the rest of onPause still runs.
			ViewGroup tabProgressViewLayout = (ViewGroup) getActivity().findViewById(R.id.tabProgressViewLayout);
			tabProgressViewLayout.setVisibility(View.GONE);
		}
		catch (Exception e)
		{

			e.printStackTrace();
		}

		// write to shared preferences
		LVATabUtilities.writeVideosArrayToSharedPreferences(getActivity(), videos, "LVAGridChaptersTab" + tabPosition + ":" + subTabPosition);
		// The chapter list was just saved under a key such as "LVAGridChaptersTab3:-1" for
		// first-level tab 3, the same key that onCreateView reads and DownloadTask writes; a
		// sub-tab then clears the displayed sub-tab marker.
		if (subTabPosition != -1)
		{
			LVATabUtilities.subTabBeingDisplayed = -1;
		}

		// During the self-triggered refresh TAB_REFRESHED stays true so the following onResume
		// does not detach again.
		if (!TAB_IN_MIDDLE_OF_REFRESH)
		{
			TAB_REFRESHED = false;
		}
	}

	// Methods
	public void addDefaultLayoutValuesIfNecessary()
	{
		// Check if we have values for these properties. If not, use the default values.
		if (viewProperties.get("CellWidthiPhone") == null)
		{

			// Only the one cell width key is tested: when it exists none of the other keys are
			// filled, even if some are missing.
			Log.e("BRIDENO", "Add default values!");
			// Cell sizes are whole numbers and the rest are fractions of the screen; within this
			// class createGridChaptersTab reads only the ContentWidth and ContentHeight entries in
			// their landscape and Portrait forms, while the whole map is also passed to the grid
			// adapter.
			viewProperties.put("CellHeightiPhone", "40");
			viewProperties.put("CellWidthiPhone", "230");
			viewProperties.put("GridXiPhone", "0.5");
			viewProperties.put("GridYiPhone", "0.05");
			viewProperties.put("GridWidthiPhone", "0.48");
			viewProperties.put("GridHeightiPhone", "0.95");
			viewProperties.put("ContentXiPhone", "0.02");
			viewProperties.put("ContentYiPhone", "0.15");
			viewProperties.put("ContentWidthiPhone", "0.45");
			viewProperties.put("ContentHeightiPhone", "0.7");
			viewProperties.put("GridXiPhonePortrait", "0");
			viewProperties.put("GridYiPhonePortrait", "0.45");
			viewProperties.put("GridWidthiPhonePortrait", "1");
			viewProperties.put("GridHeightiPhonePortrait", "0.55");
			viewProperties.put("ContentXiPhonePortrait", "0.1");
			viewProperties.put("ContentYiPhonePortrait", "0.02");
			viewProperties.put("ContentWidthiPhonePortrait", "0.8");
			viewProperties.put("ContentHeightiPhonePortrait", "0.42");
			viewProperties.put("CellHeightiPad", "40");
			viewProperties.put("CellWidthiPad", "250");
			viewProperties.put("GridXiPad", "0.01");
			viewProperties.put("GridYiPad", "0.02");
			viewProperties.put("GridWidthiPad", "0.25");
			viewProperties.put("GridHeightiPad", "0.98");
			viewProperties.put("ContentXiPad", "0.28");
			viewProperties.put("ContentYiPad", "0.1");
			viewProperties.put("ContentWidthiPad", "0.5");
			viewProperties.put("ContentHeightiPad", "0.7");
			viewProperties.put("GridXiPadPortrait", "0.1");
			viewProperties.put("GridYiPadPortrait", "0.5");
			viewProperties.put("GridWidthiPadPortrait", "0.8");
			viewProperties.put("GridHeightiPadPortrait", "0.5");
			viewProperties.put("ContentXiPadPortrait", "0.05");
			viewProperties.put("ContentYiPadPortrait", "0.03");
			viewProperties.put("ContentWidthiPadPortrait", "0.9");
			viewProperties.put("ContentHeightiPadPortrait", "0.45");

		}
		else
		{
			Log.e("BRIDENO", "Not adding default values...");
		}
	}

	/**
	 * Required on sub-tabs before onCreateView; on first-level tabs onCreateView overwrites it.
	 */
	public void setMainVideoDetails(LVAVideo mainVideo)
	{
		this.mainVideoDetails = mainVideo;
	}

	/**
	 * Has to be set before onCreateView, because the resource names, the preferences key and a
	 * download task's tab index are derived from it.
	 */
	public void setTabPosition(int newTabPosition)
	{
		this.tabPosition = newTabPosition;
	}

	/**
	 * Leave at -1 for a first-level tab.
	 */
	public void setSubTabPosition(int newSubTabPosition)
	{
		this.subTabPosition = newSubTabPosition;
	}

	// PURCHASES AND DOWNLOADS

	IabHelper.OnIabPurchaseFinishedListener	purchaseFinishedListener	= new IabHelper.OnIabPurchaseFinishedListener()
																		{
																			// Purchase callback for both this product and its
																			// parent, matched by SKU ignoring case. On success
																			// it records AlreadyMadeAPurchase, which later hides
																			// the parent option in showPurchaseAlert, then
																			// updates the label and bottom button; view errors
																			// are caught separately so the confirmation dialog
																			// still appears. A failed result is only logged, and
																			// any other exception goes to BugSenseHandler.
																			@Override
																			public void onIabPurchaseFinished(IabResult result, Purchase purchase)
																			{
																				try
																				{
																					Log.d("BRIDENO", "purchaseFinishedListener");
																					Log.d("BRIDENO", "purchase.getSku() - " + purchase.getSku());
																					Log.d("BRIDENO", "thisProductId.toLowerCase() - " + mainVideoDetails.getProductId().toLowerCase());
																					if (result.isFailure()) // if we have a failed purchase (user cancelled etc.)
																					{
																						Log.e("BRIDENO", "Failure response " + result.getResponse() + " with message - " + result.getMessage());
																					}
																					else if (purchase.getSku().equalsIgnoreCase(mainVideoDetails.getProductId().toLowerCase()))
																					{
																						Log.e("BRIDENO", "LVAGridChaptersTab Purchase Result");
																						Log.e("BRIDENO", "Response - " + result.getResponse());
																						Log.e("BRIDENO", "Message - " + result.getMessage());
																						if (result.isSuccess())
																						{
																							// Set a flag that we have made a purchase
																							getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("AlreadyMadeAPurchase", true).commit();

																							try
																							{
																								// Only this branch marks the video purchased and
																								// redraws the grid cells.
																								purchasedThisProduct = true;
																								mainVideoDetails.setPurchased(true);
																								gridView.invalidateViews();

																								// Update the label text:
																								TextView previewLabel = (TextView) getView().findViewById(R.id.previewLabel);
																								previewLabel.setText("Play all");

																								// show the download button
																								Button bottomButton = (Button) getView().findViewById(R.id.bottomButton);
																								bottomButton.setText("Download");
																								bottomButton.setVisibility(View.VISIBLE);
																								bottomButton.setOnClickListener(new OnClickListener()
																									{
																										public void onClick(View v)
																										{
																											downloadVideo();
																										}
																									});
																							}
																							catch (Exception e)
																							{
																								e.printStackTrace();
																							}

																							new AlertDialog.Builder(mainActivity).setTitle("Purchase successful!")
																									.setMessage("You can now instantly stream any chapter.")
																									.setPositiveButton("OK", new DialogInterface.OnClickListener()
																										{
																											public void onClick(DialogInterface dialog, int which)
																											{
																											}
																										}).show();
																						}
																					}
																					else if (purchase.getSku().equalsIgnoreCase(mainVideoDetails.getParentProductId().toLowerCase()))
																					{
																						Log.e("BRIDENO", "LVAGridChaptersTab Parent Product Purchase Result");
																						Log.e("BRIDENO", "Response - " + result.getResponse());
																						Log.e("BRIDENO", "Message - " + result.getMessage());
																						if (result.isSuccess())
																						{
																							// Set a flag that we have made a purchase
																							getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("AlreadyMadeAPurchase", true).commit();

																							try
																							{
																								// The parent branch sets only its own flag;
																								// mainVideoDetails keeps its purchased state.
																								purchasedParentProduct = true;

																								// Update the label text:
																								TextView previewLabel = (TextView) getView().findViewById(R.id.previewLabel);
																								previewLabel.setText("Play all");

																								// show the download button
																								Button bottomButton = (Button) getView().findViewById(R.id.bottomButton);
																								bottomButton.setText("Download");
																								bottomButton.setVisibility(View.VISIBLE);
																								bottomButton.setOnClickListener(new OnClickListener()
																									{
																										public void onClick(View v)
																										{
																											downloadVideo();
																										}
																									});
																							}
																							catch (Exception e)
																							{
																								e.printStackTrace();
																							}

																							new AlertDialog.Builder(mainActivity).setTitle("Purchase successful!")
																									.setMessage("You can now instantly stream any chapter.")
																									.setPositiveButton("OK", new DialogInterface.OnClickListener()
																										{
																											public void onClick(DialogInterface dialog, int which)
																											{
																											}
																										}).show();
																						}
																					}
																					else
																					{
																						// Reached when the purchase did not fail but its SKU
																						// matches neither product.
																						new AlertDialog.Builder(mainActivity).setTitle("Purchase not successful").setMessage("Sorry, please try again later")
																								.setPositiveButton("OK", new DialogInterface.OnClickListener()
																									{
																										public void onClick(DialogInterface dialog, int which)
																										{
																										}
																									}).show();
																					}
																				}
																				catch (Exception e)
																				{
																					BugSenseHandler.sendException(e);
																				}
																			}
																		};

	// Query inventory listener

	IabHelper.QueryInventoryFinishedListener	gotInventoryListener	= new IabHelper.QueryInventoryFinishedListener()
																		{
																			// Delegates to a named method so the handling can
																			// also be called directly.
																			public void onQueryInventoryFinished(IabResult result, Inventory inventory)
																			{
																				onQueryInventoryFinishedHandler(result, inventory);

																			}
																		};

	boolean verifyDeveloperPayload(Purchase p)
	{
		String payload = p.getDeveloperPayload();
		return true;
	}

	/*
	 * Check if parent product has been purchased
	 * Check if this product has been purchased
	 */

	public void onQueryInventoryFinishedHandler(IabResult result, Inventory inventory)
	{
		// Returns early if the shared helper is gone or the query failed, then checks this product
		// and the parent product in separate try blocks, so an error while checking one still lets
		// the other be checked.
		try
		{
			Log.d("BRIDENO", "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (LVATabUtilities.iabHelper == null)
			{
				return;
			}

			// Is it a failure?
			if (result.isFailure())
			{
				Log.d("BRIDENO", "Failed to query inventory: " + result);
				return;
			}

			Log.d("BRIDENO", "Query inventory was successful.");

			// Do I have the ProductId for this?
			try
			{
				// If any call here throws, the rest of this block is skipped and
				// purchasedThisProduct keeps its previous value.
				SkuDetails thisProduct = inventory.getSkuDetails(mainVideoDetails.getProductId().toLowerCase());
				thisProductPrice = thisProduct.getPrice();
				thisProductTitle = thisProduct.getDescription();
				Log.e("BRIDENO", "Price for " + mainVideoDetails.getProductId().toLowerCase() + " is " + thisProductPrice + ".");
				Log.e("BRIDENO", "Title for " + mainVideoDetails.getProductId().toLowerCase() + " is " + thisProductTitle + ".");

				Purchase thisProductPurchase = inventory.getPurchase(mainVideoDetails.getProductId().toLowerCase());
				// Owned means a purchase record exists and verifyDeveloperPayload accepts it.
				purchasedThisProduct = (thisProductPurchase != null && verifyDeveloperPayload(thisProductPurchase));
				Log.e("BRIDENO", "purchasedThisProduct - " + purchasedThisProduct);
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}

			// Do I have the ParentProductID for this?
			try
			{
				SkuDetails parentProduct = inventory.getSkuDetails(mainVideoDetails.getParentProductId().toLowerCase());
				parentProductPrice = parentProduct.getPrice();
				parentProductTitle = parentProduct.getDescription();
				Log.e("BRIDENO", "Price for " + mainVideoDetails.getParentProductId().toLowerCase() + " is " + parentProductPrice + ".");
				Log.e("BRIDENO", "Title for " + mainVideoDetails.getParentProductId().toLowerCase() + " is " + parentProductTitle + ".");

				Purchase parentProductPurchase = inventory.getPurchase(mainVideoDetails.getParentProductId().toLowerCase());
				// The same rule as for this product, written as a negation.
				purchasedParentProduct = !(parentProductPurchase == null || !verifyDeveloperPayload(parentProductPurchase));
				Log.e("BRIDENO", "purchasedParentProduct - " + purchasedParentProduct);
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}

			// If my product/parentProduct has been bought, then change the buttons
			if (purchasedThisProduct || purchasedParentProduct)
			{

				// Before the view exists getView() is null and the lookups throw into the catch
				// below; createGridChaptersTab reads the same flags when it builds the view.
				try
				{

					// Update the main label
					TextView previewLabel = (TextView) getView().findViewById(R.id.previewLabel);
					previewLabel.setText("Play all");

					Button bottomButton = (Button) getView().findViewById(R.id.bottomButton);
					// Same Download/Delete choice as in createGridChaptersTab; the two have to
					// stay in step.
					if (mainVideoDetails.isDownloaded(getActivity()) != 2)
					{
						bottomButton.setText("Download");
						bottomButton.setVisibility(View.VISIBLE);
						bottomButton.setOnClickListener(new OnClickListener()
							{
								public void onClick(View v)
								{
									downloadVideo();
								}
							});
					}
					else
					{
						bottomButton.setText("Delete");
						bottomButton.setVisibility(View.VISIBLE);
						bottomButton.setOnClickListener(new OnClickListener()
							{
								public void onClick(View v)
								{
									new AlertDialog.Builder(getActivity())
											.setTitle("Are you sure?")
											.setMessage("This video will be deleted from your device.")
											.setNegativeButton("Yes, delete this video", new DialogInterface.OnClickListener()
												{
													public void onClick(DialogInterface dialog, int which)
													{
														mainVideoDetails.deleteVideo(getActivity());
														// Reset the button
														Button bottomButton = (Button) getView().findViewById(R.id.bottomButton);
														bottomButton.setText("Download");
														bottomButton.setOnClickListener(new OnClickListener()
															{
																public void onClick(View v)
																{
																	downloadVideo();
																}
															});
													}
												})
											.setPositiveButton("Cancel", new DialogInterface.OnClickListener()
												{
													public void onClick(DialogInterface dialog, int which)
													{
													}
												}).show();
								}
							});
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * Only logs the touched button name.
	 */
	public void processButtonTouch(String buttonTouched)
	{
		Log.d("BRIDENO", "LVAGridChaptersTab buttonTouched() - " + buttonTouched);
		// No functionality for tab buttons yet.
	}

	/**
	 * Queries every in-app product by lowercase id, matching the lowercase lookups in
	 * onQueryInventoryFinishedHandler.
	 */
	public void queryInventory()
	{
		// Fetch the available SKUs
		Log.e("BRIDENO", "LVAPreviewTab queryInventory");
		List<String> skuList = new ArrayList<String>();
		for (int i = 0; i < LVATabUtilities.inAppPurchases.length; i++)
		{
			skuList.add(LVATabUtilities.inAppPurchases[i].getProductId().toLowerCase());
		}

		try
		{
			// Clears the helper's in-progress marker so the new query is not refused while an
			// earlier operation is still marked as running; a null helper throws here and the
			// exception is only printed.
			LVATabUtilities.iabHelper.flagEndAsync();

			LVATabUtilities.iabHelper.queryInventoryAsync(true, skuList, gotInventoryListener);
			Log.e("BRIDENO", "LVAPreviewTab queryInventory");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The preview launches the player activity at time "0" with the name or signed URL from
	 * getPreviewVideo.
	 */
	public void playFreePreviewVideo()
	{
		Intent intent = new Intent(mainActivity, LVATabUtilities.WatchVideoClass);
		intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE", this.getPreviewVideo());
		intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", "0");
		intent.putExtra("com.brideno.EXTRA_PACKAGE", mainActivity.getPackageName());

		startActivity(intent);
	}

	public void streamVideo()
	{

		if (LVATabUtilities.isConnected(getActivity()))
		{
			Log.e("BRIDENO", "LVAGridChaptersTab streamVideo()");

			String videoToStream = mainVideoDetails.getFilename();

			// Every "mp4" or "m4v" in the name becomes "webm", e.g. "intro.mp4" streams as
			// "intro.webm".
			videoToStream = videoToStream.replace("mp4", "webm").replace("m4v", "webm");

			// Launch video in landscape and stream video
			Log.e("BRIDENO", "videoToPlay.getVideoEntryTime() - " + videos[indexOfVideoToPlay].getVideoEntryTime());
			Log.e("BRIDENO", "indexOfVideoToPlay - " + indexOfVideoToPlay);
			Log.e("BRIDENO", "videoToStream - " + videoToStream);

			Intent intent = new Intent(mainActivity, LVATabUtilities.WatchVideoClass);
			// The player receives a signed URL for the main video plus the selected chapter's
			// entry time, so chapters are offsets into one file.
			intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE", LVATabUtilities.generateSignedUrl(getActivity(), videoToStream));
			intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", videos[indexOfVideoToPlay].getVideoEntryTime());

			startActivity(intent);

		}
		else
		{
			// Show alert of no connectivity
			Log.d("BRIDENO", "Not connected to the internet");
			new AlertDialog.Builder(mainActivity).setTitle("Please make sure you are connected to the internet.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						}).show();
		}
	}

	public void playVideoFromFile()
	{
		// Play video from a file on the external storage
		Intent intent = new Intent(mainActivity, LVATabUtilities.WatchVideoClass);
		// The same path DownloadTask writes to: the external files directory plus getS3Filename()
		// with all whitespace removed, so "My Film.webm" becomes "MyFilm.webm".
		intent.putExtra("com.brideno.EXTRA_VIDEO_TITLE", mainActivity.getExternalFilesDir(null) + "/" + mainVideoDetails.getS3Filename().replaceAll("\\s+", ""));
		intent.putExtra("com.brideno.EXTRA_VIDEO_IN_TIME", videos[indexOfVideoToPlay].getVideoEntryTime());
		intent.putExtra("com.brideno.EXTRA_PACKAGE", mainActivity.getPackageName());

		startActivity(intent);
	}

	/**
	 * True when any task in the shared list, from any instance, is RUNNING; pending and finished
	 * tasks do not count.
	 */
	public boolean downloadInProgress()
	{
		Boolean downloadInProgress = false;

		for (int i = 0; i < downloadTasks.size(); i++)
		{
			if (downloadTasks.get(i).getStatus() == AsyncTask.Status.RUNNING)
			{
				downloadInProgress = true;
			}
		}

		return downloadInProgress;
	}

	/** Plays mainVideoDetails from its file once it is downloaded; while it downloads, or before, streams it. */
	public void playMainVideo()
	{
		if (mainVideoDetails.isDownloaded(getActivity()) == 2) playVideoFromFile();
		else streamVideo();
	}

	/**
	 * Launches billing for this product's lowercase id with an empty payload; the result arrives
	 * at purchaseFinishedListener.
	 */
	public void purchaseMainVideo()
	{
		LVATabUtilities.iabHelper.launchPurchaseFlow(mainActivity, mainVideoDetails.getProductId().toLowerCase(), 10001, purchaseFinishedListener, "");
	}

	/**
	 * Allows one running download across all instances and requires connectivity before starting.
	 */
	public void downloadVideo()
	{
		// Check first if a download is in progress
		if (downloadInProgress())
		{
			new AlertDialog.Builder(mainActivity).setTitle("Another download is currently in progress!").setMessage("Please wait until the download is in progress before starting another download.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						}).show();
		}
		else
		{

			if (LVATabUtilities.isConnected(mainActivity))
			{
				// Start downloading the video
				Log.d("BRIDENO", "Starting download task");
				DownloadTask downloadTask = new DownloadTask(mainActivity);
				// Listed before execute so the task's own onPostExecute or onCancelled can remove
				// it.
				downloadTasks.add(downloadTask);
				// Downloads the same webm-substituted name that streamVideo plays.
				downloadTask.execute(mainVideoDetails.getFilename().replace("mp4", "webm").replace("m4v", "webm"));
				showDownloadProgress = true;
			}
			else
			{
				// Show alert of no connectivity
				Log.d("BRIDENO", "Not connected to the internet");
				new AlertDialog.Builder(mainActivity).setTitle("Please make sure you are connected to the internet.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
								}
							}).show();
			}
		}
	}

	/**
	 * Builds the purchase dialog: a buy button for this product always, a details button when the
	 * description is longer than six characters, and a parent-product button only when a parent id
	 * exists, is not "blank" and no purchase has been recorded on this device.
	 */
	public void showPurchaseAlert()
	{

		String alertMessage = viewProperties.get("CustomPurchaseAlertMessage");

		Boolean alreadyMadeAPurchase = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).getBoolean("AlreadyMadeAPurchase", false);

		Boolean videoDescription = mainVideoDetails.getDescription().length() > 6;
		Boolean parentProductAvailableForPurchase = mainVideoDetails.getParentProductId() != null && !mainVideoDetails.getParentProductId().equals("blank") && !alreadyMadeAPurchase;

		Log.e("BRIDENO", "alreadyMadeAPurchase - " + alreadyMadeAPurchase);
		Log.e("BRIDENO", "videoDescription - " + videoDescription);
		Log.e("BRIDENO", "parentProductAvailableForPurchase - " + parentProductAvailableForPurchase);

		String alertTitle;
		// The title depends on whether the parent option is offered; a CustomPurchaseAlertTitle
		// property overrides both, and CustomPurchaseAlertMessage, possibly null, becomes the
		// message.
		if (parentProductAvailableForPurchase)
		{
			alertTitle = "Which videos would you like to purchase?";
		}
		else
		{
			alertTitle = "Would you like to purchase this video?";
		}

		if (viewProperties.get("CustomPurchaseAlertTitle") != null)
		{
			alertTitle = viewProperties.get("CustomPurchaseAlertTitle");
		}

		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View purchaseAlertView = inflater.inflate(R.layout.purchase_alert_layout, null);
		final AlertDialog purchaseAlertDialog = new AlertDialog.Builder(getActivity()).setTitle(alertTitle)
				.setMessage(alertMessage)
				.setView(purchaseAlertView)
				.setNegativeButton("Close", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					}).create();

		String buyButtonText = "Buy ";
		// Example: title "Part One" priced "$1.99" gives "Buy 'Part One' for $1.99".
		if (thisProductPrice != null && !thisProductPrice.equals(""))
		{
			buyButtonText += "'" + thisProductTitle + "'" + " for " + thisProductPrice;
		}
		Button purchaseThisProductButton = (Button) purchaseAlertView.findViewById(R.id.purchaseThisProductButton);
		purchaseThisProductButton.setText(buyButtonText);

		purchaseThisProductButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Start the purchase
					if (LVATabUtilities.iabHelper != null) LVATabUtilities.iabHelper.flagEndAsync();
					purchaseMainVideo();
					// The dialog closes once the billing flow has been launched.
					purchaseAlertDialog.dismiss();
				}
			});

		if (videoDescription)
		{
			Button detailsButton = (Button) purchaseAlertView.findViewById(R.id.detailsButton);
			detailsButton.setVisibility(View.VISIBLE);

			View detailsButtonDivider = purchaseAlertView.findViewById(R.id.detailsButtonDivider);
			detailsButtonDivider.setVisibility(View.VISIBLE);

			detailsButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Show more information about this video
						LVATabUtilities.showDetailsAlert(getActivity(), mainVideoDetails, viewProperties);
					}
				});
		}

		if (parentProductAvailableForPurchase)
		{
			Button purchaseParentProductButton = (Button) purchaseAlertView.findViewById(R.id.purchaseParentProductButton);
			String buyParentProductButtonText = "Buy '" + parentProductTitle + "' for " + parentProductPrice;
			purchaseParentProductButton.setText(buyParentProductButtonText);
			purchaseParentProductButton.setVisibility(View.VISIBLE);

			// Add a custom listener for the purchaseParentButton
			purchaseParentProductButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The same flow as purchaseMainVideo but for the parent product id.
						if (LVATabUtilities.iabHelper != null) LVATabUtilities.iabHelper.flagEndAsync();
						// Start the purchase
						LVATabUtilities.iabHelper.launchPurchaseFlow(mainActivity, mainVideoDetails.getParentProductId().toLowerCase(), 10001, purchaseFinishedListener, "");
						purchaseAlertDialog.dismiss();
					}
				});
		}

		purchaseAlertDialog.show();

	}

	/**
	 * Returns the single helper held in LVATabUtilities, shared by all tabs.
	 */
	public IabHelper getIabHelper()
	{
		return LVATabUtilities.iabHelper;
	}

	/**
	 * Inner class, so it reads and updates the fragment's mainVideoDetails, gridView and
	 * positions. It fetches the signed URL of its single argument into the app's external files
	 * directory under a partial wake lock, publishes percent progress to the tab view, and returns
	 * null on success or an error text.
	 */
	public class DownloadTask extends AsyncTask<String, Integer, String>
	{

		/**
		 * Root view for every UI lookup; captured from getView() when the task is built and
		 * replaced by onResume after the view is recreated.
		 */
		private View			tab;
		/**
		 * Highest percentage published so far.
		 */
		private int				progress;
		/**
		 * The tab index on first-level tabs, else the sub-tab index; compared with the indices
		 * LVATabUtilities marks as displayed.
		 */
		private int				downloadTaskTabPosition;

		public DownloadTask(Context context)
		{
			// Set what the tabPosition is for this DownloadTask
			if (subTabPosition == -1) // main menu tab
			{
				downloadTaskTabPosition = tabPosition;
			}
			else
			{
				// Level 2 tab
				downloadTaskTabPosition = subTabPosition;
			}

			// The task therefore has to be constructed while the fragment has a view.
			tab = getView();
			progress = 0;
		}

		@Override
		protected String doInBackground(String... sUrl)
		{
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			// A partial wake lock keeps the CPU running if the screen turns off; it is released in
			// the finally block.
			PowerManager powerManager = (PowerManager) tab.getContext().getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sleeplock");

			try
			{
				wakelock.acquire();
				Log.e("BRIDENO", "LVAListViewTab doInBackground(" + sUrl[0] + ")");
				URL url = new URL(LVATabUtilities.generateSignedUrl(getActivity(), sUrl[0]));

				connection = (HttpURLConnection) url.openConnection();

				connection.connect();

				Log.e("BRIDENO", "LVAGridChaptersTab connection.getResponseCode() - " + connection.getResponseCode());

				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();

				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = connection.getContentLength();
				// Set the filesize of the mainVideoDetails

				mainVideoDetails.setFileSize(fileLength);

				// The size is saved before the body is read, under the same key that onPause uses.
				LVATabUtilities.writeVideosArrayToSharedPreferences(getActivity(), new LVAVideo[] { mainVideoDetails }, "LVAGridChaptersTab" + tabPosition + ":" + subTabPosition);

				// download the file
				input = connection.getInputStream();
				output = new FileOutputStream(tab.getContext().getExternalFilesDir(null) + "/" + mainVideoDetails.getS3Filename().replaceAll("\\s+", ""));
				Log.e("BRIDENO", "Saving to getS3Filename - " + mainVideoDetails.getS3Filename());
				// 4096-byte chunks; each read chunk checks for cancellation before it is written.
				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1)
				{
					// allow canceling with back button
					if (isCancelled()) return null;
					// Progress example: 250,000 of 1,000,000 bytes publishes 25. total is a long,
					// so total × 100 is computed without int overflow on large files; with an
					// unknown length (−1) nothing is published.
					total += count;
					// publishing the progress....
					if (fileLength > 0) // only if total length is known
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
			}
			catch (Exception e)
			{
				// The exception text becomes the result shown in the error toast.
				return e.toString();
			}
			finally
			{
				try
				{
					if (output != null) output.close();
					if (input != null) input.close();
				}
				catch (IOException ignored)
				{
				}

				if (connection != null) connection.disconnect();

				// The finally block also runs for the early returns on an HTTP error or
				// cancellation, closing the streams, disconnecting and releasing the wake lock.
				wakelock.release();
			}
			// null signals success to onPostExecute.
			return null;
		}

		/**
		 * Runs on the UI thread before downloading: shows the progress layout and wires its cancel
		 * button.
		 */
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Show the progress bar
			ViewGroup tabProgressViewLayout = (ViewGroup) tab.findViewById(R.id.tabProgressViewLayout);

			tabProgressViewLayout.setVisibility(View.VISIBLE);

			// Show the cancel button
			Button tabCancelButton = (Button) tab.findViewById(R.id.tabCancelButton);
			tabCancelButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						cancelDownload();
					}
				});
		}

		/**
		 * Shows the bar only when this task's tab or sub-tab is the one displayed; a task from
		 * sub-tab 2 hides it while subTabBeingDisplayed is 1 or -1.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			super.onProgressUpdate(progress);
			try
			{
				// if the progress is greater than the current progress then set the new progress
				if (progress[0] > this.progress)
				{
					Log.e("BRIDENO", "Progress - " + progress[0]);
					// The parameter shadows the field, so this.progress is the stored maximum.
					this.progress = progress[0];
				}

				Log.e("BRIDENO", "Progress - " + progress[0]);
				Log.e("BRIDENO", "subTabPosition - " + subTabPosition);
				Log.e("BRIDENO", "this.downloadTaskTabPosition - " + downloadTaskTabPosition);
				Log.e("BRIDENO", "LVATabUtilities.tabBeingDisplayed - " + LVATabUtilities.tabBeingDisplayed);
				Log.e("BRIDENO", "LVATabUtilities.subTabBeingDisplayed - " + LVATabUtilities.subTabBeingDisplayed);

				// check whether the tab being displayed is this tab
				Boolean thisTabIsBeingDisplayed = subTabPosition == -1 && this.downloadTaskTabPosition == LVATabUtilities.tabBeingDisplayed;
				Boolean thisSubTabIsBeingDisplayed = subTabPosition > -1 && this.downloadTaskTabPosition == LVATabUtilities.subTabBeingDisplayed;

				if (thisTabIsBeingDisplayed || thisSubTabIsBeingDisplayed)
				{
					Log.e("BRIDENO", "Show progress!");

					// Show the progress bar
					ViewGroup tabProgressViewLayout = (ViewGroup) tab.findViewById(R.id.tabProgressViewLayout);
					tabProgressViewLayout.setVisibility(View.VISIBLE);

					// Set the progress of the progress bar
					ProgressBar tabProgressBar = (ProgressBar) tab.findViewById(R.id.tabProgressBar);

					// The bar receives the published value, not the stored maximum.
					tabProgressBar.setProgress(progress[0]);

					// Show the cancel button
					Button tabCancelButton = (Button) tab.findViewById(R.id.tabCancelButton);
					tabCancelButton.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								cancelDownload();
							}
						});
				}
				else
				{
					Log.e("BRIDENO", "Hide progress!");
					// Hide the progress bar
					ViewGroup tabProgressViewLayout = (ViewGroup) tab.findViewById(R.id.tabProgressViewLayout);
					// INVISIBLE keeps the layout's space, unlike GONE used when finishing or
					// cancelling.
					tabProgressViewLayout.setVisibility(View.INVISIBLE);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Removed first so another download can start even if the UI updates below throw.
			downloadTasks.remove(this);
			try
			{
				if (result != null)
				{
					Toast.makeText(tab.getContext(), "Download error: " + result, Toast.LENGTH_LONG).show();

					Log.e("BRIDENO", "Download error: " + result);
				}
				else
				{
					Toast.makeText(tab.getContext(), "Download complete!", Toast.LENGTH_LONG).show();

					Log.e("BRIDENO", "Download complete!");
				}

				// Hide the progress bar
				ViewGroup tabProgressViewLayout = (ViewGroup) tab.findViewById(R.id.tabProgressViewLayout);
				tabProgressViewLayout.setVisibility(View.GONE);
				// Redraws the grid cells once the download has ended.
				gridView.invalidateViews();

				// a failed download leaves the Download button as it was
				if (result != null) return;

				// Change the text of the download button to be Delete
				Button bottomButton = (Button) tab.findViewById(R.id.bottomButton);
				// Only a successful download reaches this point.
				bottomButton.setText("Delete");
				bottomButton.setVisibility(View.VISIBLE);

				bottomButton.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							new AlertDialog.Builder(getActivity())
									.setTitle("Are you sure?")
									.setMessage("This video will be deleted from your device.")
									.setNegativeButton("Yes, delete this video", new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												mainVideoDetails.deleteVideo(getActivity());
												// Reset the button
												Button bottomButton = (Button) getView().findViewById(R.id.bottomButton);
												bottomButton.setText("Download");
												bottomButton.setOnClickListener(new OnClickListener()
													{
														public void onClick(View v)
														{
															downloadVideo();
														}
													});
											}
										})
									.setPositiveButton("Cancel", new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
											}
										}).show();
						}
					});
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * AsyncTask calls this instead of onPostExecute after a cancellation, so the task leaves
		 * the shared list here.
		 */
		@Override
		protected void onCancelled()
		{
			downloadTasks.remove(this);
		}

		/**
		 * Cancels every listed task, not only this one; each loop pass in doInBackground checks
		 * isCancelled. Removal from the list happens later in onCancelled on the UI thread, so it
		 * does not disturb this loop.
		 */
		public void cancelDownload()
		{
			// Cancel downloads
			for (int i = 0; i < downloadTasks.size(); i++)
			{
				downloadTasks.get(i).cancel(true);
			}

			showDownloadProgress = false;

			// Hide the progress bar
			ViewGroup tabProgressViewLayout = (ViewGroup) tab.findViewById(R.id.tabProgressViewLayout);
			tabProgressViewLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Attaches the shared controller to the preview VideoView found in the activity and hides it
	 * until a touch. In landscape its right padding is the pane width minus the video width, e.g.
	 * 800 − 600 = 200px, so it spans only the video.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		int screenWidth = LVATabUtilities.getScreenSize(getActivity())[0];
		View thumbnailRelativeLayout = getView().findViewById(R.id.thumbnailRelativeLayout);
		VideoView previewPaneVV = (VideoView) getActivity().findViewById(R.id.previewPaneVV);

		// Set the controller's ID
		controller.setId(999999988);
		controller.setAnchorView(previewPaneVV);

		// set the mediacontroller
		controller.setMediaPlayer(previewPaneVV);
		controller.setVideoView(previewPaneVV);
		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			controller.setPadding(0, 0, thumbnailRelativeLayout.getWidth() - previewPaneVV.getWidth(), 0);
		}
		else
		{
			Log.e("BRIDENO", "previewPaneVV.getWidth() - " + previewPaneVV.getWidth());
		}
		Log.e("BRIDENO", "screenWidth - " + screenWidth);
		Log.e("BRIDENO", "thumbnailRelativeLayout.getWidth() - " + thumbnailRelativeLayout.getWidth());
		Log.e("BRIDENO", "density - " + getActivity().getResources().getDisplayMetrics().density);
		Log.e("BRIDENO", "density - " + getActivity().getResources().getDisplayMetrics().densityDpi);
		previewPaneVV.setMediaController(controller);

		controller.setVisibility(View.GONE);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Any touch shows the controller; returning false lets the event continue to the view's
		// other handlers.
		controller.setVisibility(View.VISIBLE);
		return false;
	}

	/**
	 * Applies the same webm substitution; names containing "http" are signed as remote URLs,
	 * others are returned unchanged.
	 */
	public String getPreviewVideo()
	{
		String previewVideo = mainVideoDetails.getPreviewVideo();
		previewVideo = previewVideo.replace("mp4", "webm").replace("m4v", "webm");
		// remote preview videos need a signed url
		if (previewVideo.contains("http"))
		{
			previewVideo = LVATabUtilities.generateSignedUrl(getActivity(), previewVideo);
		}
		return previewVideo;
	}
}
