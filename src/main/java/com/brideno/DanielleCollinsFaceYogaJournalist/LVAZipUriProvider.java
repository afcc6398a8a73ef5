/*
 * Supplies the content authority "<package>.LVAZipUriProvider", matching the content URI that
 * LVAWatchVideo builds for its videos.
 */
package com.brideno.DanielleCollinsFaceYogaJournalist;

import android.util.Log;

public class LVAZipUriProvider extends LVAApezProvider {
	
	@Override
	public String getAuthority() {
		
		Log.e("BRIDENO", "LVAZipUriProvider getAuthority() - " + getContext().getPackageName() + ".LVAZipUriProvider");
		return getContext().getPackageName() + ".LVAZipUriProvider";
	}
}
