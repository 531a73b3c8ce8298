package com.dradevan.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602757651_dbf8c1ffde_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name shares the getActionPrefix() prefix, so changing the prefix
     * renames all of them at once.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.dradevan.music.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dradevan.music.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.dradevan.music.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dradevan.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dradevan.music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dradevan.music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dradevan.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dradevan.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dradevan.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS_PREFS_NAME =
            "com.dradevan.music.Audioplayer_1602757651_dbf8c1ffde.PlaylistManager";
    private static final String STATUS_PREFS_KEY_STATUS = "STATUS";

    /**
     * Written on the worker thread by onHandleIntent and read on the main thread by onDestroy, so
     * it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set on the main thread by onStartCommand and polled on the worker thread after blocking
     * work. It is never reset within one service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared across intents. ACTION_EXPAND and ACTION_SAVE read it, and the loaded and expanded
     * broadcasts replace it before they are sent.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an intent that starts the PlaylistManager service to load a playlist from file.
     *
     * @param context A context.
     * @param playlistFileName The name of the file from which to load
     * the playlist.
     * @return An intent with which to start the PlaylistManager service in order to load the
     *     playlist.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1602757651_dbf8c1ffde_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A maximum age of 0 turns off the staleness check in loadPlaylist. A load intent without
        // this extra falls back to 86400000 ms (24 h).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Instantiates an Audioplayer_1602757651_dbf8c1ffde_PlaylistManager object.
     */
    public Audioplayer_1602757651_dbf8c1ffde_PlaylistManager() {
        super("Audioplayer_1602757651_dbf8c1ffde_PlaylistManager");
    }

    /**
     * Returns the prefix to be used before all action-related "constants" in this class.
     *
     * @return The prefix to be used before all action-related "constants" in this class.
     */
    public static String getActionPrefix() {
        return "com.dradevan.music.Audioplayer_1602757651_dbf8c1ffde" + ".PlaylistManager" + ".";
    }

    /**
     * Loads a playlist from file. A playlist older than the given maximum age is treated as
     * stale and not loaded; a maximum age of zero or less disables the age check.
     *
     * @param playlistFileName The name of the file from which to load
     * the playlist.
     * @param maxAgeMillis The maximum allowed age of the playlist loaded from file.
     * @return The playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(
            String playlistFileName,
            long maxAgeMillis) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the file is opened, so a slow open cannot push a file
                // just inside the limit over it.
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.open(this, playlistFileName);
                // Returns null; an invalid file sets ERROR_LOADING, a cancelled load keeps its
                // status for the caller, which checks the file again.
                if (playlistFile.isCancelled() || playlistFile.isInvalid()) {
                    if (playlistFile.isInvalid()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // A negative age means the file's timestamp lies in the future. With the check on,
                // this counts as stale too. Example: maxAge 86400000 and a file modified 25 h ago
                // gives an age of 90000000, so the status becomes STALE.
                long playlistAge = currentTimeMillis - playlistFile.lastModified;
                if ((maxAgeMillis > 0) &&
                        ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistFile.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the broadcast. currentPlaylist is only replaced
                // later, in broadcastPlaylistLoaded.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the current playlist status, read from preferences.
     *
     * @param contextWrapper The context wrapper relative to which to read the status.
     * @return The current playlist status, read from preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREFS_KEY_STATUS)) {
                // The stored string must be the name of a PlaylistStatus constant, because valueOf
                // throws IllegalArgumentException otherwise.
                playlistStatus = PlaylistStatus.valueOf(prefs.getString(
                        STATUS_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return playlistStatus;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether the playlist is currently being expanded.
     *
     * @param contextWrapper The context wrapper relative to which to read the status.
     * @return Whether the playlist is currently being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the playlist is currently being loaded or expanded.
     *
     * @param contextWrapper The context wrapper relative to which to read the status.
     * @return Whether the playlist is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns whether the playlist is currently being saved or expanded.
     *
     * @param contextWrapper The context wrapper relative to which to read the status.
     * @return Whether the playlist is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish. Only reads and non-save writes are flagged as
        // cancelled when the service goes away.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isReading() || playlistFile.isWriting()) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
            }
        }

        if (playlistBuilder != null) {
            if (playlistBuilder.isAddingTracks() || playlistBuilder.isBuilding()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty name ends the request as ERROR_LOADING before any file is
                // touched.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);

                // Cancellation arrives on the main thread during the blocking load. It is checked
                // afterwards and takes precedence over any result.
                if (cancelled ||
                        ((playlistFile != null) && playlistFile.isCancelled()) ||
                        ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                if (playlist != null) {
                    broadcastPlaylistLoaded(playlistFileName, playlist);
                } else {
                    broadcastPlaylistNotLoaded(playlistFileName);
                } //if (playlist != null)

                return;
            } //if (ACTION_LOAD.equals(action))

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Takes a snapshot of the shared playlist so that later reassignments do not
                // affect this expansion.
                Playlist inputPlaylist = currentPlaylist;

                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // All four resource IDs are passed to getStringArray. The default of 0 names no
                // resource, which makes getStringArray throw Resources.NotFoundException.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty name switches saving off. A null name with the flag set still
                // reaches savePlaylist, which reports ERROR_SAVING.
                boolean saveAfterExpanding = ((!"".equals(playlistFileName)) &&
                        (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else if (inputPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistBuilder =
                                new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);
                        if (playlistBuilder != null) {
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);
                            Playlist.PlaylistBuilder builder = playlistBuilder;
                            builder.author = inputPlaylist.author;
                            builder.artwork = inputPlaylist.artwork;
                            builder.description = inputPlaylist.description;
                            builder.year = inputPlaylist.year;
                            playlist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        } //if (playlistBuilder != null)
                    } //if (resources != null)
                } //if (inputPlaylist != null)

                // A cancel issued during addTracks or build wins over whatever build returned.
                if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. Receivers get it through
                    // currentPlaylist, which broadcastPlaylistExpanded sets.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, playlistFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                } //if (playlist != null)

                return;

            } //if (ACTION_EXPAND.equals(action))

            if (ACTION_SAVE.equals(action)) {
                // Setting SAVING before validation makes isSavingOrExpanding true from the moment
                // the request starts.
                setStatus(PlaylistStatus.SAVING);

                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, playlistFileName);
                return;

            } //if (ACTION_SAVE.equals(action))

            // Cancel intents are queued like any other, but their work was already done in
            // onStartCommand.
            if (ACTION_CANCEL.equals(action)) {
                //Do nothing. Cancel processing is handled by onStartCommand(...)
                return;
            }

        } //if (intent != null)
    } //protected void onHandleIntent(Intent intent)

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                //Cancel any outstanding playlist file loading:
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }

                //Cancel any outstanding playlist expansion:
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                stopSelf();
            }
        }

        // The super call queues every intent, including cancels, for onHandleIntent. Skipping it
        // would drop all work.
        return super.onStartCommand(intent, flags, startId);
    } //public int onStartCommand(Intent intent, int flags, int startId)

    /**
     * Sets the status of the playlist and persists it to shared preferences.
     *
     * @param status The status of the playlist.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Each status change is written synchronously with commit, so readStatus in other
        // components sees it as soon as this returns.
        persistStatus(STATUS_PREFS_KEY_STATUS, status);
    }

    /**
     * Saves a named playlist to file.
     *
     * @param playlist The playlist to write to file.
     * @param playlistFileName The name of the file to which to write the playlist.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if ((playlist == null) || (playlistFileName == null) || ("".equals(playlistFileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.write(this, playlistFileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    } //private void savePlaylist(Playlist playlist, String playlistFileName)

    /**
     * Broadcasts that a playlist was loaded from file.
     *
     * @param filename The playlist file name.
     * @param playlist The playlist that was loaded.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending because the broadcast carries only the playlist
        // ID. Receivers fetch the object through getCurrentPlaylist.
        Audioplayer_1602757651_dbf8c1ffde_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a playlist was not loaded from file.
     *
     * @param filename The playlist file name.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    } //private void broadcastPlaylistNotLoaded(String filename)

    /**
     * Broadcasts that a playlist expansion took place.
     *
     * @param playlist The objectified playlist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1602757651_dbf8c1ffde_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts that a playlist was saved to file.
     *
     * @param filename The playlist file name.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error together with the current status.
     *
     * @param filename The playlist file name, or null.
     * @param playlistId The ID of the affected playlist, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever the status is at this moment, so callers set the error status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Persists the status of this playlist to shared preferences.
     *
     * @param key The preference key under which to store the status.
     * @param status The status of this playlist.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

} //public class Audioplayer_1602757651_dbf8c1ffde_PlaylistManager extends IntentService
