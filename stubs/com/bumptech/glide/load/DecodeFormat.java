/*
 * Stand-in for the Glide image library's decode formats, which no registry serves under the names
 * this app was built against. Written from the app's calls.
 */
package com.bumptech.glide.load;

public enum DecodeFormat {
    /** Four bytes a pixel, with alpha. */
    PREFER_ARGB_8888
}
