package com.brideno.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.brideno.core.inappbilling.util.IabResult;
import com.brideno.core.inappbilling.util.Inventory;

import java.util.Map;

/**
 * A tab of all its videos, a row each with the buttons that the video's state gives
 * (LVAGridAllArrayAdapter). A button acts, by its label, on the video of its row through the
 * chapters tab's own ways of playing, downloading and buying.
 */
public class LVAGridAllTab extends LVAGridChaptersTab implements OnClickListener
{
	/** The properties of the tab on screen, which the rows read. */
	public static Map<String, String>	viewProperties;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.viewProperties = viewProperties = LVATabUtilities.readPropertiesFile(getActivity(), "properties_tab" + tabPosition);
		videos = LVATabUtilities.readVideoVariables(getActivity(), "tab" + tabPosition + "data");
		LVATabUtilities.updateVideosArrayFromSharedPreferences(videos, getActivity(), "LVAGridChaptersTab" + tabPosition + ":" + subTabPosition);

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_grid_all, container, false);
		LVATabUtilities.setUpTabBackgroundFINAL(getActivity(), rootView, viewProperties);
		int[] screenSize = LVATabUtilities.getScreenSize(getActivity());
		gridView = (GridView) rootView.findViewById(R.id.gridView);
		gridView.setAdapter(createAdapter(screenSize[0], screenSize[1]));
		queryInventory();
		return rootView;
	}

	ListAdapter createAdapter(int screenWidth, int screenHeight)
	{
		return new LVAGridAllArrayAdapter(getActivity(), videos, screenWidth, screenHeight, viewProperties)
			{
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					View rowView = super.getView(position, convertView, parent);
					rowView.findViewById(R.id.leftButton).setOnClickListener(LVAGridAllTab.this);
					rowView.findViewById(R.id.rightButton).setOnClickListener(LVAGridAllTab.this);
					return rowView;
				}
			};
	}

	/** Each video is purchased when the store holds its product, or when it is free. */
	@Override
	public void onQueryInventoryFinishedHandler(IabResult result, Inventory inventory)
	{
		if (result.isFailure()) return;
		for (LVAVideo video : videos)
		{
			String productId = video.getProductId().toLowerCase();
			video.setPurchased(productId.equals("free") || productId.equals("freewithdownload") || inventory.getPurchase(productId) != null);
		}
		gridView.invalidateViews();
	}

	/** A row's button, whose tag is the row. */
	@Override
	public void onClick(View button)
	{
		indexOfVideoToPlay = (Integer) button.getTag();
		mainVideoDetails = videos[indexOfVideoToPlay];
		String label = ((Button) button).getText().toString();
		if (label.equals("Play")) playMainVideo();
		else if (label.equals("Download")) downloadVideo();
		else if (label.equals("Delete")) deleteMainVideo();
		else if (label.equals("Preview")) playFreePreviewVideo();
		else if (label.equals("Details")) LVATabUtilities.showDetailsAlert(getActivity(), mainVideoDetails, viewProperties);
		else if (label.equals("Purchase")) purchaseMainVideo();
		else if (label.equals("Open")) openChapterList();
	}

	void deleteMainVideo()
	{
		mainVideoDetails.deleteVideo(getActivity());
		gridView.invalidateViews();
	}

	/** Shows the chapters of mainVideoDetails as a second-level tab in this tab's place; Back returns. */
	void openChapterList()
	{
		LVAGridChaptersTab chaptersTab = new LVAGridChaptersTab();
		chaptersTab.setTabPosition(tabPosition);
		chaptersTab.setSubTabPosition(indexOfVideoToPlay);
		chaptersTab.setMainVideoDetails(mainVideoDetails);
		getFragmentManager().beginTransaction().replace(((View) getView().getParent()).getId(), chaptersTab).addToBackStack(null).commit();
	}
}
