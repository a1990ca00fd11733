/*
 * Stand-in for the Glide image library's builder under the member names this app was built
 * against, which no registry serves. Written from the app's calls.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    /** The format bitmaps are decoded in; null leaves Glide's default. */
    public DecodeFormat g;
}
