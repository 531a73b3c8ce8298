/*
 * Checks that the Glide instance built for the application uses PREFER_ARGB_8888 as its decode
 * format, reading Glide's private decodeFormat field by reflection.
 */
package com.dradevan.music;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideInitialisedInTheAppPrefersArgb8888() throws Exception {
        Glide glide = Glide.get(AndromoApplication.getInstance());
        // If the field is renamed, getDeclaredField throws NoSuchFieldException and the test
        // fails.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        // Glide 3's own default is PREFER_RGB_565; only the manifest-registered module changes it
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
