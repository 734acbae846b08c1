/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent routes each action Intent to
 * loadPlaylist, expandPlaylist or savePlaylist, which do their work through Playlist.PlaylistStore
 * and Playlist.PlaylistExpander. setStatus records every phase both in a volatile field and in
 * shared preferences, so the static query helpers can read it from any context. The last loaded or
 * expanded playlist is kept in a static field that expand and save read, so those actions need a
 * prior load or setCurrentPlaylist. Cancel Intents are handled in onStartCommand, which sets flags
 * that the worker checks between steps.
 */
package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio448564_PlaylistManager extends IntentService {

    /**
     * Namespace for the action and broadcast names below; getPrefix returns it so other classes
     * can build the same strings.
     */
    private static final String PREFIX = "com.exampleapps.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.Audio448564.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.exampleapps.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.PlaylistManager.extra.";
    /**
     * Preferences file holding the single STATUS key, written by setStatus and read by readStatus.
     */
    private static final String PREFERENCES_NAME = "com.exampleapps.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.Audio448564.PlaylistManager";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String STATUS_PREFERENCE = "STATUS";

    /**
     * Last status this instance set; volatile because onDestroy reads it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A new store or expander is created for each operation and kept here so onStartCommand and
     * onDestroy can mark the one in progress as cancelled.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel Intent and never cleared in this class; it is checked after a load and
     * before an expand starts.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance; load and expand replace it, while expand and
     * save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate; every broadcast in this class depends on onCreate having run.
     */
    private LocalBroadcastManager broadcaster;

    public Audio448564_PlaylistManager() {
        super("Audio448564_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which loadPlaylist treats as no limit; a load Intent without this extra
     * would instead get the one-day default in onHandleIntent.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio448564_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads the playlist specified by the filename.
     * @param filename private file storage to read from
     * @param maxAgeMillis maximum age allowable of saved data.  Zero or less specifies no limit.
     * @return the newly loaded Playlist or null
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        // Stays null on every failure, and the status tells which failure occurred: NOT_FOUND,
        // ERROR_LOADING or STALE. When the store reports cancelled or FAILED, no status is set
        // here, so the LOADING status from onHandleIntent remains.
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The clock is read before the load, so the time spent reading the file is not
                // counted in the age.
                final long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !(playlistStore.mode == Playlist.PlaylistStore.StoreMode.FAILED)) {
                    final long age = currentTime - playlistStore.timestamp;
                    // Example: a limit of 86400000 (one day) and a timestamp 90000000 ms before
                    // now give an age above the limit, so the result is STALE. A timestamp in the
                    // future gives a negative age, which is also STALE unless there is no limit.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = new Playlist(playlistStore,this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent makes its
                        // cancellation check and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFERENCE)) {
            return PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Installs the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio448564_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast, without writing anything.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistStore(playlist);
        if (playlistStore != null) {
            try {
                // Keeping mode current lets onDestroy and a cancel see that a write is in
                // progress. On an IOException, mode is set to FAILED and the exception is rethrown
                // to the outer catch.
                playlistStore.mode = Playlist.PlaylistStore.StoreMode.RUNNING;
                DataOutputStream out = null;
                try {
                    // MODE_PRIVATE replaces any existing file of that name in the app's private
                    // storage.
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    playlistStore.write(out);
                    playlistStore.mode = Playlist.PlaylistStore.StoreMode.FINISHED;
                } catch (IOException ex) {
                    playlistStore.mode = Playlist.PlaylistStore.StoreMode.FAILED;
                    throw ex;
                } finally {
                    // close runs even when flush throws. An IOException from either call also
                    // reaches the outer catch, so ERROR_SAVING can follow a mode of FINISHED.
                    if (out != null) {
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }
                // notify listeners that a playlist was saved
                setStatus(PlaylistStatus.SAVED);
                final Intent saved = new Intent();
                saved.setAction(BROADCAST_PLAYLIST_SAVED);
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(saved);
                return;
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus call after this returns sees the new value, and
     * the value survives the service being stopped.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString(STATUS_PREFERENCE, status.name());
                editPrefs.commit();
            }
        }
    }

    /**
     * The STATUS extra reads the status field, so every caller sets the failing status before
     * calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // notify listeners that a playlist operation encountered an error
        final Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reads the persisted status rather than the instance field,
     * so it works while the service is not running. It also reports any phase that a previous run
     * left unfinished.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, its store is left to finish. Otherwise a pending or running
        // store is marked cancelled. A pending or running expander is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if ((playlistStore.mode == Playlist.PlaylistStore.StoreMode.PENDING) || playlistStore.mode == Playlist.PlaylistStore.StoreMode.RUNNING) {
                    playlistStore.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
                    playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The IntentService worker thread handles queued Intents one after another, so each
        // operation finishes before the next one starts.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to one day; buildLoadIntent always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel that arrives during the load reports CANCELLED_LOADING even if the load
                // succeeded. The playlist is then neither stored nor broadcast, although
                // loadPlaylist may already have passed it to AudioService.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // notify listeners that a playlist was loaded
                    final Intent loaded = new Intent();
                    loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // store reference to the loaded playlist
                    currentPlaylist = playlist;
                    loaded.putExtra(EXTRA_FILENAME, filename);
                    loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loaded);
                } else {
                    // notify listeners that a playlist was not loaded
                    final Intent notLoaded = new Intent();
                    notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason loadPlaylist recorded, such as STALE or NOT_FOUND, or
                    // LOADING when the store failed without an exception.
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = currentPlaylist;
                // With no current playlist, the result is ERROR_EXPANDING with neither a filename
                // nor an id in the error broadcast.
                if (oldPlaylist != null) {
                    // keep the id of the playlist being expanded
                    final String playlistId = oldPlaylist.id;
                    // expandPlaylist reads these four string-array resources; an id absent from
                    // the Intent comes back as 0.
                    final int audioFileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, because "".equals(null) is false. If
                    // the flag is set, savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist newPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        newPlaylist = expandPlaylist(oldPlaylist, audioFileResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // Catches a cancel that reached the expander during expand; the id of the old
                    // playlist is reported.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Playback gets the expanded playlist, the one saved below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // notify listeners that the playlist was expanded
                        final Intent expanded = new Intent();
                        expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // store reference to the new expanded playlist
                        currentPlaylist = newPlaylist;
                        expanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(expanded);
                        // The save runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded even when no playlist is current; savePlaylist then replaces
                // it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread, so a cancel takes effect while the worker is busy. super
            // still queues the Intent, and onHandleIntent ignores it. stopSelf leads to onDestroy,
            // which repeats the cancellation checks.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.mode = Playlist.PlaylistStore.StoreMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a new playlist that keeps the old id and name and shares the old playlist's options,
     * metadata, extras and settings objects, expanded with the four string arrays read from
     * resources.
     */
    private Playlist expandPlaylist(final Playlist playlist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
        Playlist newPlaylist = null;
        final Resources resources = getResources();
        if (resources != null) {
            // The expander is stored in the field before expand runs, so onStartCommand or
            // onDestroy can cancel it mid-expansion.
            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (playlistExpander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                playlistExpander.options = playlist.options;
                playlistExpander.metadata = playlist.metadata;
                playlistExpander.extras = playlist.extras;
                playlistExpander.settings = playlist.settings;
                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
        }
        return newPlaylist;
    }

}
