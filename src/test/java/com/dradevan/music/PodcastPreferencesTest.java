/*
 * Checks that the podcast preferences screen shows its toolbar with the preferences title and an
 * up button, that choosing the second play mode entry changes what getDefaultPlayMode returns, and
 * that the home item closes the screen.
 */
package com.dradevan.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingDownloadIsWhatThePlayersRead() {
        // With nothing saved yet, the default play mode is STREAM, and the list preference shows
        // the same value.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(AndromoApplication.getInstance()));
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.options_menu_preferences), toolbar.getTitle().toString());
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals(PlayMode.STREAM.name(), playMode.getValue());
        // The second entry value is expected to be DOWNLOAD's name, and setValue persists it where
        // getDefaultPlayMode reads it.
        playMode.setValue(playMode.getEntryValues()[1].toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(AndromoApplication.getInstance()));

        // android.R.id.home is the up button's item id, and selecting it finishes the activity.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }
}
