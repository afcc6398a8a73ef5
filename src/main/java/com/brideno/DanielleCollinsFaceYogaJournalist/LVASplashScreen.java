package com.brideno.DanielleCollinsFaceYogaJournalist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brideno.core.LVATabUtilities;

import java.util.Map;

/**
 * Shows a fading splash image only when properties_app sets SplashScreenFadeInDuration.
 * MainActivity is started either way and this screen finishes.
 */
public class LVASplashScreen extends Activity {

	private int timeBetween;
	private int fadeInDuration;
	private int fadeOutDuration;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// read from properties file
		Map<String, String> dataMap = LVATabUtilities.readPropertiesFile(this,
				"properties_app");

		// If the properties file tells us how long to show a splash screen for
		// proceed to show splash screen and create fields to display the animation
		if (dataMap.get("SplashScreenFadeInDuration") != null) {

			setContentView(com.brideno.core.R.layout.activity_splash_screen);

			// Only the fade-in key is checked above. The time-between and fade-out keys must also
			// be present and numeric, or parseInt throws.
			fadeInDuration = Integer.parseInt(dataMap
					.get("SplashScreenFadeInDuration"));
			timeBetween = Integer.parseInt(dataMap
					.get("SplashScreenTimeBetween"));
			fadeOutDuration = Integer.parseInt(dataMap
					.get("SplashScreenFadeOutDuration"));

			Log.e("BRIDENO", "SPLASH SCREEN LOADING");

			RelativeLayout mainLayout = (RelativeLayout) findViewById(com.brideno.core.R.id.splashScreenLayout);

			// create the splash screen to work with
			ImageView v = new ImageView(this);
			v.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			v.setAdjustViewBounds(true);
			v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// add the screen to the layout
			mainLayout.addView(v);

			// choose the right splash screen image based on the category of device
			int[] imagesToShow;
			// Devices in the "small" category get splash_screen and all others get
			// splash_screenfull. getIdentifier returns 0 when no drawable has that name.
			String size = LVATabUtilities.getDeviceSizeCategory(this);
			if (size.equals("small")) {
				imagesToShow = new int[] { getResources().getIdentifier("splash_screen",
						"drawable",
						getPackageName()) };
			} else {
				imagesToShow = new int[] { getResources().getIdentifier("splash_screenfull",
						"drawable",
						getPackageName()) };
			}

			// start the animation cycle of the splash screen
			animate(v, imagesToShow, 0, false);

			// Set duration of splash screen and proceed to main activity.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Intent intent = new Intent();
					intent.setClass(LVASplashScreen.this, MainActivity.class);
					startActivity(intent);

					finish();
				}
			}, (fadeInDuration + timeBetween + fadeOutDuration));
		}
		else { // proceed to the main activity
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Shows images[imageIndex] with a fade in, a hold and a fade out, then moves on to the next
	 * index. After the last image it restarts at 0 only when forever is true, so a single image
	 * with forever false plays once.
	 */
	private void animate(final ImageView imageView, final int images[],
			final int imageIndex, final boolean forever) {

		imageView.setVisibility(View.INVISIBLE);
		imageView.setImageResource(images[imageIndex]);

		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(fadeInDuration);

		Animation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		// The fade-out waits for the fade-in plus the hold. With 1000 and 2000 it starts at 3000
		// ms.
		fadeOut.setStartOffset(fadeInDuration + timeBetween);
		fadeOut.setDuration(fadeOutDuration);

		// false lets each fade keep its own interpolator instead of sharing the set's.
		AnimationSet animation = new AnimationSet(false);
		animation.addAnimation(fadeIn);
		animation.addAnimation(fadeOut);
		animation.setRepeatCount(1);
		imageView.setAnimation(animation);

		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				if (images.length - 1 > imageIndex) {
					animate(imageView, images, imageIndex + 1, forever);
				} else {
					if (forever == true) {
						animate(imageView, images, 0, forever);
					}
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
	}

}
