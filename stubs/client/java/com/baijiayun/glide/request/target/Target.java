// Small working replacement for the image-loading library (a repackaged Glide): no registry serves this
// build, so only what its callers (WhiteboardPageAdapter) use is written here.
package com.baijiayun.glide.request.target;

import android.graphics.drawable.Drawable;

import com.baijiayun.glide.request.transition.Transition;

/**
 * Receives the result of a load on the main thread.
 */
public interface Target<R> {
    /**
     * Glide's Target also has onLoadStarted, onLoadCleared, getSize and request accessors; this
     * one has only these two callbacks.
     */
    void onResourceReady(R resource, Transition<? super R> transition);

    void onLoadFailed(Drawable errorDrawable);
}
