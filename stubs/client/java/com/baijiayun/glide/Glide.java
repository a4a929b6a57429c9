// Small working replacement for the image-loading library (a repackaged Glide): no registry serves this
// build, so only what its callers (WhiteboardPageAdapter) use is written here.
package com.baijiayun.glide;

import android.content.Context;

/**
 * Entry point: Glide.with(context).asBitmap().load(url).apply(options).into(target).
 */
public final class Glide {
    private Glide() {
    }

    /**
     * The context is ignored, so requests follow no lifecycle and a null context is accepted;
     * Glide binds the manager to the context's lifecycle and throws on null.
     */
    public static RequestManager with(Context context) {
        return new RequestManager();
    }
}
