/*
 * Holds per-address cache entries for the screens and the cache services in one insertion-ordered
 * map guarded by the object's lock. Setters create missing entries through obtain. Getters return
 * defaults for unknown keys. getItems hands out copies for writing to disk. Whenever an entry's
 * file name changes, by setFilename or merge, the old file is removed from the shared directory by
 * an asynchronous FileDeleteTask. deleteCallback and statusListener are invoked only after the
 * lock is released. The directory is static, so setDirectory affects every map at once.
 */
package com.renbelix.narodnamuzika;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by source address. Every map keeps its files in the
 * one cache directory that AudioCacheService sets. The screens read it from their own threads, so
 * every access holds the map's lock; the listeners are called outside it.
 */
public class AudioCacheMap
{
	/**
	 * Called once a file that the map no longer refers to has been deleted, or failed to delete.
	 */
	public interface DeleteCallback
	{
		void onFileDeleted(String from, String to, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private static String directory = "";

	/**
	 * Read without the lock; setStatus copies it to a local before calling it.
	 */
	CacheLoader.StatusListener statusListener;
	DeleteCallback deleteCallback;
	/**
	 * Insertion order carries through getItems into the saved file and back when it is read.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(DeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
	}

	static void setDirectory(String path)
	{
		directory = path;
	}

	public String getDirectory()
	{
		return directory;
	}

	/**
	 * Callers must already hold the lock; the method creates the entry in place.
	 */
	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * The entry itself, so later changes show in it; a fresh empty entry for an unknown key.
	 */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	public synchronized boolean isDownloaded(String key)
	{
		CacheItem item = items.get(key);
		// An unknown key counts as not downloaded.
		return item != null && item.downloaded;
	}

	public synchronized CacheItem.CacheState getStatus(String key)
	{
		CacheItem item = items.get(key);
		// An unknown key reports NONE.
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/**
	 * Creates the entry if needed and tells statusListener, even when the state stays the same.
	 */
	public void setStatus(String key, CacheItem.CacheState status)
	{
		synchronized (this)
		{
			obtain(key).state = status;
		}
		// The copy keeps a concurrent change of the field from racing the null check. The call
		// runs after the lock is released, so the listener never runs while this map is locked.
		CacheLoader.StatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(key, status);
		}
	}

	public synchronized void setDownloaded(String key, boolean downloaded)
	{
		obtain(key).downloaded = downloaded;
	}

	public synchronized void setProgress(String key, int progress)
	{
		obtain(key).progress = progress;
	}

	/**
	 * The full path of the key's file, or "" while the key has no file name.
	 */
	public synchronized String getPath(String key)
	{
		CacheItem item = items.get(key);
		if (item == null || item.fileName == null || item.fileName.length() == 0)
		{
			return "";
		}
		// Every map resolves names against the same static directory, so only bare file names are
		// stored.
		return new File(directory, item.fileName).getPath();
	}

	/**
	 * The same name for the same key: the hex MD5 of the key, plus the extension of the address's
	 * last path segment when it has a short one.
	 */
	public String createFilename(String key)
	{
		StringBuilder name = new StringBuilder();
		try
		{
			// Each digest byte becomes two lowercase hex digits, giving 32 characters for the
			// 16-byte MD5.
			for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")))
			{
				name.append(String.format("%02x", b & 0xff));
			}
		}
		catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e)
		{
			// If MD5 or UTF-8 is unavailable, the name falls back to the hex of the key's
			// hashCode, which is still stable for one key.
			name.append(Integer.toHexString(key.hashCode()));
		}
		String path = key;
		int end = path.length();
		int query = path.indexOf('?');
		int fragment = path.indexOf('#');
		if (query >= 0)
		{
			end = query;
		}
		// Whichever of '?' or '#' comes first ends the path. For "a/song.mp3#x?y" the path is cut
		// at '#', leaving segment "song.mp3".
		if (fragment >= 0 && fragment < end)
		{
			end = fragment;
		}
		path = path.substring(0, end);
		String segment = path.substring(path.lastIndexOf('/') + 1);
		int dot = segment.lastIndexOf('.');
		if (dot >= 0)
		{
			String extension = segment.substring(dot + 1);
			// Only 1 to 5 ASCII letters or digits count as an extension. "t.tar.gz" gives ".gz",
			// "x.flac6x" (six characters) gives none, and "dir.v1/track" has no dot in its last
			// segment, so it gives none.
			if (extension.length() > 0 && extension.length() <= 5 && extension.matches("[A-Za-z0-9]+"))
			{
				name.append('.').append(extension.toLowerCase());
			}
		}
		return name.toString();
	}

	/**
	 * A different earlier file of the key is deleted, since nothing refers to it any more.
	 */
	public void setFilename(String key, String name)
	{
		String old;
		// The old name is read and replaced under one lock, so two concurrent calls cannot both
		// delete the same file.
		synchronized (this)
		{
			CacheItem item = obtain(key);
			old = item.fileName;
			item.fileName = name;
		}
		deleteReplaced(key, old, name);
	}

	/**
	 * Copies every entry of other into this map; other's entry wins where both have the key, and
	 * a file of this map's entry that other's entry does not name is deleted.
	 */
	public void merge(AudioCacheMap other)
	{
		// other's entries are copied under other's lock before this map is locked, so the two
		// locks are never held together.
		Map<String, CacheItem> added = other.getItems();
		Map<String, String> replaced = new LinkedHashMap<>();
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : added.entrySet())
			{
				// The copied item objects now belong to this map; nothing else refers to them.
				CacheItem old = items.put(entry.getKey(), entry.getValue());
				if (old != null)
				{
					// A null file name recorded here is ignored later by deleteReplaced.
					replaced.put(entry.getKey(), old.fileName);
				}
			}
		}
		for (Map.Entry<String, String> entry : replaced.entrySet())
		{
			deleteReplaced(entry.getKey(), entry.getValue(), added.get(entry.getKey()).fileName);
		}
	}

	/**
	 * A copy of every entry, in insertion order.
	 */
	synchronized Map<String, CacheItem> getItems()
	{
		// Each entry is copied field by field, so a caller can read the result without the lock
		// while the map keeps changing.
		Map<String, CacheItem> copy = new LinkedHashMap<>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = new CacheItem();
			item.state = entry.getValue().state;
			item.downloaded = entry.getValue().downloaded;
			item.fileName = entry.getValue().fileName;
			item.progress = entry.getValue().progress;
			copy.put(entry.getKey(), item);
		}
		return copy;
	}

	private void deleteReplaced(final String key, String oldName, String newName)
	{
		// Nothing is deleted when there was no file, or when the new entry names the same file.
		if (oldName == null || oldName.length() == 0 || oldName.equals(newName))
		{
			return;
		}
		final String path = new File(directory, oldName).getPath();
		if (new File(path).exists())
		{
			// The delete runs as a FileDeleteTask. deleteCallback is read when it finishes, so a
			// callback set meanwhile is the one told.
			new FileDeleteTask(new FileDeleteTask.Callback()
			{
				@Override
				public void onDeleteFinished(boolean success)
				{
					DeleteCallback callback = deleteCallback;
					if (callback != null)
					{
						callback.onFileDeleted(key, path, success);
					}
				}
			}).execute(path);
		}
	}
}
