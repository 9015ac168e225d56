/*
 * Holds a station's tracks in play order, with a current index that is either -1 or a valid
 * position. next() and previous() move that index according to the shuffle and repeat modes.
 * PlaylistExpander turns a station's parallel string arrays into a Playlist, fetching .m3u and
 * .pls web playlists over HTTP so their entries take the playlist entry's place. PlaylistLoader
 * writes a Playlist to a private JSON file and reads it back, including the modes and the current
 * index. Both helpers keep a volatile state that another thread reads or sets to cancelled, and
 * they check it between steps.
 */
package com.renbelix.narodnamuzika;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * A station's list of tracks with its current index and play modes. The screens build it from
 * their resource arrays (PlaylistExpander), the playlist services expand web playlists in it and
 * save and load it (PlaylistLoader), and AudioService plays it.
 */
public class Playlist
{
	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ExpandMode
	{
		AUTOMATIC
	}

	/**
	 * MANUAL: the user asked for the next track. COMPLETED: the player finished the current one,
	 * so ONE_TRACK repeats it and the end of the list stops playback unless ALL_TRACKS wraps.
	 */
	public enum AdvanceReason
	{
		MANUAL, COMPLETED
	}

	/**
	 * One shared generator serves every playlist's shuffle.
	 */
	private static final Random random = new Random();

	/** The owner screen's class name; sent as PLAYLIST_ID and opened by the player notification. */
	public String id;
	/** The storage key "<folder>/<name>" the screen set on the expander. */
	public String name;
	/** Asset folder: assets play from "<folder>/<uri>". */
	public String folder;
	public String description;
	public String author;
	public String category;
	public String creator;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * Package-private so the nested helpers can fill it directly; its order is the play order.
	 */
	final List<AudioItem> items = new ArrayList<>();
	/**
	 * Every setter keeps this at -1 or inside the list.
	 */
	private int currentIndex = -1;

	/**
	 * Placeholder the screens call before comparing playlists; there is nothing to prepare.
	 */
	public static void prepare()
	{
	}

