/*
 * Returns a fixed player type whatever context is passed; the context is unused.
 */
package com.renbelix.narodnamuzika;

import android.content.Context;

/**
 * The player preference the screens read in onStart. Only streaming exists, so there is nothing
 * to store.
 */
public class PodcastPreferences
{
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
