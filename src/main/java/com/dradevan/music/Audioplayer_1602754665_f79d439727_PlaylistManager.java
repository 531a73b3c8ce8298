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

/**
 * Actions in the service include loading playlists from files, saving them to files,
 * and expanding partial playlist data to full (metadata-rich) playlists.
 * The service also maintains the global current playlist.
 * Other than set/get current playlist, all actions take place asynchronously. Transactions have
 * status, which is persisted and can be requested from the PlaylistManager.
 * Components should register for local LocalBroadcastManager broadcasts issued by the
 * PlaylistManager service to get completion status and/or return information for actions.
 */
public class Audioplayer_1602754665_f79d439727_PlaylistManager extends IntentService {
    
    /**
     * Set in onCreate, which IntentService runs before any onHandleIntent call, so every broadcast
     * helper can rely on it being non-null.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance and can be read through getCurrentPlaylist
     * without the service running.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel this while
     * onHandleIntent is using it on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistFile playlistLoader;
    private static final String PREFERENCES = "com.dradevan.music.Audioplayer_1602754665_f79d439727.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Volatile because it is written on the worker thread and read by onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    
    // called via UI components
    public static final String ACTION_LOAD = "com.dradevan.music.Audioplayer_1602754665_f79d439727.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.dradevan.music.Audioplayer_1602754665_f79d439727.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.dradevan.music.Audioplayer_1602754665_f79d439727.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.dradevan.music.Audioplayer_1602754665_f79d439727.PlaylistManager.action.CANCEL";

    // may be called via any component to listen for results
    public static final String ACTION_PLAYLIST_LOADED = "com.dradevan.music.Audioplayer_1602754665_f79d439727.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.dradevan.music.Audioplayer_1602754665_f79d439727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.dradevan.music.Audioplayer_1602754665_f79d439727.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.dradevan.music.Audioplayer_1602754665_f79d439727.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.dradevan.music.Audioplayer_1602754665_f79d439727.PlaylistManager.broadcast.ERROR";

    // params
    public static final String EXTRA_FILENAME = "com.dradevan.music.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.dradevan.music.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.dradevan.music.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradevan.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.dradevan.music.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dradevan.music.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradevan.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TYPES_RES_ID = "com.dradevan.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MS = "com.dradevan.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * 24 * 3,600,000 = 86,400,000 ms, one day; used when a LOAD intent has no EXTRA_MAX_AGE_MS.
     */
    private static final long DEFAULT_MAX_AGE_MS = 24 * DateUtils.HOUR_IN_MILLIS;
    
    public Audioplayer_1602754665_f79d439727_PlaylistManager () {
        super("Audioplayer_1602754665_f79d439727_PlaylistManager");
    }

