// Small working replacement for the image-loading library (a repackaged Glide): no registry serves this
// build, so only what its callers (WhiteboardPageAdapter) use is written here.
package com.baijiayun.glide.request;

/**
 * Request settings: only the override size.
 */
public class RequestOptions {
    private int overrideWidth, overrideHeight;

    public RequestOptions override(int width, int height) {
        overrideWidth = width;
        overrideHeight = height;
        return this;
    }

    public int getOverrideWidth() {
        return overrideWidth;
    }

    public int getOverrideHeight() {
        return overrideHeight;
    }
}
