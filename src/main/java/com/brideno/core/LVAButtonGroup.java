/*
 * Hands the screen-size query on to LVATabUtilities.
 */
package com.brideno.core;

import android.content.Context;

public class LVAButtonGroup
{
	public static int[] getScreenSize(Context context)
	{
		return LVATabUtilities.getScreenSize(context);
	}
}
