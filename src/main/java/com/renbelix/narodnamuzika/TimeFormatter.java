/*
 * Splits a millisecond count into hours, minutes and seconds with integer division and prints them
 * with US digits, adding the hour field only from one hour on.
 */
package com.renbelix.narodnamuzika;

import java.util.Locale;

/**
 * Formats a playback position for the time label: "m:ss", or "h:mm:ss" from one hour on.
 */
public class TimeFormatter
{
	public static String format(int ms)
	{
		// Truncates toward zero: 3725000 ms gives 3725 s, so hours 1, minutes 62 % 60 = 2 and
		// seconds 5, printed as 1:02:05.
		int seconds = ms / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds = seconds % 60;
		if (hours > 0)
		{
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
