/*
 * Lists the current playlist's track titles and, when one is tapped, shows that track's info in a
 * dialog. onCreate registers a local receiver for the playlist manager's answers and asks the
 * manager service to load the saved playlist. A "not loaded" answer triggers expandPlaylist; a
 * loaded or expanded answer copies the manager's current playlist into items and the adapter.
 * Choosing a track shows a progress dialog, then runs either a metadata fetch for a stream or a
 * tag read on a background thread for a file. showTrackInfo fills the trackInfo fields, which
 * updateTrackInfoFields copies into the dialog and notifyTrackInfoChanged mirrors in the banner.
 */
package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: a header image over the current playlist's track titles. Choosing a track
 * shows its info: a stream's now-playing metadata, or a local file's tags.
 */
public class Audio448564 extends Activity {

    /**
     * The same name goes into the load request and the expand request, so both refer to one file.
     */
    private static final String PLAYLIST_FILENAME = "playlist.dat";

    // The playlist manager's names, written out as it spells them (its two prefixes differ).
    private static final String ACTION_EXPAND = "com.exampleapps.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.Audio448564.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.exampleapps.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.Audio448564.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.exampleapps.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.Audio448564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.exampleapps.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.Audio448564.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME = "com.exampleapps.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.exampleapps.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.exampleapps.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampleapps.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampleapps.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampleapps.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // The dialog ids the track info callbacks show and remove.
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /** The URL a stream's metadata last came from, told by MetadataFetchTask. */
    String lastSource;
    /**
     * Set together by showTrackInfo and cleared together by resetTrackInfoState; each one feeds
     * the text view of the same name in the track info dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the track info dialog is dismissed; notifyTrackInfoChanged
     * shows or hides the banner from it.
     */
    boolean showingTrackInfo;

    /** The tracks as listed, so a click finds its item even if the manager's playlist changes. */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Kept row for row with items: showPlaylist fills both from one list in one order, so a row's
     * position is also its index in items.
     */
    private ArrayAdapter<String> titles;
    private TextView trackInfoBanner;
    /** The track info dialog's content, made with the dialog. */
    private View trackInfoView;

