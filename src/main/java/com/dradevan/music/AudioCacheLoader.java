package com.dradevan.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Reads an audio cache map file of the app and registers the map under its file name.
 * Answers LOADED, FILE_NOT_FOUND or ERROR, with the file name and whether it was asked for a
 * merge and delete.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dradevan.music.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(getFileStreamPath(filename)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.dradevan.music.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.dradevan.music.extra.FILENAME", filename)
                        .putExtra("com.dradevan.music.extra.MERGE_AND_DELETE",
                                intent.getBooleanExtra("com.dradevan.music.extra.MERGE_AND_DELETE", false)));
    }

}
