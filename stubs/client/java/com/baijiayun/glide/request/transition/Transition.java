// Small working replacement for the image-loading library (a repackaged Glide): no registry serves this
// build, so only what its callers (WhiteboardPageAdapter) use is written here.
package com.baijiayun.glide.request.transition;

/**
 * Passed to onResourceReady; this replacement always passes null.
 */
public interface Transition<R> {
}