	/**
	 * True when any entry of the resource arrays is a web playlist that the playlist service has
	 * to fetch and expand.
	 */
	public static boolean isExpandable(Context context, int typesArr, int filesArr)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArr);
		String[] files = resources.getStringArray(filesArr);

		for (int i = 0; i < files.length; i++)
		{
			// The types array may be shorter than files, and missing types are passed as null.
			if (typeOf(i < types.length ? types[i] : null, files[i]) == AudioItem.TrackType.PLAYLIST)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The entry's type word, except that a remote address ending in .m3u or .pls is a web
	 * playlist whatever its word says.
	 */
	static AudioItem.TrackType typeOf(String word, String file)
	{
		AudioItem.TrackType type = AudioItem.TrackType.fromWord(word);

		// Asset entries keep their type even when their name ends in .m3u.
		if (type != AudioItem.TrackType.ASSET && file != null)
		{
			String path = file.toLowerCase(Locale.US).replaceAll("[?#].*$", "");
			if (path.endsWith(".m3u") || path.endsWith(".pls"))
			{
				type = AudioItem.TrackType.PLAYLIST;
			}
		}
		return type;
	}

	public int size()
	{
		return items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/**
	 * An index outside the list means "none" (-1).
	 */
	public void setCurrentIndex(int index)
	{
		// For example, with three items setCurrentIndex(5) or setCurrentIndex(-3) both leave -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index)
	{
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * A web playlist entry that was never expanded cannot be played or queued.
	 */
	public boolean isPlayable(int index)
	{
		AudioItem item = getItem(index);
		return item != null && item.type != AudioItem.TrackType.PLAYLIST;
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// The first match found by isSameAs wins.
			if (items.get(i).isSameAs(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// A null uri never matches.
			if (uri != null && uri.equals(items.get(i).uri))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track. SHUFFLE picks another track at random. Past the last track
	 * ALL_TRACKS wraps to the first; otherwise a MANUAL step stays on the last track and a
	 * COMPLETED one leaves no current track (-1). A COMPLETED step under ONE_TRACK stays put.
	 */
	public void next(AdvanceReason reason)
	{
		// Trace with three items, current 2 and SEQUENTIAL: ALL_TRACKS gives 0, OFF with COMPLETED
		// gives -1, OFF with MANUAL keeps 2, and ONE_TRACK with COMPLETED keeps 2.
		int size = items.size();

		if (size == 0)
		{
			currentIndex = -1;
		}
		else if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
		{
			// The same track plays again.
		}
		else if (shuffleMode == ShuffleMode.SHUFFLE && size > 1)
		{
			int index;
			do
			{
				// The draw repeats until it differs from the current index, which always ends
				// because size is above 1; from -1 any index is taken.
				index = random.nextInt(size);
			}
			while (index == currentIndex);
			// Shuffle is checked before the end of the list, so under SHUFFLE playback never runs
			// out.
			currentIndex = index;
		}
		else if (currentIndex + 1 < size)
		{
			currentIndex++;
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS)
		{
			currentIndex = 0;
		}
		else if (reason != AdvanceReason.MANUAL)
		{
			// This -1 is what tells the player that playback is over.
			currentIndex = -1;
		}
		else
		{
			currentIndex = size - 1;
		}
	}

	/**
	 * Moves to the track before; before the first one ALL_TRACKS wraps to the last, otherwise the
	 * first track stays current.
	 */
	public void previous()
	{
		// With no current track (-1) the else branch selects the first track.
		int size = items.size();

		if (size == 0)
		{
			currentIndex = -1;
		}
		else if (currentIndex > 0)
		{
			currentIndex--;
		}
		else if (currentIndex == 0 && repeatMode == RepeatMode.ALL_TRACKS)
		{
			currentIndex = size - 1;
		}
		else
		{
			currentIndex = 0;
		}
	}

	/**
	 * The same station's playlist (same owner id), whichever copy it is.
	 */
	public boolean isSamePlaylist(Playlist other)
	{
		// With a null id, only the very same object matches.
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/**
	 * This very playlist, or one of the same station with the same tracks in the same order.
	 */
	public boolean isIdentical(Object other)
	{
		if (other == this)
		{
			return true;
		}
		if (!(other instanceof Playlist))
		{
			return false;
		}

		Playlist playlist = (Playlist) other;
		// Playlists that differ in length are rejected before any item is compared.
		if (!isSamePlaylist(playlist) || playlist.items.size() != items.size())
		{
			return false;
		}
		for (int i = 0; i < items.size(); i++)
		{
			if (!items.get(i).isSameAs(playlist.items.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a playlist from a station's four arrays (files, titles, descriptions, types), one
	 * AudioItem per entry. A screen uses it on the main thread for arrays without web playlists;
	 * the playlist service uses it on its worker thread, where build() fetches each web playlist
	 * entry (.m3u or .pls) and puts the entries it lists in its place.
	 */
	public static class PlaylistExpander
	{
		/** "<folder>/<name>": becomes the playlist's name, and its folder unless one is set. */
		public String path;
		/** Becomes the playlist's id. */
		public String ownerClassName;
		public String folder;
		public String description;
		public String author;
		public String category;
		public String creator;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/**
		 * The empty defaults make build() without expand() produce an empty playlist.
		 */
		private String[] files = new String[0];
		private String[] titles = new String[0];
		private String[] descriptions = new String[0];
		private String[] types = new String[0];

		/**
		 * build() sets this on its worker thread, and the other threads read it.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private volatile boolean cancelled;
		/**
		 * Set only while fetch() is reading, so cancel() has something to disconnect.
		 */
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context)
		{
			// The screen's class name becomes the playlist id, and isSamePlaylist compares by that
			// id.
			ownerClassName = context.getClass().getName();
		}

		public PlaylistExpander(String id, String name)
		{
			ownerClassName = id;
			path = name;
		}

		public PlaylistExpander withResources(Context context, int files, int titles, int descs, int types)
		{
			Resources resources = context.getResources();
			return expand(resources.getStringArray(files), resources.getStringArray(titles),
				resources.getStringArray(descs), resources.getStringArray(types));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descs, String[] types)
		{
			// The arrays are kept as given and read later by build().
			this.files = files;
			this.titles = titles;
			this.descriptions = descs;
			this.types = types;
			return this;
		}

		/**
		 * Returns null when cancelled or when a web playlist could not be fetched.
		 */
		public Playlist build()
		{
			// A cancel before start returns null and leaves the state at PENDING; isPending()
			// still reports false because it also checks the flag.
			if (cancelled)
			{
				return null;
			}
			state = PlaylistLoader.LoaderState.RUNNING;

			Playlist playlist = new Playlist();
			playlist.id = ownerClassName;
			playlist.name = path;
			playlist.folder = folder;
			// For example, a path of "radio/folk" with no folder set gives folder "radio"; a path
			// without '/' leaves the folder null.
			if (folder == null && path != null && path.lastIndexOf('/') >= 0)
			{
				playlist.folder = path.substring(0, path.lastIndexOf('/'));
			}
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.creator = creator;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;

			try
			{
				// The flag is checked before each entry, so a cancel stops the loop at the next
				// entry.
				for (int i = 0; i < files.length && !cancelled; i++)
				{
					// entry() turns a missing title, description or type into "".
					AudioItem item = new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
						typeOf(entry(types, i), files[i]));

					if (item.type == AudioItem.TrackType.PLAYLIST && expandMode == ExpandMode.AUTOMATIC)
					{
						// The fetched entries are inserted where the web playlist entry stood, so
						// the order is kept.
						playlist.items.addAll(fetch(item));
					}
					else
					{
						playlist.items.add(item);
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				state = PlaylistLoader.LoaderState.FAILED;
				return null;
			}

			// Items read before a cancel are thrown away, and the result is null.
			state = cancelled ? PlaylistLoader.LoaderState.CANCELLED : PlaylistLoader.LoaderState.DONE;
			return cancelled ? null : playlist;
		}

		/**
		 * Safe from the main thread: it drops the connection a running build() is reading from.
		 */
		public void cancel()
		{
			cancelled = true;
			HttpURLConnection active = connection;
			if (active != null)
			{
				active.disconnect();
			}
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING && !cancelled;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		private static String entry(String[] array, int i)
		{
			// For example, a titles array of length 2 at i = 4 gives "".
			return array != null && i < array.length ? array[i] : "";
		}

		private List<AudioItem> fetch(AudioItem source) throws IOException
		{
			URL url = new URL(source.uri);
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			connection = http;
			try
			{
				http.setConnectTimeout(15000);
				http.setReadTimeout(15000);
				if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					// Any answer other than 200 becomes an IOException, so build() ends as FAILED
					// and returns null.
					throw new IOException("HTTP " + http.getResponseCode() + " for " + source.uri);
				}

				List<String> lines = new ArrayList<>();
				BufferedReader reader = new BufferedReader(
					new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8));
				try
				{
					for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine())
					{
						// Lines are trimmed here, so the parsing below sees "[playlist]",
						// "#EXTINF:" and "File1=" without surrounding spaces.
						lines.add(line.trim());
					}
				}
				finally
				{
					reader.close();
				}
				return parse(source, url, lines);
			}
			finally
			{
				// The field is cleared before disconnecting, so a later cancel() finds nothing to
				// drop.
				connection = null;
				http.disconnect();
			}
		}

		/**
		 * Reads an .m3u (#EXTINF:length,title before each address) or a .pls ([playlist] with
		 * FileN, TitleN, LengthN). An entry with a positive length is a file, any other is a live
		 * stream; an entry without a title takes the web playlist's title.
		 */
		private static List<AudioItem> parse(AudioItem source, URL base, List<String> lines) throws IOException
		{
			List<AudioItem> result = new ArrayList<>();
			boolean pls = false;
			for (String line : lines)
			{
				if (line.length() > 0)
				{
					// Only the first non-empty line decides the format; anything else is read as
					// m3u.
					pls = line.equalsIgnoreCase("[playlist]");
					break;
				}
			}

			if (pls)
			{
				// Keyed by entry number, so entries come out in numeric order (File2 before
				// File10) whatever their order in the file.
				TreeMap<Integer, String[]> entries = new TreeMap<>();
				for (String line : lines)
				{
					int eq = line.indexOf('=');
					String key = eq > 0 ? line.substring(0, eq).trim().toLowerCase(Locale.US) : "";
					String field = key.replaceAll("[0-9]+$", "");
					if (eq > 0 && key.length() > field.length() && (field.equals("file") || field.equals("title") || field.equals("length")))
					{
						Integer number = Integer.valueOf(key.substring(field.length()));
						String[] entry = entries.get(number);
						if (entry == null)
						{
							entry = new String[3];
							entries.put(number, entry);
						}
						String value = line.substring(eq + 1).trim();
						// Slot 0 holds the address, slot 1 the title and slot 2 the length.
						entry[field.equals("file") ? 0 : field.equals("title") ? 1 : 2] = value;
					}
				}
				for (String[] entry : entries.values())
				{
					// Numbers that have only a Title or a Length and no File are dropped.
					if (entry[0] != null && entry[0].length() > 0)
					{
						result.add(item(source, base, entry[0], entry[1], entry[2]));
					}
				}
			}
			else
			{
				String title = null;
				String length = null;
				for (String line : lines)
				{
					if (line.startsWith("#EXTINF:"))
					{
						// For example, "#EXTINF:123,Song" gives length "123" and title "Song";
						// without a comma the whole text becomes the length and there is no title.
						String info = line.substring("#EXTINF:".length());
						int comma = info.indexOf(',');
						length = comma >= 0 ? info.substring(0, comma) : info;
						title = comma >= 0 ? info.substring(comma + 1) : null;
					}
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						result.add(item(source, base, line, title, length));
						// They are reset after each address, so one #EXTINF never carries over to
						// the next address.
						title = null;
						length = null;
					}
				}
			}
			return result;
		}

		private static AudioItem item(AudioItem source, URL base, String address, String title, String length)
			throws IOException
		{
			long seconds = -1;
			try
			{
				// Only the first word is parsed, so "180.7 s" gives 180; "-1" gives -1, and text
				// that is not a number stays -1.
				seconds = length != null ? (long) Double.parseDouble(length.trim().split("\\s")[0]) : -1;
			}
			catch (NumberFormatException e)
			{
				// No usable length: a stream.
			}
			// A blank or missing title falls back to the web playlist entry's own title.
			String name = title != null && title.trim().length() > 0 ? title.trim() : source.title;
			return new AudioItem(new URL(base, address).toString(), name, source.description,
				seconds > 0 ? AudioItem.TrackType.FILE : AudioItem.TrackType.STREAM);
		}
	}

	/**
	 * Saves a playlist as JSON in the app's private files, or loads one back together with the
	 * file's modification time. The playlist service runs it on its worker thread and may set
	 * state to CANCELLED from the main thread.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile, because the playlist service may set CANCELLED from the main thread while
		 * load() or save() runs on the worker.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** Modification time of the loaded file, in ms. */
		public long timestamp;

		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * A missing file throws FileNotFoundException, an unreadable or malformed one IOException.
		 */
		public void load(Context context, String fileName) throws IOException
		{
			// A cancel before start makes load() return without reading and without throwing.
			if (state == LoaderState.CANCELLED)
			{
				return;
			}
			state = LoaderState.RUNNING;

			try
			{
				InputStream in = context.openFileInput(fileName);
				// The time is read only after the open succeeded, so a missing file throws before
				// it is taken.
				timestamp = new File(context.getFilesDir(), fileName).lastModified();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try
				{
					byte[] buffer = new byte[8192];
					for (int n = in.read(buffer); n != -1; n = in.read(buffer))
					{
						bytes.write(buffer, 0, n);
					}
				}
				finally
				{
					in.close();
				}

				Playlist loaded = fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
				// The state is checked again after parsing, so a cancel during the read keeps
				// CANCELLED and leaves the previous playlist in place.
				if (state != LoaderState.CANCELLED)
				{
					playlist = loaded;
					state = LoaderState.DONE;
				}
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException("Bad playlist file " + fileName, e);
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
		}

		public Playlist getPlaylist(Context context)
		{
			return playlist;
		}

		public void save(Context context, String fileName) throws IOException
		{
			state = LoaderState.RUNNING;
			try
			{
				// The JSON is built before the file is opened, so a JSONException leaves the
				// existing file untouched.
				byte[] json = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try
				{
					out.write(json);
				}
				finally
				{
					out.close();
				}
				state = LoaderState.DONE;
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException("Cannot write playlist " + fileName, e);
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException
		{
			JSONObject json = new JSONObject();
			// org.json drops a key whose value is null, and text() reads a missing key back as
			// null, so null fields survive the round trip.
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("folder", playlist.folder);
			json.put("description", playlist.description);
			json.put("author", playlist.author);
			json.put("category", playlist.category);
			json.put("creator", playlist.creator);
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			// The index is saved with the playlist and restored by fromJson.
			json.put("currentIndex", playlist.currentIndex);

			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				JSONObject entry = new JSONObject();
				entry.put("uri", item.uri);
				entry.put("title", item.title);
				entry.put("description", item.description);
				entry.put("album", item.album);
				entry.put("artist", item.artist);
				entry.put("year", item.year);
				entry.put("type", item.type.name());
				items.put(entry);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			Playlist playlist = new Playlist();
			playlist.id = text(json, "id");
			playlist.name = text(json, "name");
			playlist.folder = text(json, "folder");
			playlist.description = text(json, "description");
			playlist.author = text(json, "author");
			playlist.category = text(json, "category");
			playlist.creator = text(json, "creator");
			try
			{
				// A missing key throws JSONException, and an unknown enum name throws
				// IllegalArgumentException, which is rewrapped below; load() reports both as
				// IOException.
				playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));

				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++)
				{
					JSONObject entry = items.getJSONObject(i);
					AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"),
						text(entry, "description"), AudioItem.TrackType.valueOf(entry.getString("type")));
					item.album = text(entry, "album");
					item.artist = text(entry, "artist");
					item.year = text(entry, "year");
					playlist.items.add(item);
				}
			}
			catch (IllegalArgumentException e)
			{
				throw new JSONException("Unknown mode or type: " + e.getMessage());
			}
			// The index is set only after the items are added, because setCurrentIndex turns any
			// index outside the list into -1.
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			return playlist;
		}

		private static String text(JSONObject json, String key)
		{
			// Both a missing key and a JSON null give null rather than the text "null".
			return json.isNull(key) ? null : json.optString(key);
		}
	}
}
