package com.dradevan.music;

import android.app.Application;

/*
 * The application: holds the running instance for code that has no context of its own.
 */
public class AndromoApplication extends Application {

    private static AndromoApplication instance;

    /**
     * Returns the running application, or null before it has been created.
     */
    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

}
