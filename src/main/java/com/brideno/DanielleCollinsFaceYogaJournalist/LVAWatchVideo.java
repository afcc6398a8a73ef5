package com.brideno.DanielleCollinsFaceYogaJournalist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.brideno.core.LVATabUtilities;

/**
 * Plays the title extra, which may be a comma-separated list of videos, in order. The first video
 * starts at an optional in-time, and the activity finishes after the last one.
 */
public class LVAWatchVideo extends Activity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	private static Uri CONTENT_URI;
	public String[] videoTitles;
	public int videoCounter;
	public MediaController mc;
	public int videoInTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.brideno.core.R.layout.activity_watch_video);

		Intent intent = getIntent();
		String videoTitle = intent.getStringExtra("com.brideno.EXTRA_VIDEO_TITLE");
		try {
			// The in-time is in milliseconds. A missing or non-numeric extra falls back to 0.
			videoInTime = Integer.parseInt(intent
					.getStringExtra("com.brideno.EXTRA_VIDEO_IN_TIME"));
		} catch (Exception e) {
			videoInTime = 0;
		}

		// content URI served by LVAZipUriProvider
		CONTENT_URI = Uri.parse("content://" + this.getPackageName()
				+ ".LVAZipUriProvider");

		Log.d("BRIDENO", "Uri - content://"
				+ this.getPackageName() + ".LVAZipUriProvider");

		// if video title contains more than one video, split into its component videos.
		videoTitles = videoTitle.split(",");
		Log.d("BRIDENO", "LVAWatchVideo - Playing "
				+ videoTitles[0]);

		// if not connected to the internet
		if (!LVATabUtilities.isConnected(this)) {
			Log.d("BRIDENO", "Not connected to the internet");
			// show AlertDialog
			new AlertDialog.Builder(this)
					.setMessage(
							"Please check your internet connection and try again later.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {}
					}).show();
		}

		// display the video
		VideoView videoView = (VideoView) findViewById(com.brideno.core.R.id.videoview);

		// set the callback as the current class.
		videoView.setOnCompletionListener(this);
		videoView.setOnPreparedListener(this);

		// set the videoURI using the video title.
		videoView.setVideoURI(LVATabUtilities.getVideoUri(videoTitles[0], this));
		// create media controller to display controls for the video
		mc = new MediaController(this);
		videoView.setMediaController(mc);

		Log.e("BRIDENO", "videoInTime - " + videoInTime);
		videoView.seekTo(videoInTime);
		
		videoView.start();
		mc.setVisibility(View.GONE);

		// After recreation, the saved "pos" replaces the in-time seek done above.
		if (savedInstanceState != null) {
			videoView.seekTo(savedInstanceState.getInt("pos"));
			videoView.start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		// When the counter reaches the list length, every video has played.
		videoCounter++;
		// only the first video starts at the in-time; the later ones play from their start.
		videoInTime = 0;

		// after playing a video, check if there are any more videos and
		// play them as required.
		if (videoCounter == videoTitles.length) {
			finish();
		} else {
			// set the videoURI using the video title in the media controller
			// and play the video.
			try {
				VideoView videoView = (VideoView) findViewById(com.brideno.core.R.id.videoview);

				videoView.setVideoURI(Uri.parse(CONTENT_URI + "/"
						+ videoTitles[videoCounter] + ".mp4"));

				mc = new MediaController(this);

				videoView.setMediaController(mc);
				videoView.start();
				mc.setVisibility(View.GONE);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.e("BRIDENO", "Prepared!");
		// This runs on every prepare; onCompletion sets videoInTime to 0 for the later videos in the list.
		mp.seekTo(videoInTime);
		((ProgressBar) findViewById(com.brideno.core.R.id.progressBar)).setVisibility(View.GONE);

		mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {

			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// save the video position before the video is destroyed.
		outState.putInt("pos", ((VideoView) findViewById(com.brideno.core.R.id.videoview))
				.getCurrentPosition());
	}

	@Override
	public void onPause() {
		VideoView videoView = (VideoView) findViewById(com.brideno.core.R.id.videoview);
		videoView.pause();
		super.onPause();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Show media controller when touch event on the screen occurs.
		mc.setVisibility(View.VISIBLE);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal;

		switch (item.getItemId()) {
		case android.R.id.home:
			// Home is consumed here without navigating anywhere.
			returnVal = true;
			break;

		default:
			returnVal = super.onOptionsItemSelected(item);
			break;
		}
		return returnVal;
	}
}
