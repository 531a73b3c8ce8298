/*
 * Plays one track at a time as a started foreground service. PLAY releases any current player,
 * posts an ongoing notification with the track title and the name of the playlist last set through
 * the static hooks, and prepares a new player asynchronously. Playback starts once the player is
 * prepared, and completion, a data source error or STOP end the service. Binding is not supported.
 */
package com.dradevan.music;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/*
 * The app's playback service. PLAY plays a track's Uri (its title in TITLE) with an ongoing
 * notification naming the track and the playlist the player shows; STOP ends it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

    public static final String ACTION_PLAY = "com.dradevan.music.AudioService.action.PLAY";
    public static final String ACTION_STOP = "com.dradevan.music.AudioService.action.STOP";
    public static final String EXTRA_TITLE = "com.dradevan.music.extra.TITLE";

    /** The playlist the player now shows. */
    private static volatile Playlist playlist;

    MediaPlayer mediaPlayer;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_playback", getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // PLAY without a data Uri and any other action do nothing.
        if (intent != null && ACTION_PLAY.equals(intent.getAction()) && intent.getData() != null) {
            play(intent.getData(), intent.getStringExtra(EXTRA_TITLE));
        } else if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stop();
        }
        // The system will not restart this service after killing it.
        return START_NOT_STICKY;
    }

    private void play(Uri uri, String title) {
        // Releasing first means a new PLAY replaces the current track instead of playing over it.
        release();
        // Read once, so a concurrent hook call cannot change the playlist between the null check
        // and its use.
        Playlist shown = playlist;
        startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, "audio_playback")
                .setContentTitle(title != null ? title : uri.getLastPathSegment())
                .setContentText(shown != null ? shown.name : "")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build());
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        try {
            mediaPlayer.setDataSource(this, uri);
            // Prepares off the calling thread; onPrepared starts playback when it is ready.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A source that can't be set ends the service instead of leaving an empty foreground
            // notification.
            stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        stop();
    }

    private void stop() {
        // The player is freed before the notification goes and the service stops itself.
        release();
        stopForeground(true);
        stopSelf();
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulling the field makes a second release, e.g. stop followed by onDestroy, a no-op.
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; the service is only used through startService.
        return null;
    }

}
