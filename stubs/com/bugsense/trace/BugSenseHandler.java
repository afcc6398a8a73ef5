/* Stand-in for a crash-report service, which can't be had here: it logs the exception. */
package com.bugsense.trace;

import android.util.Log;

public class BugSenseHandler
{
	public static void sendException(Exception exception)
	{
		Log.e("BRIDENO", "Exception report", exception);
	}
}
