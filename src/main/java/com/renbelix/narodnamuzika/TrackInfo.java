/*
 * Copies the title, artist, album and year tags out of a MediaMetadataRetriever once, at
 * construction, into final fields, and declares the callback type through which such a result is
 * handed on.
 */
package com.renbelix.narodnamuzika;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A tag the file lacks is null.
 */
public class TrackInfo
{
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	/**
	 * Reads all four tags in one go, so nothing here needs the retriever afterwards and it can be
	 * released once the object is built.
	 */
	TrackInfo(MediaMetadataRetriever retriever)
	{
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	/** A file's own description (comment) tag: Android's tag reader gives none, so null. */
	public String getDescription()
	{
		return null;
	}
}

/**
 * Receives the tags read by an AssetInfoTask or RemoteInfoTask on the main thread: null when the
 * file could not be read.
 */
interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo info);
}
