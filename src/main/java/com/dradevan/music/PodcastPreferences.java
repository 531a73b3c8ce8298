/*
 * Shows the podcast settings screen: onCreate inflates the layout, places a
 * PodcastPreferencesFragment in its content container and makes the toolbar the action bar, with
 * an up button that finishes the activity. The static getDefaultPlayMode lets other code read the
 * saved play mode without starting this activity, and falls back to STREAM.
 */
package com.dradevan.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * The activity responsible for exposing the preferences to the user.
 */
public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;

    /**
     * Reads the "DEFAULT_PLAY_MODE" string from the default shared preferences and converts it
     * with PlayMode.valueOf. A stored string that names no PlayMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    public static PlayMode getDefaultPlayMode(Context context)
    {
        PlayMode retValue = PlayMode.STREAM;
        SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null)
        {
            String playModeString = preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            retValue = PlayMode.valueOf(playModeString);
        }

        return retValue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        // Find the toolbar for the layout.
        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // Without a toolbar in the layout, the action bar configured below is whatever the theme
        // supplies, possibly none, hence the null check there.
        if (toolbar != null)
        {
            // Use the toolbar as the action bar.
            this.setSupportActionBar(toolbar);
        }

        // Configure the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Up only finishes the activity; the item is still passed to the superclass, and its
        // result is returned.
        if (id == android.R.id.home)
        {
            // This ID represents the Home or Up (back) button in the action bar.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        AdLoader.onActivityStop(this);
    }
}
