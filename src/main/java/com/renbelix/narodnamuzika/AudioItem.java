/*
 * Holds one playlist entry: the item's fields, the TrackType that decides how it is played, cached
 * and shared, and a Parcelable form. The constructor sets the address, title, description and
 * type; album, artist and year are filled in by other code. isSameAs defines when two entries
 * count as the same track, and AudioService relies on it to decide whether a play request resumes
 * or restarts.
 */
package com.renbelix.narodnamuzika;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist. It is Parcelable because the screens keep it in their saved state and
 * pass it to SetRingtoneService as an extra.
 *
 * The track-type words of the stations' "Radio<ID>_track_types" arrays (one per entry, case does
 * not matter) are the names of TrackType in lower case:
 *   "stream"   a live stream (radio): no download, no ringtone, stream server info
 *   "file"     a remote audio file: may be downloaded to the offline cache
 *   "asset"    a file bundled in the app's assets, under the playlist folder
 *   "playlist" a playlist on the web (.m3u or .pls address) that the playlist service expands
 * An empty or unknown word counts as "file".
 */
public class AudioItem implements Parcelable
{
	public enum TrackType
	{
		STREAM, FILE, ASSET, PLAYLIST;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		/**
		 * The word is trimmed and compared without case. "  Stream " gives STREAM, while null, ""
		 * or "video" give FILE.
		 */
		static TrackType fromWord(String word)
		{
			if (word != null)
			{
				for (TrackType type : values())
				{
					if (type.name().equalsIgnoreCase(word.trim()))
					{
						return type;
					}
				}
			}
			return FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public String uri;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; the two must change
	 * together.
	 */
	protected AudioItem(Parcel in)
	{
		title = in.readString();
		description = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		uri = in.readString();
		// The type travels as its enum name, and valueOf turns it back.
		type = TrackType.valueOf(in.readString());
	}

	/**
	 * The shared sentinel for "no item"; it matches no real track.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	/**
	 * Only remote files go to the offline cache; streams never end and assets are already here.
	 */
	public boolean isDownloadable()
	{
		return type == TrackType.FILE;
	}

	/**
	 * Every address on the web is worth sharing; an asset's name means nothing outside the app.
	 */
	public boolean hasShareableUri()
	{
		return type != TrackType.ASSET && uri != null && uri.length() > 0;
	}

	/**
	 * Only type, address, title and description count. Album, artist and year may differ between
	 * two items that are the same track.
	 */
	public boolean isSameAs(AudioItem other)
	{
		return other != null
			&& (other == this
				|| (type == other.type && equal(uri, other.uri) && equal(title, other.title)
					&& equal(description, other.description)));
	}

	/**
	 * Null on either side gives false, so no current item never matches a playlist item.
	 */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return a != null && a.isSameAs(b);
	}

	private static boolean equal(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(uri);
		dest.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