    /**
     * Shared start of every ACTION_ string, both actions and broadcasts; the EXTRA_ keys use a
     * different prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "com.dradevan.music.Audioplayer_1602754665_f79d439727.PlaylistManager.";
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the service is shutting down while work is in progress, cancel it...
        // unless we're in the middle of saving.  In that case, continue until complete.
        if ((status != PlaylistStatus.SAVING)
                && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isAddingTracks() || playlistExpander.isBuilding())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle the action specified as part of the intent. Executes in a separate thread.
     * Results are reported via local-only broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String status_string;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // playlists older than this are treated as stale
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS);
                // A null filename still gets an error broadcast, only without the EXTRA_FILENAME
                // extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after the load returns, so a cancel that arrives mid-load wins over any
                // status or playlist loadPlaylist produced.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // status has already been set....
                    // not found, got an error, or too old
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason loadPlaylist recorded, such as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    status_string = status.name();
                    broadcast_intent.putExtra(EXTRA_STATUS, status_string);
                    broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast_intent);
                } else {
                    // FRESH!
                    if (playlist != null) {
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced only on a fresh load; the not-loaded and cancelled paths keep
                        // the previous playlist.
                        currentPlaylist = playlist;

                        broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                        // Receivers get only the id; the playlist itself is read through
                        // getCurrentPlaylist.
                        broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast_intent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // NOTE:  The current playlist is not expanded in place.  Instead, a
                // new playlist is built, then swapped in as the current one.
                final Playlist sourcePlaylist = currentPlaylist;
                // Copied into a local so a concurrent setCurrentPlaylist cannot change the source
                // while it is being built from.
                String playlistId = null;

                if (sourcePlaylist != null) {

                    // All four ids must name string-array resources. A missing extra reads as 0,
                    // and getStringArray then throws Resources.NotFoundException.
                    int files_resource_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_resource_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_resource_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int types_resource_id = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveExtra = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean save = ! "".equals(filename) && saveExtra;

                    playlistId = sourcePlaylist.id;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before building, so CANCEL and onDestroy can
                            // reach it mid-build.
                            playlistExpander = new Playlist.PlaylistBuilder(
                                    sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                String files[] = resources.getStringArray(files_resource_id);
                                String titles[] = resources.getStringArray(titles_resource_id);
                                String descs[] = resources.getStringArray(descriptions_resource_id);
                                String types[] = resources.getStringArray(types_resource_id);

                                // Only the tracks come from the resource arrays; all other
                                // metadata is carried over from the source playlist.
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.artwork = sourcePlaylist.artwork;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.year = sourcePlaylist.year;
                                playlist = playlistExpander.addTracks(files, titles, descs, types).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during build wins even if build()
                    // returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, and runs before the swap below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            currentPlaylist = playlist;
                            
                            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast_intent);
                        }
                        // Runs after the EXPANDED broadcast, so the persisted status ends as SAVED
                        // or ERROR_SAVING rather than EXPANDED.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        // A cancel seen before the build has been reported above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId); 
                    }
                } else {
                    // There was no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null); 
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before savePlaylist so that onDestroy, seeing SAVING, leaves the writer
                // running.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Run the CANCEL action as part of onStartCommand, rather than onHandleIntent.
     * This way, it can stop onHandleIntent even if it is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread so a running onHandleIntent sees the flags. The
            // intent still goes to super and is queued, where onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() without a start id stops the service even with intents still queued.
                // IntentService's onDestroy quits its looper, so those intents are never handled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Get intent for loading playlist from a file, with no age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602754665_f79d439727_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check, since loadPlaylist tests age only when maxAgeMs > 0. Leaving
        // the extra out would apply DEFAULT_MAX_AGE_MS instead.
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        // Stored in the field before loading so CANCEL or onDestroy can mark it cancelled during
        // the load.
        playlistLoader = new Playlist.PlaylistFile();

        Playlist playlist = null;

        if (playlistLoader != null) {
            long timestamp = 0;
            try {
                // load the bare-bones version of the playlist first....
                timestamp = System.currentTimeMillis();
                // The timestamp is taken before the load, so time spent reading the file does not
                // add to the playlist's age.
                playlistLoader.open(this, filename);
                
                if (playlistLoader.isCancelled() || playlistLoader.isInvalid()) {
                    // canceled below.... an invalid file is an error
                    if (playlistLoader.isInvalid()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // check timestamp....
                    // a stored timestamp newer than "now" also counts as stale
                    long timediff = timestamp - playlistLoader.lastModified;

                    // With now = 1,000,000,000 and stored = 913,600,000, diff = 86,400,000, which
                    // equals the default and is not stale; one ms older is. A maxAgeMs of 0 or
                    // less skips the check.
                    if (maxAgeMs > 0 && (timediff < 0 || timediff > maxAgeMs)) {
                        // too old!
                        setStatus(PlaylistStatus.STALE);
                        return playlist;    // null
                    }
                    // ...and then build the playlist from the loaded data.
                    playlist = playlistLoader.read(this);

                    setStatus(PlaylistStatus.FRESH);

                    // Called before onHandleIntent makes this the current playlist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // On the EXPAND path this moves the status from EXPANDED to SAVING, which onDestroy
        // checks.
        setStatus(PlaylistStatus.SAVING);

        // write it to the file
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        // broadcast the playlist-saved event via local broadcast so others can register for it
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so callers set the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus new_status) {
        status = new_status;
        // Every change is persisted so that readStatus in other components sees it.
        saveStatus(PREFS_STATUS, status);
    }

    /**
     * Save PlaylistManager status to the shared preferences.
     * @param key preference key
     * @param status status to store
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes before returning, so a readStatus right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Get the last recorded PlaylistManager status
     * @param context
     * @return PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been saved.
        PlaylistStatus saved_status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
                        Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                String last_status_string = prefs.getString(PREFS_STATUS,
                                                    PlaylistStatus.UNKNOWN.name());
                // Constant names are persisted, so renaming a PlaylistStatus constant makes
                // valueOf throw IllegalArgumentException for values already stored.
                saved_status = PlaylistStatus.valueOf(last_status_string);
            }
        }
        return saved_status;
    }

    /**
     * @return the current playlist from the playlist manager
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks the last saved status.
     * @param context
     * @return true if playlist is expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value rather than the field, so it may report a status left by an
        // earlier run of the service.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks the last saved status.
     * @param context
     * @return true if playlist is loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Checks the last saved status.
     * @param context
     * @return true if playlist is saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(Playlist current_playlist) {
        // An EXPAND already in progress keeps using the playlist it copied at its start.
        currentPlaylist = current_playlist;
    }
}
