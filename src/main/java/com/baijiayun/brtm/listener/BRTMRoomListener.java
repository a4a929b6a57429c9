package com.baijiayun.brtm.listener;

import com.baijiayun.brtm.context.BRTMError;

/** Hears room-level errors (login failures, lost connection, login conflict). */
public interface BRTMRoomListener {
    /**
     * Every room-level failure arrives here as a single BRTMError.
     */
    void onError(BRTMError error);
}
