/*
 * Runs one album's track list screen, with subclasses supplying the playlist storage and the track
 * and tag callbacks. onCreate builds the list, registers a local receiver for the playlist
 * manager's three broadcasts, then asks that manager to load this screen's playlist file. When no
 * saved playlist exists, the screen asks the manager to build one from the album arrays. A loaded
 * or built playlist is copied into both the tracks list and the adapter. A tap hands the track to
 * TrackLoader, whose result the subclass listener sends to play and so to AudioService. A long
 * press reads the file's tags on a worker thread, and pendingInfo decides whether a late answer
 * still counts.
 */
package com.dradevan.music;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
 * An audio player screen: one album's playlist, loaded through its playlist manager or built
 * from the album's arrays. A tap plays a track; a long press shows its tags (dialog 2, with
 * dialog 3 while they are read).
 */
public abstract class AudioPlayerActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Prefix of the extra names read by the playlist manager's EXPAND action.
     */
    private static final String EXTRA = "com.dradevan.music.PlaylistManager.extra.";

    private final int layoutResId;
    private final String managerPrefix;
    private final String playlistId;
    private final int nameResId;
    private final int[] albumArrays;
    /**
     * Row i of the adapter shows tracks.get(i).title, and the click handlers index this list with
     * the list position, so the two must always be refilled together.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private ArrayAdapter<String> adapter;
    private TrackLoader trackLoader;
    private BroadcastReceiver playlistReceiver;
    /**
     * The only tag read whose answer is still wanted; null means none, and each task compares
     * itself to this field before reporting.
     */
    private AsyncTask<File, Void, TrackInfo> pendingInfo;
    /**
     * Read by onCreateDialog(2); a managed dialog is built once and reused, so a new text only
     * shows after removeDialog(2).
     */
    private CharSequence infoText = "";

    /**
     * @param managerClass the album's playlist manager
     * @param albumArrays its files, titles, descriptions and types
     */
    protected AudioPlayerActivity(int layoutResId, Class<?> managerClass, String playlistId, int nameResId,
                                  int... albumArrays) {
        this.layoutResId = layoutResId;
        // The broadcast prefix is derived from the manager's class name, e.g.
        // Album_PlaylistManager gives "com.dradevan.music.Album.PlaylistManager.".
        this.managerPrefix = "com.dradevan.music."
                + managerClass.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
        this.playlistId = playlistId;
        this.nameResId = nameResId;
        this.albumArrays = albumArrays;
    }

    /**
     * The intent that starts the album's playlist manager for a file; onPlaylistBroadcast reuses
     * it as the base of the EXPAND request.
     */
    protected abstract Intent createLoadIntent(String filename);

    protected abstract Playlist getCurrentPlaylist();

    protected abstract void setCurrentPlaylist(Playlist playlist);

    /** The message the last failed track kept. */
    protected abstract String lastError();

    protected abstract TrackLoader.LoadListener newLoadListener(AudioItem item);

    protected abstract InfoCallback newInfoCallback(AudioItem item);

    /** Shows blank tags of a track that isn't on the device. */
    protected abstract Runnable newBlankInfo(AudioItem item);

    /** Reports tags that could not be read. */
    protected abstract Runnable newInfoFailure();

    /**
     * Each subclass gets its own file, e.g. a subclass named Rock loads and saves "Rock.playlist".
     */
    private String playlistFilename() {
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);
        // The layout must provide the toolbar, tracks and status views used here and in
        // onItemClick.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(nameResId);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.tracks);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        trackLoader = new TrackLoader(this);

        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, so "...PlaylistManager.broadcast.PLAYLIST_LOADED" arrives as
                // "broadcast.PLAYLIST_LOADED".
                onPlaylistBroadcast(intent.getAction().substring(managerPrefix.length()));
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        // An intent carrying categories only matches a filter that lists every one of them, so
        // this lets the manager's CATEGORY_DEFAULT broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Started after the receiver is registered, so the manager's answer cannot arrive before
        // anyone listens for it.
        startService(createLoadIntent(playlistFilename()));
    }

    private void onPlaylistBroadcast(String broadcast) {
        if (broadcast.equals("broadcast.PLAYLIST_NOT_LOADED")) {
            // no saved playlist: build the album's from its arrays, and save it
            setCurrentPlaylist(new Playlist(playlistId, getString(nameResId)));
            // albumArrays must hold at least four ids, in the order files, titles, descriptions,
            // types.
            Intent expand = createLoadIntent(playlistFilename()).setAction(managerPrefix + "action.EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", albumArrays[0])
                    .putExtra(EXTRA + "TITLES_RES_ID", albumArrays[1])
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", albumArrays[2])
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", albumArrays[3])
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            // SAVE_AFTER_EXPANDING asks the manager to write the built playlist, so later launches
            // get PLAYLIST_LOADED instead.
            startService(expand);
        } else if (getCurrentPlaylist() != null) {
            tracks.clear();
            tracks.addAll(getCurrentPlaylist().tracks);
            adapter.clear();
            for (AudioItem track : tracks) {
                adapter.add(track.title);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Works because tracks and the adapter hold the same rows in the same order.
        final AudioItem item = tracks.get(position);
        final TrackLoader.LoadListener listener = newLoadListener(item);
        // The wrapper lets the screen update its status line around the subclass listener, which
        // does the actual playing or error keeping.
        trackLoader.load(item, PodcastPreferences.getDefaultPlayMode(this), new TrackLoader.LoadListener() {
            @Override
            public void onTrackData(TrackData trackData) {
                ((TextView) findViewById(R.id.status)).setText("");
                listener.onTrackData(trackData);
            }

            @Override
            public void onFailure(String msg, int event) {
                // The subclass listener runs first so that lastError already holds this failure's
                // message when the status line reads it.
                listener.onFailure(msg, event);
                ((TextView) findViewById(R.id.status)).setText(lastError());
            }
        });
    }

    /**
     * Plays the track's data through the AudioService.
     */
    void play(AudioItem item, TrackData trackData) {
        // An explicit intent whose data is the track's Uri; AudioService ignores PLAY without
        // data.
        startService(new Intent(AudioService.ACTION_PLAY, trackData.uri, this, AudioService.class)
                .putExtra(AudioService.EXTRA_TITLE, item.title));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final AudioItem item = tracks.get(position);
        // A null file means the track is not on the device, so there are no tags to read.
        File file = trackLoader.localFile(item);
        // Dialog 3 is shown before either branch, and every answer path removes it again.
        showDialog(3);
        if (file == null) {
            // Clearing the token makes any earlier read still running drop its answer.
            pendingInfo = null;
            // Posted so the blank info runs on the UI thread after this long click returns.
            view.post(newBlankInfo(item));
            return true;
        }
        final InfoCallback callback = newInfoCallback(item);
        final Runnable failure = newInfoFailure();
        // The new task becomes the pending one, so an older task's answer fails the identity check
        // in onPostExecute.
        pendingInfo = new AsyncTask<File, Void, TrackInfo>() {
            @Override
            protected TrackInfo doInBackground(File... files) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(files[0].getPath());
                    return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                } catch (RuntimeException e) {
                    // Any runtime failure, such as an unreadable file, gives null, which takes the
                    // failure path below.
                    return null;
                } finally {
                    try {
                        // A failing release is swallowed so it cannot replace the result already
                        // returned.
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            protected void onPostExecute(TrackInfo info) {
                // Fails after endInfoRequest (cancel, destroy or a finished answer) or after a
                // newer long press, so stale tags never open a dialog.
                if (pendingInfo == this) {
                    if (info != null) {
                        callback.onInfoLoaded(info);
                    } else {
                        // The request is cleared before failure runs, so nothing else later counts
                        // as its answer.
                        endInfoRequest();
                        failure.run();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
        // Consuming the long press keeps the same touch from also firing onItemClick.
        return true;
    }

    /**
     * Ends the pending info request: a late answer is dropped.
     */
    void endInfoRequest() {
        pendingInfo = null;
    }

    /**
     * Composes dialog 2's text from the track's fields.
     */
    void setInfoText(String title, String artist, String album, String genre, String comment, String location) {
        // The format arguments are passed in the order title, artist, album, genre, comment,
        // location.
        infoText = getString(R.string.track_info_text, title, artist, album, genre, comment, location);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog abandons the read, so its answer is later
                    // ignored.
                    endInfoRequest();
                }
            });
            return progress;
        }
        if (id == 2) {
            // The message is fixed when the dialog is built, which is why callers remove dialog 2
            // before showing new text.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_player_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so no playlist broadcast reaches a screen being torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        trackLoader.close();
        // A tag read still running then finds no pending request and reports nothing to the
        // destroyed screen.
        endInfoRequest();
        super.onDestroy();
    }

}
