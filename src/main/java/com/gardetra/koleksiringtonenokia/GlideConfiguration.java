package com.gardetra.koleksiringtonenokia;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration to apply custom options to the Glide object.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(final GlideBuilder builder) {
        // Decodes bitmaps with an alpha channel and 8 bits per color channel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
