/*
 * Checks TimeFormatter.format on milliseconds. Seconds are truncated, not rounded (999 gives
 * 0:00), and minutes are unpadded below an hour. From 3600000 an hours field appears with padded
 * minutes: 36125000 is 10 h 2 min 5 s, giving "10:02:05".
 */
package com.renbelix.narodnamuzika;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest
{
	@Test
	public void formatsMinutesAndSecondsAndHoursFromOneHourOn()
	{
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("1:00", TimeFormatter.format(60000));
		assertEquals("59:59", TimeFormatter.format(3599999));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		assertEquals("10:02:05", TimeFormatter.format(36125000));
	}
}
