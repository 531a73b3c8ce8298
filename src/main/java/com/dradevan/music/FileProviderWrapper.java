package com.dradevan.music;

import android.support.v4.content.FileProvider;

/*
 * Merely a wrapper around the FileProvider.
 *
 */
public class FileProviderWrapper extends FileProvider {

}
