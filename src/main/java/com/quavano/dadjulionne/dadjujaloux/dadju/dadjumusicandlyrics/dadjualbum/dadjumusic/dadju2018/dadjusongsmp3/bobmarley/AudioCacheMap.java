package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import android.content.Context;
import android.webkit.URLUtil;

import com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.CacheItem.CacheState;
import com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.CacheLoader.AudioCacheListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's items by URL key. The service changes it on the main thread while the saver writes
 * it on a worker thread, hence the locking.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** Placeholder for "no map"; the service never keeps it as its current map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told of every state change. */
    public volatile AudioCacheListener statusListener;
    /** Told the outcome when the map deletes the file of an item it drops. */
    public volatile FileDeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (null == item) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return null != item ? item : CacheItem.empty();
    }

    /** Cached means a download finished and its file was not deleted since. */
    public synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return null != item && item.flag;
    }

    public synchronized String getPath(String key) {
        final CacheItem item = items.get(key);
        return null != item ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        itemFor(key).path = path;
    }

    public synchronized void setFlag(String key, boolean flag) {
        itemFor(key).flag = flag;
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public void setState(String key, CacheState state) {
        synchronized (this) {
            itemFor(key).state = state;
        }
        // Called outside the lock: the listener may call back into this map.
        final AudioCacheListener listener = statusListener;
        if (null != listener)
            listener.onStateChanged(key, state);
    }

    /**
     * No Context is at hand here. Android points java.io.tmpdir at the app's own cache directory
     * when it starts the process, so downloads land in private storage that needs no permission.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /** The URL's own file name keeps the extension; the hash keeps equal names of other URLs apart. */
    public String buildPath(String key) {
        final String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Takes in the other map's items. Where both hold a key one copy is kept, a finished download
     * before one that isn't, else this map's own; the file of the dropped copy is deleted unless
     * both copies name the same file.
     */
    public void mergeFrom(AudioCacheMap other) {
        final Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new HashMap<>(other.items);
        }
        final List<String[]> dropped = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                final String key = entry.getKey();
                final CacheItem their = copy(entry.getValue());
                final CacheItem mine = items.get(key);
                CacheItem kept = mine;
                CacheItem drop = their;
                if (null == mine || (their.flag && !mine.flag)) {
                    items.put(key, their);
                    kept = their;
                    drop = mine;
                }
                if (null != drop && drop.path.length() > 0 && !drop.path.equals(kept.path))
                    dropped.add(new String[]{key, drop.path});
            }
        }
        for (final String[] keyAndPath : dropped) {
            if (new File(keyAndPath[1]).exists()) {
                new FileDeleteTask((boolean success) -> {
                    final FileDeleteListener listener = deleteListener;
                    if (null != listener)
                        listener.onFileDeleted(keyAndPath[0], keyAndPath[1], success);
                }).execute(keyAndPath[1]);
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        final CacheItem copy = CacheItem.empty();
        copy.state = item.state;
        copy.path = item.path;
        copy.flag = item.flag;
        copy.progress = item.progress;
        return copy;
    }

    /** The map saved in the app's private file filename; FileNotFoundException when there is none. */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            map.read(in);
        }
        return map;
    }

    /** Saves the map to the app's private file filename, replacing what it held. */
    void writeFile(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            write(out);
        }
    }

    private synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeUTF(item.path);
            out.writeBoolean(item.flag);
            out.writeInt(item.progress);
        }
    }

    private synchronized void read(DataInputStream in) throws IOException {
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            final String key = in.readUTF();
            final CacheItem item = CacheItem.empty();
            item.state = CacheState.valueOf(in.readUTF());
            item.path = in.readUTF();
            item.flag = in.readBoolean();
            item.progress = in.readInt();
            items.put(key, item);
        }
    }
}
