/*
 * Runs playlist load, expand and save requests in the background, one queued intent at a time on
 * the IntentService worker thread, and reports each outcome through local broadcasts. Each step
 * records a PlaylistStatus in a field and in private shared preferences, so the static
 * isLoadingOrExpanding-style helpers can query progress from outside the service. A load reads a
 * file through Playlist.PlaylistFile and keeps the result in a static field that outlives the
 * service instance. An expand builds a new playlist from that stored one plus four string-array
 * resources, replaces it and can save it. A cancel intent is caught in onStartCommand on the main
 * thread, where it sets flags that the worker checks after its work.
 */
package com.dradevan.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in background.
 */
public class Audioplayer_1602757443_2528d66843_PlaylistManager extends IntentService {
  /**
   * Actions dispatched in onHandleIntent; ACTION_CANCEL is instead acted on in onStartCommand
   * before it is queued.
   */
  private static final String ACTION_LOAD = "com.dradevan.music.Audioplayer_1602757443_2528d66843.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.dradevan.music.Audioplayer_1602757443_2528d66843.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.dradevan.music.Audioplayer_1602757443_2528d66843.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.dradevan.music.Audioplayer_1602757443_2528d66843.PlaylistManager.action.CANCEL";

  /**
   * When a load intent lacks the max-age extra, onHandleIntent falls back to ONE_DAY_IN_MILLISECS.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradevan.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILENAME = "com.dradevan.music.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.dradevan.music.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.dradevan.music.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradevan.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradevan.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradevan.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
   */
  public static final String BROADCAST_PLAYLIST_LOADED = "com.dradevan.music.Audioplayer_1602757443_2528d66843.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradevan.music.Audioplayer_1602757443_2528d66843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradevan.music.Audioplayer_1602757443_2528d66843.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.dradevan.music.Audioplayer_1602757443_2528d66843.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.dradevan.music.Audioplayer_1602757443_2528d66843.PlaylistManager.broadcast.ERROR";

  /**
   * Carries status.name(), so receivers can turn it back into an enum with PlaylistStatus.valueOf.
   */
  private static final String EXTRA_STATUS = "com.dradevan.music.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.dradevan.music.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms.
   */
  private static final long ONE_DAY_IN_MILLISECS = 1000L * 60L * 60L * 24L;

  private static final String STATUS_KEY = "STATUS";

  /**
   * Static so a loaded playlist survives after the IntentService stops itself; it is written by
   * load and expand, and read by expand and save.
   */
  private static Playlist currentPlaylist = null;

  private LocalBroadcastManager broadcastManager;

