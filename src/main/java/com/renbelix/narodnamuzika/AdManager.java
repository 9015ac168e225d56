/*
 * Gives the screens two ad hooks that do nothing, so a content ad layout passed in is left as it
 * is and a refresh has no effect.
 */
package com.renbelix.narodnamuzika;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not part of this build: no ad SDK is used, so the
 * content ad layout stays empty and the screens' calls simply run.
 */
public class AdManager
{
	public static void loadContentAd(Activity activity, LinearLayout contentAdLayout)
	{
	}

	public static void refresh()
	{
	}
}
