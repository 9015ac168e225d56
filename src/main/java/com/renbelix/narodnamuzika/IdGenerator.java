/*
 * Issues increasing int request codes for PendingIntents, starting at 1, atomically across
 * threads.
 */
package com.renbelix.narodnamuzika;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on every call, so that PendingIntents built
 * for different requests never replace each other.
 */
public class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next()
	{
		return lastId.incrementAndGet();
	}
}
