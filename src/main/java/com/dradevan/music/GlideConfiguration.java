package com.dradevan.music;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/*
 * Config settings for Glide library.
 *
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    /**
     * Assigned unconditionally, so any value set earlier on gd is replaced.
     */
    @Override
    public final void a(f_2 gd) {
        // always prefer ARGB_8888
        gd.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
