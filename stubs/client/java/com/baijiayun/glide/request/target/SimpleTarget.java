// Small working replacement for the image-loading library (a repackaged Glide): no registry serves this
// build, so only what its callers (WhiteboardPageAdapter) use is written here.
package com.baijiayun.glide.request.target;

import android.graphics.drawable.Drawable;

/**
 * A target that only has to implement onResourceReady.
 */
public abstract class SimpleTarget<Z> implements Target<Z> {
    @Override
    public void onLoadFailed(Drawable errorDrawable) {
    }
}
