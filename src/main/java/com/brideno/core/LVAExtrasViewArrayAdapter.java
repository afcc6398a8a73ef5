/*
 * Builds one row per video for the extras list and, for the single highlighted row, lays a dimmed
 * overlay of action buttons over it. The adapter passes the base class an array of nulls only so
 * that its item count matches the video array, and it reads each row's data from the videos array
 * by position. Two static fields are shared by every instance and by the tab that owns the list.
 * highlightedItem chooses which row gets the overlay, and extrasTab receives the button clicks.
 * extrasTab must be set before any overlay button is pressed.
 */
package com.brideno.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class LVAExtrasViewArrayAdapter extends ArrayAdapter<String> {
	private ImageLoader imageLoader;
	private final Context context;
	private final LVAVideo[] videos;
	private final int screenHeight;
	private final int screenWidth;
	/**
	 * Static, so one highlighted position is shared by every instance of this adapter. -1 means no
	 * row is highlighted.
	 */
	private static int highlightedItem;


	/**
	 * Receiver of every overlay button click. It is never assigned in this class, so the owning
	 * tab has to set it.
	 */
	static LVAExtrasTab extrasTab;


	public LVAExtrasViewArrayAdapter(Context context, LVAVideo[] videos, int screenWidth, int screenHeight) {
		// The String array holds only nulls. It exists so that getCount() equals videos.length.
		super(context, R.layout.list_item_extras, new String[videos.length]);

		this.context = context;
		this.videos = videos;
		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;
		highlightedItem = -1;

		imageLoader = ImageLoader.getInstance();
		// Each new adapter calls init on the shared ImageLoader singleton with the default
		// configuration for this context.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Screen size is read again on every call, so the row sizes below follow the current
		// display rather than the constructor's screenWidth and screenHeight.
		int[] screenSize = LVATabUtilities.getScreenSize(context);
		int screenWidth = screenSize[0];
		int screenHeight = screenSize[1];

		double itemHeight;

		// convertView is ignored, so every call inflates a fresh row. Because of this, the playing
		// icon and the overlay never carry over from a recycled row.
		View rowView = inflater.inflate(R.layout.list_item_extras, parent, false);

		//Set the height of the list item.
		RelativeLayout extrasItemRelativeLayout = (RelativeLayout) rowView.findViewById(R.id.extrasItemRelativeLayout);

		//Get the current orientation of the display
		if (parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			itemHeight = 0.75;
		} else { //Portrait orientation
			itemHeight = 0.35;
		}

		// The row height is a fraction of the screen height. For example, a portrait screen 1920
		// px high gives (int)(1920 * 0.35) = 672 px, and in landscape with a height of 1080 it
		// gives 810 px.
		extrasItemRelativeLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, (int) (screenHeight * itemHeight)));

		// Set the image of the extra
		ImageView imageView = (ImageView) rowView.findViewById(R.id.musicImage);
		imageLoader.displayImage("drawable://" + videos[position].getThumbnail(context), imageView);

		// Set the label of the extra
		TextView label = (TextView) rowView.findViewById(R.id.musicLabel);
		label.setText(videos[position].getDisplayName());
		label.setAlpha(0.85f);


        // If this track is currently playing, show the playing symbol and make it the correct size
        ImageView playingSymbol = (ImageView) rowView.findViewById(R.id.playingIcon);
        // The icon is a square 12% of the screen width. A screen 1080 px wide gives (int)(129.6) =
        // 129 px on each side.
        playingSymbol.setLayoutParams(new RelativeLayout.LayoutParams((int)(0.12*screenWidth),(int)(0.12*screenWidth)));
        // Compared against a static field of the music tab. The icon is only ever made visible
        // here and is never hidden, which relies on the freshly inflated row.
        if (videos[position].getFilename().equals(LVAMusicListTab.trackCurrentlyPlaying)){
            playingSymbol.setVisibility(View.VISIBLE);
        }

		// If it's the current item that is selected (and so should show an overlay)
		if (position == highlightedItem) {

			// The overlay relative layout
			RelativeLayout relativeLayout = new RelativeLayout(context);
			relativeLayout.setId(999999985);
			relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			relativeLayout.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#1e1e1e")));
			// Alpha on the overlay container also dims the buttons inside it.
			relativeLayout.setAlpha(0.7f);
			relativeLayout.setGravity(Gravity.CENTER);

			// Horizontal linear layout within the relative layout
			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setBackgroundColor(Color.parseColor("#1e1e1e"));
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);

			//Add a purchase button for unpurchased in-app items, otherwise play/delete or download buttons and a share button
			if (videos[position].getVideoType().equals("iap") && !videos[position].getPurchased()) {

				// Unpurchased in-app items get only this text button. No download, play or share
				// options are offered for them.
				Button button = new Button(context);
				button.setText("Purchase");
				button.setBackgroundColor(Color.TRANSPARENT);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Log.e("BRIDENO", "Play button clicked");
						extrasTab.purchaseVideo();
					}
				});

				linearLayout.addView(button);


			} else {

				int downloaded = videos[position].isDownloaded(context);

				// A downloaded state of 2 counts as fully downloaded and gives play and delete
				// buttons. Any other value gives a download button.
				if (2 == downloaded) {
					Button button = new Button(context);
					button.setBackgroundResource(R.drawable.ic_action_play_no_transparency);
					// Icon buttons are 50 dp square, converted to pixels with the screen density.
					// At a density of 3.0 they are 150 px.
					button.setLayoutParams(new LinearLayout.LayoutParams((int) (50 * LVATabUtilities.getScreenDensity(context)), (int) (50 * LVATabUtilities.getScreenDensity(context))));
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Log.e("BRIDENO", "Play button clicked");
							extrasTab.playVideo();
						}
					});

					linearLayout.addView(button);

					Button button2 = new Button(context);
					button2.setBackgroundResource(R.drawable.ic_action_discard_no_transparency);
					button2.setLayoutParams(new LinearLayout.LayoutParams((int) (50 * LVATabUtilities.getScreenDensity(context)), (int) (50 * LVATabUtilities.getScreenDensity(context))));
					button2.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Log.e("BRIDENO", "Delete button clicked");
							extrasTab.deleteVideo();
						}
					});
					linearLayout.addView(button2);

				} else {
					Button button = new Button(context);
					button.setBackgroundResource(R.drawable.ic_action_download_no_transparency);
					button.setLayoutParams(new LinearLayout.LayoutParams((int) (50 * LVATabUtilities.getScreenDensity(context)), (int) (50 * LVATabUtilities.getScreenDensity(context))));
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Log.e("BRIDENO", "Download button clicked");
							extrasTab.startDownload();
						}
					});

					linearLayout.addView(button);
				}

				// The share button is added after the download or play/delete buttons in every
				// non-purchase case, so it always sits at the right end.
				Button share = new Button(context);
				share.setBackgroundResource(R.drawable.ic_action_forward_no_transparency);
				share.setLayoutParams(new LinearLayout.LayoutParams((int) (50 * LVATabUtilities.getScreenDensity(context)), (int) (50 * LVATabUtilities.getScreenDensity(context))));
				share.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Log.e("BRIDENO", "Share button clicked");
						extrasTab.shareVideo();
					}
				});
				linearLayout.addView(share);

			}

			// Apply the view to the item
			relativeLayout.addView(linearLayout);
			// Clicking anywhere on the overlay detaches it from this row only, without asking the
			// list to redraw.
			relativeLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View relativeLayout) {
					// Remove the overlay on touch and clear the highlighted item
					ViewGroup vg = (ViewGroup) relativeLayout.getParent();
					vg.removeView(relativeLayout);
					// Clearing the shared index stops later getView calls from rebuilding the
					// overlay.
					highlightedItem = -1;
				}
			});
			extrasItemRelativeLayout.addView(relativeLayout);

		}

		return rowView;
	}

	/**
	 * Lets the owning tab choose which row gets the overlay. The list has to redraw before the
	 * change shows.
	 */
	static void setHighlightedItem(int high) {
		highlightedItem = high;
	}

	static int getHighlightedItem() {
		return highlightedItem;
	}
}
