/*
 * Declares the handle for one room: its document and shape view models, room server, web server,
 * login replies, current user, room info and listeners. Callers pass settings through initConfig
 * and call release when done. They build task queues for initial setup and for chat, each with a
 * listener for its progress.
 */
package com.baijiayun.brtm.context;

import com.baijiayun.brtm.listener.BRTMDocumentListener;
import com.baijiayun.brtm.listener.BRTMRoomListener;
import com.baijiayun.brtm.models.BRTMConfig;
import com.baijiayun.brtm.models.BRTMUserModel;
import com.baijiayun.brtm.models.chatresponse.BRTMResChatLoginModel;
import com.baijiayun.brtm.models.response.BRTMResRoomLoginModel;
import com.baijiayun.brtm.models.room.BRTMLoginModel;
import com.baijiayun.brtm.models.room.BRTMRoomInfo;
import com.baijiayun.brtm.network.BRTMWebServer;
import com.baijiayun.brtm.network.interfaces.IBRTMRoomServer;
import com.baijiayun.brtm.viewmodels.BRTMDocumentViewModel;
import com.baijiayun.brtm.viewmodels.BRTMShapeViewModel;

/** The SDK handle: room state, servers and view models of one room. */
public interface IBRTMSDKContext {
    BRTMDocumentViewModel getDocumentVM();

    BRTMShapeViewModel getShapeVM();

    IBRTMRoomServer getRoomServer();

    BRTMDocumentListener getDocumentListener();

    BRTMUserModel getCurrentUser();

    BRTMRoomInfo getRoomInfo();

    /**
     * Returns the master server login reply, which holds the user id and the addresses of the room
     * and chat servers.
     */
    BRTMLoginModel getMasterServerInfo();

    BRTMResRoomLoginModel getRoomLoginModel();

    BRTMWebServer getBrtmWebServer();

    void initConfig(BRTMConfig config);

    BRTMSDKTaskQueue createInitialTaskQueue(BRTMSDKTaskQueue.LPTaskQueueListener listener);

    BRTMSDKTaskQueue createChatTaskQueue(BRTMSDKTaskQueue.LPTaskQueueListener listener);

    BRTMResChatLoginModel getChatLoginModel();

    void release();

    void setRoomListener(BRTMRoomListener listener);

    void setDocumentListener(BRTMDocumentListener listener);
}
