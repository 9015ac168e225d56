/*
 * Immutable holder: all fields are final and set only by the package-private constructor, which
 * StreamInfoTask calls.
 */
package com.renbelix.narodnamuzika;

/**
 * What a live stream's server reports about it. The shared empty() instance stands for "no stream
 * data" and is recognised by identity.
 */
public class StreamInfo
{
	/**
	 * All counts are 0 and the title is empty; compare with == empty(), since a real answer could
	 * hold the same values.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	/** online when != 0 */
	public final int status;
	/**
	 * The constructor takes status first, then current, unique, peak and max listeners, an order
	 * unlike that of the status page's fields.
	 */
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** kbit/s */
	public final int bitrate;
	private final String songTitle;

	StreamInfo(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String songTitle)
	{
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static StreamInfo empty()
	{
		return EMPTY;
	}

	/** never null; "" when the server sends no title */
	public String getSongTitle()
	{
		return songTitle;
	}
}
