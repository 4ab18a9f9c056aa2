package com.evretec.notification.sounds;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    /**
     * ARGB_8888 costs four bytes per pixel, twice RGB_565, in exchange for alpha and full colour
     * depth.
     */
    @Override
    public final void a(f_2 builder) {
        // Decode bitmaps as ARGB_8888
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
