package com.dradevan.music;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Allows Uri objects to access the assets directly by their path.
 */
public class FileAssetProvider extends ContentProvider {

    /**
     * Set in onCreate and used by every open and query below.
     */
    private AssetManager assetManager;

    /**
     * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // no deletes
        return 0;
    }

    /**
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        // always return image
        return "image/jpeg";
    }

    /**
     * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // no inserts
        return null;
    }

    /**
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // Cached once. Each call then resolves paths against the package's assets.
        assetManager = getContext().getAssets();
        return true;
    }

    /**
     * @see android.content.ContentProvider#openAssetFile(android.net.Uri, java.lang.String)
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // see if this is something we want to handle (just base on the path)
        String filename = uri.getPath().substring(1);
        if (filename != null) {
            try {
                // The Uri path minus its leading slash is the asset path, so a path of /img/a.jpg
                // opens asset img/a.jpg. The mode is not consulted. openFd only opens assets
                // stored uncompressed in the package.
                return assetManager.openFd(filename);
            } catch (IOException e) {
                // Callers of a provider expect FileNotFoundException, so the IOException is
                // converted and its cause dropped.
                throw new FileNotFoundException(buildErrorMessage(uri));
            }
        } else {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }

    /**
     * @see android.content.ContentProvider#openFile(android.net.Uri, java.lang.String)
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // not supported
        return null;
    }

    /**
     * @see android.content.ContentProvider#openTypedAssetFile(android.net.Uri, java.lang.String, android.os.Bundle)
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // see if this is something we want to handle (just base on the path)
        String filename = uri.getPath().substring(1);
        if (filename != null) {
            try {
                // This is the same lookup as openAssetFile. The MIME filter and options are not
                // consulted.
                return assetManager.openFd(filename);
            } catch (IOException e) {
                throw new FileNotFoundException(buildErrorMessage(uri));
            }
        } else {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }

    /**
     * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // get the asset and length
        final String filename = uri.getPath().substring(1);
        // Length stays 0 when the asset is missing or cannot be opened as a descriptor.
        long length = 0;
        if (filename != null) {
            try {
                AssetFileDescriptor afd = assetManager.openFd(filename);
                if (afd != null) {
                    length = afd.getLength();
                    try {
                        // Only the length is needed, so the descriptor is closed right away.
                        afd.close();
                    } catch (IOException ignored) {
                    }
                }
            } catch (IOException e) {
                // ignored, asset doesn't exist
            }
        }

        // build mock cursor
        String[] returnProjection;
        // With no known length the _size column is left out entirely rather than reported as 0.
        // The requested projection is ignored.
        if (length == 0) {
            returnProjection = new String[]{"_display_name", "mime_type", "_data"};
        } else {
            returnProjection = new String[]{"_display_name", "_size", "mime_type", "_data"};
        }
        MatrixCursor cursor = new MatrixCursor(returnProjection);
        Object[] dataArray;
        if (length == 0) {
            // Values must follow the column order chosen above. Both _display_name and _data hold
            // the last path segment.
            dataArray = new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()};
        } else {
            dataArray = new Object[]{uri.getLastPathSegment(), length, "image/jpeg", uri.getLastPathSegment()};
        }
        cursor.addRow(dataArray);

        return cursor;
    }

    /**
     * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // no updates
        return 0;
    }

    private static String buildErrorMessage(Uri uri) {
        // The Uri is passed as the format argument of the string resource.
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

}
