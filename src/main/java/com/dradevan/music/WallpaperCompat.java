package com.dradevan.music;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

/*
 * The ways of setting a wallpaper that the device offers.
 */
public final class WallpaperCompat {

    private WallpaperCompat() {
    }

    /**
     * Whether an app takes a photo through the "set as" (attach data) chooser.
     */
    public static boolean prefersChooser() {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*");
        return !packageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Whether the system's set-wallpaper screen resolves.
     */
    public static boolean hasFallback() {
        return new Intent(Intent.ACTION_SET_WALLPAPER).resolveActivity(packageManager()) != null;
    }

    /**
     * Opens the system's set-wallpaper screen.
     */
    public static void openFallback(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    private static PackageManager packageManager() {
        return AndromoApplication.getInstance().getPackageManager();
    }

}
