/*
 * Gates entry to the splash screen behind an optional password read from the properties_app file.
 * onCreate shows the login panel when a Password entry exists and the passwordUnlocked preference
 * is still at its default; otherwise it forwards straight to LVASplashScreen. verifyPassword
 * compares the typed text with the stored password. On a match it opens the splash screen and
 * stores "true" under passwordUnlocked; otherwise it shows a dialog that clears the field.
 * setPositionAndSize needs label and labelText set first.
 */
package com.brideno.DanielleCollinsFaceYogaJournalist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.core.LVATabUtilities;

import java.util.Map;

public class LVAPasswordScreen extends Activity {

	/**
	 * These fields are only assigned in the password branch of onCreate; verifyPassword reads
	 * textField and password, so it depends on that branch having run.
	 */
	TextView label;
	EditText textField;
	Button button;
	String labelText;
	String password;
	/**
	 * Fraction of the screen height used as the login panel's top margin; for example, 0.33 on a
	 * 1920-pixel-high screen gives round(633.6) = 634.
	 */
	private double labelTopMargin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Map<String, String> dataMap = LVATabUtilities.readPropertiesFile(this,
				"properties_app");

		Log.e("BRIDENO",
				"Calling activity - " + this.getCallingActivity());
		// if password set and password not set to have been unlocked
		if ((dataMap.get("Password") != null)
				&& (PreferenceManager.getDefaultSharedPreferences(this)
						.getString(
								"passwordUnlocked",
								"passwordNotEntered") == "passwordNotEntered")) {
			setContentView(com.brideno.core.R.layout.activity_password_screen);
			label = (TextView) findViewById(com.brideno.core.R.id.textView1);
			textField = (EditText) findViewById(com.brideno.core.R.id.editText1);
			button = (Button) findViewById(com.brideno.core.R.id.button1);
			labelTopMargin = 0.33;
			labelText = "Please enter your password";
			password = dataMap.get("Password");
			// Runs after label and labelText are assigned, because it reads both of them.
			setPositionAndSize();
		} else // go to the splash screen
		{
			Intent myIntent = new Intent(LVAPasswordScreen.this,
					LVASplashScreen.class);
			// The flags clear the task, so pressing back on the splash screen does not return to
			// this screen.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(myIntent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public void verifyPassword(View view) {
		// The typed text must match the stored value exactly, including case.
		if (textField.getText().toString().equals(password)) {
			Intent myIntent = new Intent(LVAPasswordScreen.this,
					LVASplashScreen.class);
			// as in onCreate, this screen is not left on the back stack behind the splash screen.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(myIntent);

			// save a sharedPreference that remembers that the password has been entered.
			PreferenceManager.getDefaultSharedPreferences(this)
					.edit()
					.putString(
							"passwordUnlocked",
							"true")
					.apply();
		} else {
			// alert box to indicate wrong password. 
			new AlertDialog.Builder(this)
					.setTitle("Sorry, wrong password")
					.setMessage("Please try again")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Empties the field so the user retypes the password from
									// scratch.
									textField.setText("");
								}
							}).show();
		}
	}

	@SuppressLint("NewApi")
	public void setPositionAndSize() {
		int[] size = LVATabUtilities.getScreenSize(this);
		int screenWidth = size[0];
		int screenHeight = size[1];

		LinearLayout loginPanel = (LinearLayout) findViewById(com.brideno.core.R.id.loginPanel);
		RelativeLayout.LayoutParams loginPanelParams = (RelativeLayout.LayoutParams) loginPanel
				.getLayoutParams();

		loginPanelParams.topMargin = (int) Math
				.round(labelTopMargin * screenHeight);

		loginPanel.setLayoutParams(loginPanelParams);

		label.setTextColor(Color.parseColor("#FFFFFF"));
		label.setText(labelText);
	}
}
