/*
 * Sets Glide's global options when the library builds its instance, and registers no extra
 * components.
 */
package com.gardetra.koleksiringtonenokia;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration to apply custom options to the Glide object.
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        // Asks Glide to prefer 32-bit ARGB bitmaps when decoding, which favours image quality over
        // memory use.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(final Context context, final Glide glide) {
    }
}
