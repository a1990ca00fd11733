/*
 * Glide reads this module's options while it builds its instance; only the bitmap decode format
 * changes, and no components are added.
 */
package com.soldetro.myheartwillgoon;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * @description: Glide module that sets the decode format to ARGB_8888.
 */
public class GlideConfiguration implements GlideModule
{

    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        // ARGB_8888 uses four bytes per pixel, so a 1000x1000 bitmap takes about 4 MB.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default components.
     */
    @Override
    public void registerComponents(Context context, Glide glide)
    {
    }

}