  /**
   * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
   * on the main thread.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistBuilder playlistBuilder;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status;

  public Audioplayer_1602757443_2528d66843_PlaylistManager() {
    super("Audioplayer_1602757443_2528d66843_PlaylistManager");
    // Not written to preferences until the first setStatus call, so readStatus may still return an
    // older stored value.
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Creates an Intent to load a playlist in the background without any limit on the file's age.
   *
   * @param context
   * @param filename
   * @return intent
   */
  /* package */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602757443_2528d66843_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // loadPlaylist treats any value <= 0 as no age limit.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 means ignore expiry
    return intent;
  }

  /**
   * Loads a playlist from the given file, unless the file is older than maxAgeMilliSecs (0 means no limit).
   *
   * @param filename
   * @param maxAgeMilliSecs
   * @return  playlist
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
    Playlist playlist = null;

    // Stored in the field before opening, so a cancel arriving during the read can mark this same
    // object CANCELLED.
    playlistFile = new Playlist.PlaylistFile();

    if (playlistFile != null) {
      try {
        // Taken before open(), so the age is measured from when the request began.
        final long start = System.currentTimeMillis();

        playlistFile.open(this, filename);

        // A failed or missing file returns null with ERROR_LOADING or NOT_FOUND.
        if (!(playlistFile.isInvalid()) && !(playlistFile.isMissing())) {
          // Example: a file modified two hours before start gives age 7,200,000, which is within a
          // one-day limit, so it is read. A timestamp later than start gives a negative age, which
          // is refused unless there is no limit.
          final long age = start - playlistFile.lastModified;

          if ((maxAgeMilliSecs <= 0L) || ((age >= 0L) && (age <= maxAgeMilliSecs))) {
            playlist = playlistFile.read(this);

            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent checks for
            // cancellation or sends any broadcast.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            // the file is too old, so it is not used
            setStatus(PlaylistStatus.STALE);
          }
        } else {
          // isMissing is tested first, so a file that is both missing and invalid reports
          // NOT_FOUND.
          setStatus(playlistFile.isMissing() ? PlaylistStatus.NOT_FOUND : PlaylistStatus.ERROR_LOADING);
        }

      } catch (FileNotFoundException e) {
        // This catch must come before the IOException one, because FileNotFoundException is a
        // subclass and would otherwise be unreachable.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    // Null for every outcome except FRESH; the caller reads the status field to explain why.
    return playlist;
  }

  /**
   * Reads the stored status of the PlaylistManager.
   *
   * @param context
   * @return status
   */
  /* package */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    // The preferences name must match the one in storeStatus, or the status written there is never
    // seen here.
    final SharedPreferences prefs = context.getSharedPreferences("com.dradevan.music.Audioplayer_1602757443_2528d66843.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains(STATUS_KEY))) {
      // storeStatus writes value.name(), so the stored string maps back to the same constant.
      result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    return result;
  }

  /**
   * Stores a playlist in memory between calls into the service.
   *
   * @param playlist
   */
  /* package */
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Returns the playlist held in memory.
   *
   * @return playlist
   */
  /* package */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Saves a playlist to the specified file location.
   *
   * @param playlist
   * @param filename to write playlist to
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null or empty filename is rejected the same way as a null playlist.
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      // broadcastError reads the status field, so setStatus must run first to carry ERROR_SAVING.
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistFile(playlist);

      // this shouldn't happen so early return from function if it does
      if (playlistFile == null) {
        return;
      }

      try {
        // SAVED is set only when write returns without throwing.
        playlistFile.write(this, filename);

        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Returns true if the current status is EXPANDING
   * @param context
   * @return isExpanding
   */
  /* package */
  static boolean isExpanding(final ContextWrapper context) {
    // Reads the persisted status rather than the field, so it works without a running service
    // instance and reflects the last stored step.
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns true if the current status is LOADING or EXPANDING
   *
   * @param context
   * @return isLoadingOrExpanding
   */
  /* package */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Returns true if the current status is SAVING or EXPANDING
   *
   * @param context
   * @return isSavingOrExpanding
   */
  /* package */
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Returns the prefix shared by this service's action and broadcast names.
   *
   * @return prefix
   */
  public static String getPrefix() {
    // Matches the ACTION_* and BROADCAST_* names but not the EXTRA_* keys, which use a shorter
    // prefix.
    return "com.dradevan.music.Audioplayer_1602757443_2528d66843.PlaylistManager.";
  }

  /**
   * @see android.app.Service#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();
    // Needed before any broadcast; onCreate runs before the first intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * @see android.app.IntentService#onDestroy()
   */
  @Override
  public void onDestroy() {
    // While status is SAVING, an ongoing file operation is not marked cancelled, so the write
    // keeps going; other reads or writes are flagged CANCELLED.
    if (status != PlaylistStatus.SAVING) {
      if ((playlistFile != null) && (playlistFile.isReading() || playlistFile.isWriting())) {
        playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
    }

    // The builder is cancelled only while it is still adding tracks or building.
    if ((playlistBuilder != null) && (playlistBuilder.isAddingTracks() || playlistBuilder.isBuilding())) {
      playlistBuilder.cancel();
    }

    super.onDestroy();
  }

  /**
   * Updates the PlaylistManager's status and saves it to app preferences.
   *
   * @param status
   */
  private void setStatus(final PlaylistStatus status) {
    // The field is set before it is persisted, because the broadcast methods read the field.
    this.status = status;
    storeStatus(STATUS_KEY, status);
  }

  /**
   * Saves a particular status item to app preferences.
   *
   * @param item
   * @param value
   */
  private void storeStatus(final String item, final PlaylistStatus value) {
    final SharedPreferences prefs = getSharedPreferences("com.dradevan.music.Audioplayer_1602757443_2528d66843.PlaylistManager", Context.MODE_PRIVATE);

    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(item, value.name());
        // commit() writes synchronously, so readStatus sees the new value as soon as setStatus
        // returns.
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts a PLAYLIST_SAVED message.
   *
   * @param filename
   */
  private void broadcastSaved(final String filename) {
    final Intent intent = new Intent();

    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    // Receivers' filters must list CATEGORY_DEFAULT to match, since every category on the intent
    // must appear in the filter.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts an ERROR message.
   *
   * @param filename
   * @param playlistId
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();

    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Uses the status field, not a parameter, so callers set the status before calling this.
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
   * @see android.app.IntentService#onHandleIntent(android.content.Intent)
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Stored before the filename is validated, so isLoadingOrExpanding reports true for the
        // whole request.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // createLoadIntent always supplies 0, so the one-day default applies only to intents built
        // elsewhere.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAge);

          // Cancellation is checked only after loading ends; a playlist that was read is then
          // discarded and not stored, although AudioService was already told about it.
          if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              final Intent msg = new Intent();

              msg.setAction(BROADCAST_PLAYLIST_LOADED);
              msg.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast, so a receiver calling getCurrentPlaylist gets this
              // playlist.
              setCurrentPlaylist(playlist);
              msg.putExtra(EXTRA_FILENAME, filename);
              msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(msg);
            } else {
              final Intent msg = new Intent();

              msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              msg.addCategory(Intent.CATEGORY_DEFAULT);
              // The status here is STALE, NOT_FOUND or ERROR_LOADING.
              msg.putExtra(EXTRA_STATUS, status.name());
              msg.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(msg);
            }
          }
        }

      } else if (ACTION_EXPAND.equals(action)) {
        // Expansion works on the playlist left by an earlier load or expand.
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist source = getCurrentPlaylist();
        if (source == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          final String playlistId = source.id;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
          final boolean save = (!("".equals(filename))) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          Playlist result = null;

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
          } else if (source != null) {
            final Resources resources = this.getResources();
            if (resources != null) {
              // Kept in the field so onStartCommand or onDestroy can cancel the build while it
              // runs.
              playlistBuilder = new Playlist.PlaylistBuilder(source.id, source.name);

              if (playlistBuilder != null) {
                // expand playlist
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                final Playlist.PlaylistBuilder builder = playlistBuilder;
                builder.author = source.author;
                builder.description = source.description;
                builder.artwork = source.artwork;
                builder.uri = source.uri;

                // Name and id come from the constructor and the other metadata from the source;
                // the track list comes only from the four resource arrays.
                result = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A cancel seen by the builder takes priority over any result it produced.
          if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (result != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told first, then receivers get the broadcast, and only after that is
            // the playlist saved.
            AudioService.onPlaylistExpanded(result);

            if (result != null) {
              final Intent msg = new Intent();

              msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
              msg.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaces the playlist that was loaded, so a later ACTION_SAVE writes the expanded
              // one.
              setCurrentPlaylist(result);
              msg.putExtra(EXTRA_PLAYLIST_ID, result.id);
              broadcastManager.sendBroadcast(msg);
            }

            if (save) {
              // Moves the status on to SAVING and then SAVED or ERROR_SAVING, and sends its own
              // broadcast after PLAYLIST_EXPANDED.
              savePlaylist(result, filename);
            }

          } else if (!cancelled) {
            // A cancel seen before the build has been reported above.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }

      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is absent.
        setStatus(PlaylistStatus.SAVING);
        final Playlist source = getCurrentPlaylist();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(source, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // the cancel intent is handled in onStartCommand
      }
    }
  }

  /**
   * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // onStartCommand runs on the main thread, so a cancel takes effect at once instead of waiting
    // behind the intent the worker is running.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
      cancelled = true;

      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
      if (playlistBuilder != null) {
        playlistBuilder.cancel();
      }

      // Stopping the service leads to onDestroy, which cancels again any read, write or build
      // still in progress.
      stopSelf();
    }

    // The cancel intent is still passed on and queued, and when it reaches onHandleIntent it does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
