package com.brideno.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

/**
 * Grid View Array Adapter.
 * <p/>
 * View object showing details of one particular selectable video.
 */
public class LVAGridAllArrayAdapter extends BaseAdapter {
	private final Context context;
	private final LVAVideo[] videos;
	private final int screenHeight;
	private final int screenWidth;
	/**
	 * Only CellBorderHEX is read from this map. Cell, font and button colours come from the static
	 * LVAGridAllTab.viewProperties.
	 */
	Map<String, String> viewProperties;

	/**
	 * Constructor, taking a context, an array of videos, screen dimensions and view properties.
	 *
	 * @param context        The current context.
	 * @param videos         An array of videos.
	 * @param screenWidth    The width of the screen.
	 * @param screenHeight   The height of the screen.
	 * @param viewProperties The view properties of the grid.
	 */
	public LVAGridAllArrayAdapter(Context context, LVAVideo[] videos, int screenWidth, int screenHeight, Map<String, String> viewProperties) {

		this.context = context;
		this.videos = videos;
		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;
		this.viewProperties = viewProperties;
	}

	/**
	 * Method called to get the view for each item in the Grid.
	 *
	 * @param position    The position of the item in the view.
	 * @param convertView The view to convert to a grid item.
	 * @param parent      The parent view of the grid items.
	 * @return A view widget representing the grid item.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		TextView label;
		TextView sublabel;
		ImageView imageView;

		// change textview text size based on device size
		int titleSizeForDensity = 18;
		int descriptionSizeForDensity = 14;
		if (LVATabUtilities.getDeviceSizeCategory(parent.getContext()) == "small" || LVATabUtilities.getDeviceSizeCategory(parent.getContext()) == "normal" || LVATabUtilities.getDeviceSizeCategory(parent.getContext()) == "undefined") {
			titleSizeForDensity = 16;
			descriptionSizeForDensity = 12;
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.grid_all_item, parent, false);

		LinearLayout mainLinearLayout = (LinearLayout) rowView.findViewById(R.id.mainLinearLayout);

		// Add extra padding above the first item and below the last item
		final float scale = parent.getResources().getDisplayMetrics().density;
		// Only the first row gets top padding and only the last gets bottom padding. With a single
		// video, position 0 takes the first branch and gets no bottom padding. Adding 0.5 rounds
		// to the nearest pixel, e.g. 20 × 2 + 0.5 = 40 px.
		if (position == 0) {
			rowView.setPadding(0, (int) (20 * scale + 0.5f), 0, 0);
		} else if (position == videos.length - 1) {
			rowView.setPadding(0, 0, 0, (int) (20 * scale + 0.5f));
		}

		RelativeLayout roundedCornerRelativeLayout = (RelativeLayout) rowView.findViewById(R.id.innerRelativeLayout);

		// Set a gradient drawable to the relative layout
		GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
				new int[]{
						Color.parseColor(LVAGridAllTab.viewProperties.get("CellColourHEX")),
						Color.parseColor(LVAGridAllTab.viewProperties.get("CellColourHEX"))});

		// Set a border of width 2 and a specific color at the border of the drawable
		if (viewProperties.get("CellBorderHEX") != null) {
			// The border is optional and is skipped when the key is absent.
			backgroundDrawable.setStroke(2, Color.parseColor(viewProperties.get("CellBorderHEX")));
		}

		roundedCornerRelativeLayout.setBackgroundDrawable(backgroundDrawable);

		// Display name
		label = (TextView) rowView.findViewById(R.id.label);
		label.setText(videos[position].getDisplayName());
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSizeForDensity);
		label.setPadding(0, 10, 0, 0);

		// Set the color of the font for the label
		try {
			// Only a missing CellFontColor falls back to #1e1e1e, because parseColor(null) throws
			// NullPointerException. A malformed value still throws IllegalArgumentException.
			label.setTextColor(Color.parseColor(LVAGridAllTab.viewProperties.get("CellFontColor")));
		} catch (NullPointerException exception) {
			exception.printStackTrace();
			label.setTextColor(Color.parseColor("#1e1e1e"));
		}

		// Sublabel
		sublabel = (TextView) rowView.findViewById(R.id.sublabel);
		sublabel.setText(videos[position].getSubtitle());
		sublabel.setPadding(0, 0, 0, 0);
		sublabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, descriptionSizeForDensity);
		// Set the color of the font for the sublabel
		try {
			// Same fallback rule as the label above.
			sublabel.setTextColor(Color.parseColor(LVAGridAllTab.viewProperties.get("CellFontColor")));
		} catch (NullPointerException exception) {
			exception.printStackTrace();
			sublabel.setTextColor(Color.parseColor("#1e1e1e"));
		}

		// Icon
		imageView = (ImageView) rowView.findViewById(R.id.logo);

		//Image size in DP
		int thumbnailSize = 100;

		// Set image view scale
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// 100 dp converted to pixels and rounded, e.g. 100 × 2.75 + 0.5 gives 275 px.
		imageView.getLayoutParams().width = (int) (thumbnailSize * parent.getContext().getResources().getDisplayMetrics().density + 0.5f);
		imageView.getLayoutParams().height = (int) (thumbnailSize * parent.getContext().getResources().getDisplayMetrics().density + 0.5f);
		imageView.setPadding(0, 0, 0, 0);

		//Set image
		ImageLoader.getInstance().displayImage("drawable://" + videos[position].getThumbnail(parent.getContext()), imageView);

		//Draw a border around the image view
		imageView.setBackgroundResource(R.drawable.light_grey_border);

		// Text in the middle of the album art saying that something is downloading.
		TextView downloadingLabel = (TextView) rowView.findViewById(R.id.downloadingLabel);
		// Size is in raw pixels at 4% of screen height, e.g. 0.04 × 1920 ≈ 77 px.
		downloadingLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) Math.round(0.04 * screenHeight));
		downloadingLabel.setPadding(0, 0, 0, 40);
		downloadingLabel.setGravity(Gravity.CENTER);
		downloadingLabel.setTextColor(Color.parseColor("#EEEEEE"));

		//Calculate the width in DP of the button container
		int screenWidthInDp = (int) (screenWidth / LVATabUtilities.getScreenDensity(parent.getContext()));
		// Capped at 400 dp so the buttons stop growing on wide screens.
		screenWidthInDp = Math.min(screenWidthInDp, 400);
		int totalPaddingInDp = 50;
		// Width left after the thumbnail and padding is split 90% between the two buttons and 10%
		// for the gap, e.g. 360 dp leaves 210, giving 94 dp per button and a gap of 21.
		int buttonWidth = (int) (((screenWidthInDp - thumbnailSize - totalPaddingInDp) * 0.9) / 2);
		int interButtonPadding = (int) ((screenWidthInDp - thumbnailSize - totalPaddingInDp) * 0.1);

		// Set the fields for the button on the left
		Button leftButton = (Button) rowView.findViewById(R.id.leftButton);
		leftButton.setTextColor(Color.parseColor("#FFFFFF"));
		leftButton.setPadding(0, 5, 0, 5);

		//Set the position and size of the button
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams((int) (buttonWidth * parent.getContext().getResources().getDisplayMetrics().density + 0.5f), (int) (30 * parent.getContext().getResources().getDisplayMetrics().density + 0.5f));
		buttonLayoutParams.setMargins(0, 5, interButtonPadding, 0);
		leftButton.setLayoutParams(buttonLayoutParams);
		leftButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		// The tag holds the row index into videos.
		leftButton.setTag(position);
		leftButton.setBackgroundDrawable(new ColorDrawable(Color.parseColor(LVAGridAllTab.viewProperties.get("ButtonHEX"))));


		// Set the fields for the button on the right
		Button rightButton = (Button) rowView.findViewById(R.id.rightButton);
		rightButton.setTextColor(Color.parseColor("#FFFFFF"));
		rightButton.setPadding(0, 5, 0, 5);
		rightButton.setGravity(Gravity.CENTER);

		//Set the position and size of the button
		buttonLayoutParams = new LinearLayout.LayoutParams((int) (buttonWidth * parent.getContext().getResources().getDisplayMetrics().density + 0.5f), (int) (30 * parent.getContext().getResources().getDisplayMetrics().density + 0.5f));
		buttonLayoutParams.setMargins(0, 5, 0, 0);
		rightButton.setLayoutParams(buttonLayoutParams);
		rightButton.setTag(position);
		rightButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		rightButton.setBackgroundDrawable(new ColorDrawable(Color.parseColor(LVAGridAllTab.viewProperties.get("ButtonHEX"))));


		/* Set the text fields for the buttons */
		// Free videos
		if (videos[position].getProductId().equals("free")) {
			// Hidden with INVISIBLE rather than GONE, so it keeps its space and the right button
			// stays in place.
			leftButton.setText("");
			leftButton.setAlpha(0);
			leftButton.setVisibility(View.INVISIBLE);
			rightButton.setText("Play");
		}
		// Free videos with download
		else if (videos[position].getProductId().equals("freewithdownload")) {

			// Downloaded item
			if (videos[position].isDownloaded(parent.getContext()) == 2) {

				leftButton.setText("Play");
				rightButton.setText("Delete");
				// Not downloaded
			} else {
				leftButton.setText("Play");
				rightButton.setText("Download");
			}
		}
		// List of vids to choose from, or a list of audio chapters
		else if (videos[position].getVideoType().equals("Video With Chapter List")) {

			//If the chapter list has been purchased, hide the left button
			if (videos[position].getPurchased()) {

				leftButton.setText("");
				leftButton.setAlpha(0);
				leftButton.setVisibility(View.INVISIBLE);

			}
			//Otherwise offer a preview
			else {

				leftButton.setText("Preview");
			}
			rightButton.setText("Open");

		}
		// A pack that you can buy all of at once
		else if (videos[position].getVideoType().equals("BuyAll")) {

			// If the user has already made a purchase, hide the left button and only offer a preview
			if (LVATabUtilities.alreadyMadeAPurchase(context)) {

				leftButton.setText("");
				leftButton.setAlpha(0);
				leftButton.setVisibility(View.INVISIBLE);
				rightButton.setText("Preview");
			}
			// If the user has not purchased a pack, show the buttons for them to purchase packs
			else {

				// A "blank" preview means there is no preview video, so Details is offered
				// instead.
				if (videos[position].getPreviewVideo().equals("blank")) {
					leftButton.setText("Details");
				} else {
					leftButton.setText("Preview");
				}
				rightButton.setText("Purchase");
			}

		}

		// Videos that have not been purchased
		else if (!videos[position].getPurchased()) {

			if (videos[position].getPreviewVideo().equals("blank")) {
				leftButton.setText("Details");
			} else {
				leftButton.setText("Preview");
			}
			rightButton.setText("Purchase");
		}

		// Purchased video
		else {

			// Downloaded: show the play and delete buttons
			if (videos[position].isDownloaded(parent.getContext()) == 2) {

				leftButton.setText("Play");
				rightButton.setText("Delete");
			}
			// Otherwise show the play and download buttons
			else {

				leftButton.setText("Play");
				rightButton.setText("Download");
			}
		}

		return rowView;

	}

	@Override
	public int getCount() {
		return videos.length;
	}

	@Override
	public Object getItem(int position) {
		// No item object or id is exposed, so callers have to index videos by position themselves.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
}
