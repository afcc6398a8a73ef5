package com.brideno.core;

import android.content.Context;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * The media controller of a tab's preview pane, which keeps the video view it controls.
 */
public class LVAMediaController extends MediaController
{
	VideoView	videoView;

	public LVAMediaController(Context context)
	{
		super(context);
	}

	public void setVideoView(VideoView videoView)
	{
		this.videoView = videoView;
	}
}
