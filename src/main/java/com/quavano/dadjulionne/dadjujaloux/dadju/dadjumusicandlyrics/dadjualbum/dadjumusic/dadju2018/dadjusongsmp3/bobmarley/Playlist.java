package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** A named list of tracks. Immutable: expanding one builds a new Playlist. */
public class Playlist {

    public final String id;
    public final String name;
    public final String options;
    public final String metadata;
    public final String extras;
    public final String settings;
    public final List<AudioItem> items;

    /**
     * Builds the playlist a store has loaded. A store that has loaded nothing gives a new, empty
     * playlist with a new id, named after the app.
     */
    public Playlist(final PlaylistStore store, final Context context) {
        this(null == store.id ? UUID.randomUUID().toString() : store.id,
                null == store.name ? context.getApplicationInfo().loadLabel(context.getPackageManager()).toString() : store.name,
                store.options, store.metadata, store.extras, store.settings, store.items);
    }

    private Playlist(final String id, final String name, final String options, final String metadata,
                     final String extras, final String settings, final List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.options = options;
        this.metadata = metadata;
        this.extras = extras;
        this.settings = settings;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /** Reads and writes a playlist in the app's private files. */
    public static class PlaylistStore {

        public enum StoreMode { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** First int of the file, so that a file of another layout is refused, not misread. */
        private static final int FORMAT = 1;

        /** Volatile: the manager sets CANCELLED from the main thread while load runs on its worker. */
        public volatile StoreMode mode = StoreMode.PENDING;
        /** When the playlist was written (System.currentTimeMillis()), so readers can judge its age. */
        public long timestamp;

        private String id;
        private String name;
        private String options;
        private String metadata;
        private String extras;
        private String settings;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistStore() {
        }

        public PlaylistStore(final Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            options = playlist.options;
            metadata = playlist.metadata;
            extras = playlist.extras;
            settings = playlist.settings;
            items.addAll(playlist.items);
        }

        public boolean isCancelled() {
            return mode == StoreMode.CANCELLED;
        }

        /**
         * Reads the private file named filename: FileNotFoundException when there is none, an
         * IOException (mode FAILED) when it is broken. Returns early, unfinished, when cancelled.
         */
        public void load(final Context context, final String filename) throws IOException {
            if (mode == StoreMode.PENDING) {
                mode = StoreMode.RUNNING;
            }
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                if (in.readInt() != FORMAT) {
                    throw new IOException("Not a playlist file: " + filename);
                }
                timestamp = in.readLong();
                id = readString(in);
                name = readString(in);
                options = readString(in);
                metadata = readString(in);
                extras = readString(in);
                settings = readString(in);
                final int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        return;
                    }
                    items.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                if (!isCancelled()) {
                    mode = StoreMode.FINISHED;
                }
            } catch (IOException ex) {
                mode = StoreMode.FAILED;
                throw ex;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /** Writes the playlist and, first, the time of writing. */
        public void write(final DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            out.writeInt(FORMAT);
            out.writeLong(timestamp);
            writeString(out, id);
            writeString(out, name);
            writeString(out, options);
            writeString(out, metadata);
            writeString(out, extras);
            writeString(out, settings);
            out.writeInt(items.size());
            for (final AudioItem item : items) {
                writeString(out, item.file);
                writeString(out, item.title);
                writeString(out, item.description);
                writeString(out, item.trackType);
            }
        }

        // A flag before each string, because writeUTF takes no null and these fields may be null.
        private static void writeString(final DataOutputStream out, final String s) throws IOException {
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }

        private static String readString(final DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /** Builds a new playlist, keeping an old one's id, name and copied fields, from item arrays. */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        /** Volatile: the manager cancels from the main thread while expand runs on its worker. */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String options;
        public String metadata;
        public String extras;
        public String settings;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /** Adds one item for each entry of the four arrays, index by index; stops when cancelled. */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                                       final String[] trackTypes) {
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = ExpanderState.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            return new Playlist(id, name, options, metadata, extras, settings, items);
        }
    }
}
