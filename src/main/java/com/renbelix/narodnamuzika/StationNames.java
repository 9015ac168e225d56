/*
 * Looks both values up in the context's resources on each call, with no caching.
 */
package com.renbelix.narodnamuzika;

import android.content.Context;

/**
 * The station names that the share text uses (R.array.station_names), and the index a screen
 * starts with (R.integer.default_station_index).
 */
public class StationNames
{
	public static String getName(Context context, int index)
	{
		// An index outside the array throws ArrayIndexOutOfBoundsException.
		return context.getResources().getStringArray(R.array.station_names)[index];
	}

	public static int getDefaultIndex(Context context)
	{
		return context.getResources().getInteger(R.integer.default_station_index);
	}
}
