package com.soldetro.myheartwillgoon;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * @description: Glide module that sets the decode format to ARGB_8888.
 */
public class GlideConfiguration implements a
{

    @Override
    public final void a(GlideBuilder builder)
    {
        // ARGB_8888 keeps alpha and full colour depth, at four bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
