/*
 * Configures Glide as a GlideModule that asks for ARGB_8888 bitmap decoding and adds no components
 * of its own.
 */
package com.mivorio.dev230101.app214419;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefer full-quality ARGB_8888 bitmaps
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Empty on purpose in effect: Glide keeps its default loaders and decoders unchanged.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
