package com.privilia.emily;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache of one cache file: audio URIs and the cached items they map to. The saver reads
 * it on a worker thread while the service changes it, so every access holds its lock; listeners
 * are called outside it.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile DeleteListener deleteListener;
    volatile AudioCacheControl.CacheStatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** The item itself, or an empty one that is not added. */
    synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    CacheItem.CacheState getState(String fromUri) {
        return getItem(fromUri).state;
    }

    /** A new entry or another state is a change, and goes to statusListener. */
    void setState(String fromUri, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            changed = !items.containsKey(fromUri) || entry(fromUri).state != state;
            entry(fromUri).state = state;
        }
        AudioCacheControl.CacheStatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(fromUri, state);
    }

    synchronized void setPinned(String fromUri, boolean pinned) {
        entry(fromUri).pinned = pinned;
    }

    synchronized void setProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * A file left at the item's old path is removed in the background, and the outcome goes to
     * deleteListener.
     */
    void setPath(final String fromUri, String path) {
        final String oldPath;
        synchronized (this) {
            oldPath = entry(fromUri).path;
            entry(fromUri).path = path;
        }
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            new FileRemover(success -> {
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleteResult(fromUri, oldPath, success);
            }).execute(oldPath);
        }
    }

    /** Only a pinned item counts as downloaded. */
    boolean isDownloaded(String fromUri) {
        return getItem(fromUri).pinned;
    }

    String getDirectory() {
        return CacheSettings.getDirectory();
    }

    /**
     * A path in the cache folder that no file takes yet, named after the URI's last segment, with
     * a number added where that name is taken: "a.mp3", then "a-1.mp3".
     */
    String allocatePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() <= 0)
            name = "audio";
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists(); n++)
            file = new File(getDirectory(), base + "-" + n + extension);
        return file.getAbsolutePath();
    }

    /** Adds the entries of the other map that this one lacks. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet())
                if (!items.containsKey(entry.getKey()))
                    items.put(entry.getKey(), entry.getValue());
        }
    }

    /** Writes the map as JSON to one of the app's private files. */
    synchronized void write(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("pinned", item.pinned)
                    .put("progress", item.progress)
                    .put("path", item.path));
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads a map that write made; a missing file throws FileNotFoundException. */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                text.write(buffer, 0, n);
        }
        JSONObject json = new JSONObject(text.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = map.entry(key);
            item.state = CacheItem.CacheState.valueOf(value.getString("state"));
            item.pinned = value.getBoolean("pinned");
            item.progress = value.getInt("progress");
            item.path = value.getString("path");
        }
        return map;
    }
}
