/*
 * Each helper works on the theme of the context it is given; getTextColor and getAccentColor read
 * one colour attribute through getColor, which recycles its TypedArray.
 */
package com.renbelix.narodnamuzika;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the toolbar theme of a screen: the theme resource behind an attribute, a context themed
 * with it, and the colours the player controls take from it.
 */
public class ThemeUtils
{
	/** The resource id that attr (e.g. R.attr.toolbar_theme) names in the context's theme; 0 = none. */
	public static int resolveAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// resolveRefs true follows references to the final value, whose resourceId is returned.
		if (context.getTheme().resolveAttribute(attr, value, true))
		{
			return value.resourceId;
		}
		return 0;
	}

	public static Context getThemedContext(Context context, int themeRes)
	{
		// A new wrapper is made on each call; the base context is not changed.
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's primary text colour, which the toolbar's icons and title take. */
	public static int getTextColor(Context themedContext)
	{
		// With no primary text colour in the theme, 0 is returned, which is fully transparent.
		return getColor(themedContext, android.R.attr.textColorPrimary, 0);
	}

	/** The theme's secondary text colour, or fallback when the theme has none. */
	public static int getAccentColor(Context themedContext, int fallback)
	{
		return getColor(themedContext, android.R.attr.textColorSecondary, fallback);
	}

	private static int getColor(Context context, int attr, int fallback)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try
		{
			return values.getColor(0, fallback);
		}
		finally
		{
			// recycle runs in finally, so the array is released even when getColor throws.
			values.recycle();
		}
	}
}
