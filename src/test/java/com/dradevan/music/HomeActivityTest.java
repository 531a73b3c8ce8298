/*
 * Starts the home screen through the package's launch intent. It checks that the list has one row
 * per class named in home_screen_classes, labelled with that activity's manifest label, and that
 * tapping each row starts that class.
 */
package com.dradevan.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherListsEachScreenByTitleAndTapStartsIt() throws Exception {
        // The singleton and the Robolectric application must be the same object, so resources and
        // the package manager come from one context.
        assertTrue(RuntimeEnvironment.getApplication() == AndromoApplication.getInstance());
        Intent launch = AndromoApplication.getInstance().getPackageManager().getLaunchIntentForPackage("com.dradevan.music");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        String[] classes = home.getResources().getStringArray(R.array.home_screen_classes);
        // The list is reached as the first child of the content frame, so the home layout must
        // keep the list in that place.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(classes.length, list.getAdapter().getCount());
        // Guards against an empty array, which would let the loop pass without checking anything.
        assertTrue(classes.length > 0);
        for (int i = 0; i < classes.length; i++) {
            CharSequence label = home.getPackageManager().getActivityInfo(
                    new ComponentName(home, classes[i]), 0).loadLabel(home.getPackageManager());
            assertEquals(label, list.getAdapter().getItem(i));
            // The click passes a null view with position and id both i. getNextStartedActivity
            // removes the started intent, so each pass sees only its own.
            list.performItemClick(null, i, i);
            assertEquals(classes[i], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
