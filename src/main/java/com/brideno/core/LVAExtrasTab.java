/*
 * Runs a tab of extras in which tapping a row makes it the highlighted item in
 * LVAExtrasViewArrayAdapter's static state and redraws the grid. Each public action first copies
 * the highlighted index and its video into the fields that the inherited play, purchase, delete
 * and download methods read, then calls that method.
 */
package com.brideno.core;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A tab of extras, a row each (LVAExtrasViewArrayAdapter). Tapping a row highlights it and shows
 * its overlay, whose buttons act here on the highlighted video.
 */
public class LVAExtrasTab extends LVAGridAllTab implements AdapterView.OnItemClickListener
{
	@Override
	ListAdapter createAdapter(int screenWidth, int screenHeight)
	{
		// The field is static, so the rows always reach the extras tab that built an adapter last.
		LVAExtrasViewArrayAdapter.extrasTab = this;
		gridView.setOnItemClickListener(this);
		return new LVAExtrasViewArrayAdapter(getActivity(), videos, screenWidth, screenHeight);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		LVAExtrasViewArrayAdapter.setHighlightedItem(position);
		gridView.invalidateViews();
	}

	LVAVideo highlightedVideo()
	{
		indexOfVideoToPlay = LVAExtrasViewArrayAdapter.getHighlightedItem();
		// Sets both inherited fields as well as returning the video, which is why each action
		// calls this first even when it ignores the result.
		return mainVideoDetails = videos[indexOfVideoToPlay];
	}

	public void purchaseVideo()
	{
		highlightedVideo();
		purchaseMainVideo();
	}

	public void playVideo()
	{
		highlightedVideo();
		playMainVideo();
	}

	public void deleteVideo()
	{
		highlightedVideo();
		deleteMainVideo();
	}

	public void startDownload()
	{
		highlightedVideo();
		downloadVideo();
	}

	public void shareVideo()
	{
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, highlightedVideo().getDisplayName());
		startActivity(Intent.createChooser(share, "Share " + mainVideoDetails.getDisplayName()));
	}
}