    /**
     * LocalBroadcastManager delivers on the main thread, so both branches may touch the views;
     * LOADED and EXPANDED both fall to the else branch.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio448564);
        trackInfoBanner = findViewById(R.id.track_info_banner);
        titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        final ListView playlist = findViewById(R.id.playlist);
        playlist.setAdapter(titles);
        // position indexes items rather than the adapter, which only holds titles.
        playlist.setOnItemClickListener((parent, view, position, id) -> chooseTrack(items.get(position)));

        final IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_PLAYLIST_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
        // The manager's broadcasts carry this category, and a filter without it would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the service is started, so an answer sent quickly
        // after the load request is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio448564_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the manager would keep calling into
        // a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** No saved playlist: a new empty one is filled from the app's own arrays, and saved. */
    private void expandPlaylist() {
        // Set before startService, which only queues the request, so the new playlist is current
        // by the time the service handles it.
        Audio448564_PlaylistManager.setCurrentPlaylist(new Playlist(new Playlist.PlaylistStore(), this));
        final Intent expand = new Intent(ACTION_EXPAND, null, this, Audio448564_PlaylistManager.class);
        expand.putExtra(EXTRA_FILES_RES_ID, R.array.audio_files);
        expand.putExtra(EXTRA_TITLES_RES_ID, R.array.audio_titles);
        expand.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.audio_descriptions);
        expand.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.audio_track_types);
        expand.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        expand.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expand);
    }

    private void showPlaylist() {
        // Both lists are cleared first, so a later LOADED or EXPANDED broadcast replaces the rows
        // instead of appending to them.
        items.clear();
        items.addAll(Audio448564_PlaylistManager.getCurrentPlaylist().items);
        titles.clear();
        for (final AudioItem item : items) {
            titles.add(item.title);
        }
    }

    private void chooseTrack(final AudioItem item) {
        // Removed by showTrackInfo once a stream's info is ready.
        showDialog(DIALOG_PROGRESS);
        if (item.isStream()) {
            // Filled again by this fetch's status reports.
            lastSource = null;
            // For a stream, item.file holds the URL the task fetches from.
            new MetadataFetchTask(new StreamInfoListener(this, item)).execute(item.file);
            return;
        }
        final TrackTagsListener listener = new FileTagsListener(this, item);
        // The retriever reads the file, which may be slow: not on the main thread.
        new Thread(() -> {
            // A missing file is answered on the main thread without trying to read its tags.
            if (!new File(item.file).exists()) {
                runOnUiThread(new UntaggedTrackInfo(this, item));
                return;
            }
            try {
                final SongTags tags = SongTags.read(item.file);
                // The tags are posted to the main thread because the listener works on the UI.
                runOnUiThread(() -> listener.onTagsLoaded(tags));
            } catch (IOException | RuntimeException unreadable) {
                runOnUiThread(new TrackInfoErrorToast(this));
            }
        }, "track tags").start();
    }

    /** A stream's info, on the main thread; null result: it could not be had. */
    void showTrackInfo(final AudioItem item, final TrackInfoResult result) {
        // A failed fetch only posts the error toast and leaves the fields unchanged.
        if (null == result) {
            runOnUiThread(new TrackInfoErrorToast(this));
            return;
        }
        removeDialog(DIALOG_PROGRESS);
        // The old values are cleared before the new ones are set, so nothing from the previous
        // track survives.
        resetTrackInfoState();
        trackInfoTitle = item.title;
        // A stream has no artist, album or year: it shows its station and where it plays from.
        trackInfoArtist = result.stationName;
        // Holds whatever MetadataFetchTask last reported; it stays null when the fetch reported no
        // source, because chooseTrack cleared it.
        trackInfoAlbum = lastSource;
        trackInfoYear = "";
        trackInfoShoutcast = result.nowPlaying;
        trackInfoDescription = item.description;
        updateTrackInfoFields();
        // Set after the fields are filled and before notifyTrackInfoChanged, so the banner names
        // this track.
        showingTrackInfo = true;
        notifyTrackInfoChanged();
        // showDialog builds the dialog through onCreateDialog only the first time and reuses it
        // afterwards, so for later tracks the updateTrackInfoFields call above is what refreshes
        // the open view.
        showDialog(DIALOG_TRACK_INFO);
    }

    void resetTrackInfoState() {
        showingTrackInfo = false;
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    /** Copies the fields into the track info dialog; before it exists, onCreateDialog does it. */
    void updateTrackInfoFields() {
        // trackInfoView is null until onCreateDialog first builds the track info dialog.
        if (trackInfoView != null) {
            setField(R.id.track_info_title, trackInfoTitle);
            setField(R.id.track_info_artist, trackInfoArtist);
            setField(R.id.track_info_album, trackInfoAlbum);
            setField(R.id.track_info_year, trackInfoYear);
            setField(R.id.track_info_shoutcast, trackInfoShoutcast);
            setField(R.id.track_info_description, trackInfoDescription);
        }
    }

    /**
     * Assumes trackInfoView is set; it is only called inside updateTrackInfoFields' null check.
     */
    private void setField(final int id, final String value) {
        ((TextView) trackInfoView.findViewById(id)).setText(value);
    }

    /** The banner under the header names the track whose info is open, and goes when none is. */
    void notifyTrackInfoChanged() {
        if (showingTrackInfo) {
            // The string resource takes the track title as its format argument.
            trackInfoBanner.setText(getString(R.string.showing_track_info, trackInfoTitle));
            trackInfoBanner.setVisibility(View.VISIBLE);
        } else {
            trackInfoBanner.setVisibility(View.GONE);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so updateTrackInfoFields can reach the views while the same
                // dialog is reused.
                trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
                updateTrackInfoFields();
                final AlertDialog info = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                // Dismissing hides the banner but keeps the field values until the next
                // showTrackInfo resets them.
                info.setOnDismissListener(dialog -> {
                    showingTrackInfo = false;
                    notifyTrackInfoChanged();
                });
                return info;
            case DIALOG_PROGRESS:
                // A new progress dialog is built each time, because showTrackInfo removes the old
                // one with removeDialog rather than dismissing it.
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                return progress;
            default:
                // Ids other than these two are left to Activity's own handling.
                return super.onCreateDialog(id);
        }
    }
}
