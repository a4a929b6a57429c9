/*
 * Base SDK context that keeps the Android context, user, listeners, servers and the document,
 * shape and global view models. Each getter makes its object on first call under the instance
 * lock, so concurrent callers share one instance. release destroys the view models, then the
 * servers, and nulls them, so a getter called later creates a fresh object.
 */
package com.baijiayun.brtm.context;

import android.content.Context;

import com.baijiayun.brtm.listener.BRTMDocumentListener;
import com.baijiayun.brtm.listener.BRTMRoomListener;
import com.baijiayun.brtm.models.BRTMUserModel;
import com.baijiayun.brtm.models.room.LPEnterRoomNative;
import com.baijiayun.brtm.network.BRTMChatServer;
import com.baijiayun.brtm.network.BRTMMasterServer;
import com.baijiayun.brtm.network.BRTMRoomServer;
import com.baijiayun.brtm.network.BRTMWebServer;
import com.baijiayun.brtm.network.interfaces.IBRTMRoomServer;
import com.baijiayun.brtm.viewmodels.BRTMDocumentViewModel;
import com.baijiayun.brtm.viewmodels.BRTMGlobalViewModel;
import com.baijiayun.brtm.viewmodels.BRTMShapeViewModel;

/** Holds the servers and view models of a context, each created once on first use. */
public abstract class BaseSDKContext implements IBRTMSDKContext {
    protected Context context;
    protected LPEnterRoomNative.LPPartnerConfig lpPartnerConfig;
    protected BRTMUserModel mCurrentUser;
    protected BRTMMasterServer masterServer;
    protected BRTMChatServer chatServer;
    protected BRTMRoomListener roomListener;
    protected BRTMDocumentListener documentListener;
    private BRTMRoomServer roomServer;
    private BRTMWebServer webServer;
    private BRTMDocumentViewModel documentVM;
    private BRTMShapeViewModel shapeVM;
    private BRTMGlobalViewModel globalVM;

    public BaseSDKContext(Context context) {
        this.context = context;
    }

    @Override
    public synchronized IBRTMRoomServer getRoomServer() {
        // Created on first call; later calls return the same server until release.
        if (roomServer == null) roomServer = new BRTMRoomServer();
        return roomServer;
    }

    public synchronized BRTMChatServer getChatServer() {
        if (chatServer == null) chatServer = new BRTMChatServer();
        return chatServer;
    }

    @Override
    public synchronized BRTMWebServer getBrtmWebServer() {
        if (webServer == null) webServer = new BRTMWebServer();
        return webServer;
    }

    @Override
    public synchronized BRTMDocumentViewModel getDocumentVM() {
        // The view models receive this context when created.
        if (documentVM == null) documentVM = new BRTMDocumentViewModel(this);
        return documentVM;
    }

    @Override
    public synchronized BRTMShapeViewModel getShapeVM() {
        if (shapeVM == null) shapeVM = new BRTMShapeViewModel(this);
        return shapeVM;
    }

    public synchronized BRTMGlobalViewModel getGlobalVM() {
        // The global view model receives the room listener current at its creation; a later
        // setRoomListener changes only this context's field.
        if (globalVM == null) globalVM = new BRTMGlobalViewModel(this, roomListener);
        return globalVM;
    }

    @Override
    public BRTMDocumentListener getDocumentListener() {
        return documentListener;
    }

    @Override
    public BRTMUserModel getCurrentUser() {
        return mCurrentUser;
    }

    @Override
    public void setRoomListener(BRTMRoomListener listener) {
        this.roomListener = listener;
    }

    @Override
    public void setDocumentListener(BRTMDocumentListener listener) {
        this.documentListener = listener;
    }

    // Not synchronized: destroying a server may wait on its socket thread.
    @Override
    public void release() {
        // View models are destroyed before the servers they may use.
        if (documentVM != null) documentVM.destroy();
        if (shapeVM != null) shapeVM.destroy();
        if (globalVM != null) globalVM.destroy();
        if (roomServer != null) roomServer.destroy();
        if (chatServer != null) chatServer.destroy();
        if (masterServer != null) masterServer.destroy();
        // Nulling lets the getters create new objects after release; webServer is neither
        // destroyed nor cleared, so the same instance outlives release.
        documentVM = null;
        shapeVM = null;
        globalVM = null;
        roomServer = null;
        chatServer = null;
        masterServer = null;
    }
}
