/*
 * Stand-in for the module type of the Glide image library under the class names this app was
 * built against, which no registry serves. Written from the app's calls.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

/** A module that sets options of the builder Glide is made with. */
public interface a {
    void a(GlideBuilder builder);
}
