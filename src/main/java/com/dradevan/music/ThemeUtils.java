package com.dradevan.music;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/*
 * Theme look-ups.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The theme resource of the activity as the manifest gives it (the application's theme
     * where the activity names none).
     */
    public static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                return context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // not in the manifest: the application's theme
            }
        }
        return context.getApplicationInfo().theme;
    }

}
