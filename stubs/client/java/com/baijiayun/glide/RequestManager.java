// Small working replacement for the image-loading library (a repackaged Glide): no registry serves this
// build, so only what its callers (WhiteboardPageAdapter) use is written here.
package com.baijiayun.glide;

import com.baijiayun.glide.request.target.Target;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts bitmap requests and cancels the pending delivery to a target.
 */
public class RequestManager {
    /** The latest request token of each target still waiting for its result. */
    static final Map<Target<?>, Object> PENDING = new HashMap<>();

    RequestManager() {
    }

    public RequestBuilder asBitmap() {
        return new RequestBuilder();
    }

    /**
     * Only drops the pending delivery; Glide also cancels the load and calls the target's
     * onLoadCleared.
     */
    public void clear(Target<?> target) {
        synchronized (PENDING) {
            PENDING.remove(target);
        }
    }
}
