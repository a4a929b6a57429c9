/*
 * Base of the room server replies. Every subclass inherits the signal_send_by sender, and
 * getSignalSender returns null when a frame lacks it.
 */
package com.baijiayun.brtm.models.response;

import com.baijiayun.brtm.models.BRTMRoomServerAdditionUserModel;
import com.google.gson.annotations.SerializedName;

/** Base of the room server replies. */
public class BRTMResRoomModel {
    @SerializedName("signal_send_by")
    public BRTMRoomServerAdditionUserModel signalSendBy;

    public BRTMRoomServerAdditionUserModel getSignalSender() {
        return signalSendBy;
    }
}
