package com.brilaRia.donbigg;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: its items by URI, at most the capacity given. Past it the least recently used
 * item is dropped and its downloaded file deleted. The files go into a folder on external
 * storage; the map itself is saved to and loaded from a file in the app's private files.
 */
public class AudioCacheMap {

    /** Hears of a downloaded file deleted as its item was dropped. */
    interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) return false;
                CacheItem item = eldest.getValue();
                if (item.downloaded) {
                    String path = getPath(item);
                    boolean deleted = new File(path).delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) listener.onDeleted(item.fromUri, path, deleted);
                }
                return true;
            }
        };
    }

    /** Takes in the other cache's items, which replace those of the same URI. */
    synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The item of the URI, or an empty one. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** The status of the URI's item, or null without one. */
    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : null;
    }

    /** Sets the status, adding the item if need be, and tells the status listener. */
    void setStatus(String key, CacheItem.Status status) {
        setStatusAt(key, 0, status);
    }

    /** Sets the status with the id of the request that sets it. */
    void setStatusAt(String key, int statusId, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.status = status;
            item.statusId = statusId;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /** A file name of the URI's own, keeping the extension of its last path segment. */
    String makeFileName(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        return UUID.nameUUIDFromBytes(uri.getBytes()) + (dot >= 0 ? segment.substring(dot) : "");
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /** The path of the URI's file in the cache folder, or "" without one. */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? getPath(item) : "";
    }

    private String getPath(CacheItem item) {
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    /** Where the URI's file is written while it downloads. */
    String getTempPath(String key) {
        String path = getPath(key);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /** Writes the items, oldest used first, to the named file of the app's private files. */
    void save(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    array.put(new JSONObject().put("uri", item.fromUri).put("fileName", item.fileName)
                            .put("size", item.size).put("downloaded", item.downloaded)
                            .put("status", item.status.name()));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StorageHelper.writeText(context.openFileOutput(fileName, Context.MODE_PRIVATE), array.toString());
    }

    /**
     * Adds the items of the named file. A missing file throws FileNotFoundException, one that is
     * not a cache an IOException.
     */
    void load(Context context, String fileName) throws IOException {
        String text = StorageHelper.readText(context.openFileInput(fileName));
        try {
            JSONArray array = new JSONArray(text);
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    CacheItem item = new CacheItem(json.getString("uri"));
                    item.fileName = json.getString("fileName");
                    item.size = json.getInt("size");
                    item.downloaded = json.getBoolean("downloaded");
                    item.status = CacheItem.Status.valueOf(json.getString("status"));
                    items.put(item.fromUri, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
