/*
 * Shows the podcast preference screen, built from the podcast_preferences XML resource when the
 * fragment creates its preferences.
 */
package com.dradevan.music;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/*
 * The podcast preferences: the default play mode.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.podcast_preferences, rootKey);
    }

}
