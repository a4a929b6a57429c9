/*
 * Joins a room in three steps, each a task item: fetch the room-entry data over HTTP, log in to
 * the master server, then log in to the room server. A separate one-item queue logs in to the chat
 * server. Each task stores its result in fields of the outer context, such as roomInfo,
 * masterLoginModel and mCurrentUser, and the next task reads those fields, so the tasks only work
 * in the order they are queued. Failures reach both the task queue through setError and, in most
 * paths, roomListener.onError. release stops the queue and drops the subscriptions that outlive a
 * single task.
 */
package com.baijiayun.brtm;

import android.content.Context;
import android.text.TextUtils;

import com.baijiahulian.common.cache.sp.SharePreferenceUtil;
import com.baijiahulian.common.networkv2_ws.BJWebSocketClient;
import com.baijiayun.brtm.context.BRTMConstants;
import com.baijiayun.brtm.context.BRTMError;
import com.baijiayun.brtm.context.BRTMSDKTaskQueue;
import com.baijiayun.brtm.context.BaseSDKContext;
import com.baijiayun.brtm.models.BRTMConfig;
import com.baijiayun.brtm.models.BRTMIpAddress;
import com.baijiayun.brtm.models.BRTMRoomServerAdditionUserModel;
import com.baijiayun.brtm.models.BRTMUserModel;
import com.baijiayun.brtm.models.chatresponse.BRTMResChatLoginModel;
import com.baijiayun.brtm.models.response.BRTMResRoomLoginModel;
import com.baijiayun.brtm.models.room.BRTMLoginModel;
import com.baijiayun.brtm.models.room.BRTMRoomInfo;
import com.baijiayun.brtm.models.room.LPEnterRoomNative;
import com.baijiayun.brtm.network.BRTMMasterServer;
import com.baijiayun.brtm.network.BRTMRoomServer;
import com.baijiayun.brtm.util.BRTMJsonUtils;
import com.baijiayun.brtm.util.BRTMRxUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class BRTMSDKContextImpl extends BaseSDKContext {

    /**
     * Built again on each room-server run and sent as the "signal_send_by" parameter with every
     * room-server message.
     */
    private BRTMRoomServerAdditionUserModel roomServerAdditionUser;

    private BRTMConfig config;
    /**
     * Subscription of the room-info HTTP request; disposed only in release.
     */
    private Disposable connectDisposable;
    private Disposable roomDisposable;

    /**
     * Set by a successful chat login, cleared in release; getChatLoginModel fills it with an empty
     * model when null.
     */
    private BRTMResChatLoginModel chatLoginModel;
    /**
     * Raw entry response. mergeEnterRoomData rewrites its roomInfo and partnerConfig before
     * applyEnterRoomData reads them.
     */
    private LPEnterRoomNative enterRoomData;

    /**
     * Stays null unless the partner config has a master-server block with a non-empty wssIp;
     * TaskItemMasterServer fails with error 2000 when it is null.
     */
    private BRTMIpAddress masterIpAddress;
    private String partnerId;
    private BRTMRoomInfo roomInfo;
    private BRTMLoginModel masterLoginModel;
    private BRTMResRoomLoginModel roomLoginModel;
    private SharePreferenceUtil sharedPrefs;
    /**
     * Kept so release can stop the initial queue; the chat queue is returned without being stored.
     */
    private BRTMSDKTaskQueue taskQueue;

    public BRTMSDKContextImpl(Context context) {
        super(context);
    }

    @Override
    public void initConfig(BRTMConfig config) {
        this.config = config;
    }

    @Override
    public BRTMSDKTaskQueue createInitialTaskQueue(BRTMSDKTaskQueue.LPTaskQueueListener listener) {
        // Later items read fields written by earlier ones: room info, then masterIpAddress and
        // masterLoginModel, then the room-server login.
        taskQueue = new BRTMSDKTaskQueue(listener);
        taskQueue.addTaskItem(new RoomInfoTaskItem(null));
        taskQueue.addTaskItem(new TaskItemMasterServer(null));
        taskQueue.addTaskItem(new TaskItemRoomServer(null));
        return taskQueue;
    }

    @Override
    public BRTMSDKTaskQueue createChatTaskQueue(BRTMSDKTaskQueue.LPTaskQueueListener listener) {
        // Reads masterLoginModel and roomInfo, so it needs the master-server step of the initial
        // queue to have finished.
        BRTMSDKTaskQueue chatTaskQueue = new BRTMSDKTaskQueue(listener);
        chatTaskQueue.addTaskItem(new ChatLoginTaskItem(null));
        return chatTaskQueue;
    }

    /**
     * Builds the current user and room info from the merged entry data. The role is set before
     * getOrCreateUserNumber is called because that call reads the role to name its preferences
     * file.
     */
    private BRTMError applyEnterRoomData() {
        lpPartnerConfig = BRTMJsonUtils.parseJsonObject(enterRoomData.partnerConfig, LPEnterRoomNative.LPPartnerConfig.class);
        roomInfo = enterRoomData.roomInfo;
        partnerId = roomInfo.partnerId;
        mCurrentUser = new BRTMUserModel();
        mCurrentUser.endType = BRTMConstants.BRTMClientType.Android;
        mCurrentUser.status = BRTMConstants.BRTMUserState.Online;
        mCurrentUser.avatar = enterRoomData.userData.avatar;
        mCurrentUser.name = enterRoomData.userData.name;
        mCurrentUser.groupId = enterRoomData.userData.groupId;
        mCurrentUser.role = enterRoomData.userData.type;
        mCurrentUser.number = getOrCreateUserNumber(enterRoomData.userData.number);
        mCurrentUser.authOrigin = enterRoomData.userData.auth;


        // The room token and the jwt come from the top level of the response, not from class_data,
        // so they are copied onto roomInfo here.
        roomInfo.roomToken = enterRoomData.token;
        roomInfo.jwt = enterRoomData.ut;
        if (lpPartnerConfig != null && lpPartnerConfig.ms != null && !TextUtils.isEmpty(lpPartnerConfig.ms.wssIp)) {
            masterIpAddress = new BRTMIpAddress();
            masterIpAddress.url = lpPartnerConfig.ms.url;
        }

        // Overwrites a static value, so the web view URL from the latest room entry applies to
        // every later user of BRTMConstants.
        if (!TextUtils.isEmpty(lpPartnerConfig.livePPTWebviewUrl)) {
            BRTMConstants.BASE_ANIM_PPT_URL = lpPartnerConfig.livePPTWebviewUrl;
        }
        return null;
    }

    /**
     * 获取用户标识
     */
    private String getOrCreateUserNumber(String number) {
        // A real number is returned unchanged. An empty number or "0" is replaced by one stored in
        // preferences, so the same device keeps one number across sessions.
        if (TextUtils.isEmpty(number) || number.equals("0")) {
            String finalNumber;

            if (sharedPrefs == null) {
                // The file name has the role appended, so each role keeps its own number. The
                // instance is cached, and later calls reuse the file chosen by the first call.
                sharedPrefs = new SharePreferenceUtil(context, "brtm_sp_usernumber" + mCurrentUser.getRole().getRole());
            }
            if (TextUtils.isEmpty(finalNumber = sharedPrefs.getStringValue("userNumber", ""))) {
                // Milliseconds times 1000 plus a random 0–999. For example, 5000 ms and a random
                // 42 give 5000042. It is saved so later entries reuse it.
                finalNumber = String.valueOf(System.currentTimeMillis() * 1000 + new Random().nextInt(1000));
                sharedPrefs.putString("userNumber", finalNumber);
            }
            return finalNumber;
        } else {
            return number;
        }
    }

    @Override
    public BRTMResChatLoginModel getChatLoginModel() {
        // Never returns null. Before a chat login, and after release, callers get an empty model.
        if (chatLoginModel == null) {
            chatLoginModel = new BRTMResChatLoginModel();
        }
        return chatLoginModel;
    }

    /**
     * Parses class_data into roomInfo, then copies class_data values into partner_config, but only
     * for keys partner_config already has. If partner_config has "x":1 and class_data has "x":2,
     * partner_config ends with "x":2, and class_data keys missing from partner_config are not
     * added.
     */
    public void mergeEnterRoomData(JsonObject jsonObject) {
        JsonObject partnerConfigNode = jsonObject.getAsJsonObject("partner_config");
        JsonObject classDataNode = jsonObject.getAsJsonObject("class_data");
        enterRoomData.roomInfo = BRTMJsonUtils.parseJsonObject(classDataNode, BRTMRoomInfo.class);
        for (Map.Entry<String, JsonElement> entry : classDataNode.entrySet()) {
            if (partnerConfigNode.has(entry.getKey())) {
                partnerConfigNode.add(entry.getKey(), entry.getValue());
            }
        }
        enterRoomData.partnerConfig = partnerConfigNode;
    }

    @Override
    public BRTMRoomInfo getRoomInfo() {
        return roomInfo;
    }

    @Override
    public BRTMLoginModel getMasterServerInfo() {
        return masterLoginModel;
    }

    @Override
    public BRTMResRoomLoginModel getRoomLoginModel() {
        return roomLoginModel;
    }

    public class RoomInfoTaskItem extends BRTMSDKTaskQueue.TaskItem<JsonObject> {
        public RoomInfoTaskItem(BRTMSDKTaskQueue.LPTaskItemListener listener) {
            super(listener);
        }

        @Override
        public String getTaskName() {
            return "php-getRoomInfo";
        }

        @Override
        public void run() {
            connectDisposable = getBrtmWebServer()
                    .getObservableOfEnterRoom(config).subscribe(brtmShortResult -> {
                        BRTMLogger.d("getRoomInfo 1/3");
                        final JsonObject data = (JsonObject) brtmShortResult.data;
                        enterRoomData = BRTMJsonUtils.parseJsonObject(data, LPEnterRoomNative.class);
                        mergeEnterRoomData(data);
                        applyEnterRoomData();
                        setResult(data);

                    }, throwable -> {
                        // Reported to both the room listener and the queue, with code 3000 and the
                        // throwable's message.
                        roomListener.onError(BRTMError.getNewError(3000, throwable.getMessage()));
                        setError(BRTMError.getNewError(3000, throwable.getMessage()));
                    });


        }
    }

    public class TaskItemMasterServer extends BRTMSDKTaskQueue.TaskItem<BRTMLoginModel> {

        private Disposable disposableOfLogin;

        public TaskItemMasterServer(BRTMSDKTaskQueue.LPTaskItemListener listener) {
            super(listener);
        }

        @Override
        public String getTaskName() {
            return "ms";
        }

        @Override
        public void run() {
            // The master server is created once and reused by later runs. Its socket-closed
            // listener turns a dropped connection into error 1003 on this task.
            if (masterServer == null) {
                if (masterIpAddress == null) {
                    setError(new BRTMError(2000, "master server is null"));
                    return;
                } else {
                    masterServer = new BRTMMasterServer(masterIpAddress.url, null);
                    masterServer.setWSListener(() -> setError(BRTMError.getNewError(1003,
                            "ms \u670d\u52a1\u5df2\u65ad\u5f00\uff0c\u8bf7\u786e\u8ba4\u7f51\u7edc\u8fde\u63a5\uff0c\u5e76\u5c1d\u8bd5\u91cd\u8fde")));
                }
            }

            // An open connection is closed first so each run starts with a fresh connect.
            if (masterServer.getWSConnectionState() == BJWebSocketClient.State.Connected) {
                masterServer.disconnect();
            }
            try {
                masterServer.connect();
            } catch (Exception e) {
                // On a connect exception, error 1001 is reported and the method goes on to
                // subscribe and call login.
                masterServer.disconnect();
                setError(BRTMError.getNewError(1001));
                e.printStackTrace();
            }
            // Subscribed before login is called, so the reply is observed. The user id and WebRTC
            // info from the reply go onto mCurrentUser, and the room-server and chat steps read
            // them there.
            disposableOfLogin = masterServer.getObservableOfLogin().subscribe(brtmLoginModel -> {
                BRTMLogger.d("masterServer 2/3");
                masterLoginModel = brtmLoginModel;
                mCurrentUser.userId = String.valueOf(brtmLoginModel.userId);
                mCurrentUser.webRTCInfo = brtmLoginModel.webRTCInfo;
                setResult(brtmLoginModel);
            });


            masterServer.login(roomInfo.roomId, "", String.valueOf(mCurrentUser.number),
                    mCurrentUser.role, 2, roomInfo.linkCapability,
                    lpPartnerConfig.liveUDPForeignProxy,
                    lpPartnerConfig.liveTCPForeignProxy,
                    roomInfo.audioCodec, roomInfo.webRTCType,
                    lpPartnerConfig.msConfig, partnerId);
        }

        @Override
        public void onCancel() {
            // Disconnects the shared master server as well as dropping this task's login
            // subscription.
            if (masterServer != null) {
                masterServer.disconnect();
            }
            BRTMRxUtils.dispose(disposableOfLogin);
        }
    }

    public class TaskItemRoomServer extends BRTMSDKTaskQueue.TaskItem<BRTMResRoomLoginModel> {
        private Disposable disposableOfLogin;

        public TaskItemRoomServer(BRTMSDKTaskQueue.LPTaskItemListener listener) {
            super(listener);
        }

        @Override
        public String getTaskName() {
            return "rs";
        }

        @Override
        public void run() {
            // The address and backup addresses come from the master-server login, so this step
            // needs masterLoginModel to be set.
            BRTMRoomServer roomServer = (BRTMRoomServer) getRoomServer();
            if (roomServer.getWSConnectionState() == BJWebSocketClient.State.Connected) {
                roomServer.disconnect();
            }

            roomServer.setAddress(masterLoginModel.roomServer.url);
            roomServer.setBackupIpAddrs(masterLoginModel.roomServerProxyList);
            roomServerAdditionUser = new BRTMRoomServerAdditionUserModel();
            roomServerAdditionUser.userId = String.valueOf(masterLoginModel.userId);
            roomServerAdditionUser.groupId = mCurrentUser.groupId;
            roomServerAdditionUser.number = mCurrentUser.number;
            roomServerAdditionUser.type = mCurrentUser.role;
            // Common parameters set before connect: the room id, the master-assigned user id and a
            // JSON form of roomServerAdditionUser.
            HashMap<String, Object> initParams = new HashMap<String, Object>();
            initParams.put("class_id", roomInfo.roomId);
            initParams.put("user_id", masterLoginModel.userId);
            initParams.put("signal_send_by", BRTMJsonUtils.toJsonObject(roomServerAdditionUser));
            roomServer.setInitCommonParams(initParams);

            // Kept in the outer roomDisposable field, not disposed in onCancel, so failures are
            // still reported until release or the next run, which replaces it. Subscribed before
            // connect, so a connection that fails at once is reported too.
            BRTMRxUtils.dispose(roomDisposable);
            roomDisposable = roomServer.getObservableOfFailure()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(brtmError -> {
                        roomListener.onError(brtmError);
                        setError(brtmError);
                    });

            try {
                roomServer.connect();
            } catch (Exception e) {
                roomServer.disconnect();
                setError(BRTMError.getNewError(1001));
                e.printStackTrace();
            }


            // Called between connect and the login subscription, and its return value is ignored.
            getGlobalVM();

            disposableOfLogin = roomServer.getObservableOfLogin()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(brtmResRoomLoginModel -> {
                        // A non-zero code is treated as failure, with error 1002 carrying the
                        // code. Only code 0 stores the model and completes the task.
                        if (brtmResRoomLoginModel.code != 0) {
                            BRTMError e = BRTMError.getNewError(1002, "code=" + brtmResRoomLoginModel.code + ", roomserver登录失败");
                            roomListener.onError(e);
                            setError(e);
                            BRTMLogger.e("rs login rs " + e.getMessage());
                        } else {
                            BRTMLogger.d("roomServer 3/3");
                            roomLoginModel = brtmResRoomLoginModel;
                            // An auth value from the room server replaces the one taken from the
                            // entry data, but only when non-empty.
                            if (!TextUtils.isEmpty(roomLoginModel.auth)) {
                                mCurrentUser.authOrigin = roomLoginModel.auth;
                            }
                            // Documents are enabled only when rtmAbilities is exactly 1.
                            roomServer.setDocumentEnable(brtmResRoomLoginModel.rtmAbilities == 1);
                            setResult(brtmResRoomLoginModel);
                        }
                    });

            roomServer.login(roomInfo.title, mCurrentUser,
                    roomInfo.roomToken, partnerId, roomInfo.endTimets, true);
        }

        @Override
        public void onCancel() {
            // Drops only the login subscription. The failure subscription in roomDisposable stays
            // active, as described above.
            BRTMRxUtils.dispose(disposableOfLogin);
        }
    }

    public class ChatLoginTaskItem extends BRTMSDKTaskQueue.TaskItem<BRTMResChatLoginModel> {
        private Disposable chatLoginDisposable;

        public ChatLoginTaskItem(BRTMSDKTaskQueue.LPTaskItemListener listener) {
            super(listener);
        }

        @Override
        public String getTaskName() {
            return "cs";
        }

        @Override
        public void run() {

            // Uses the chat server from the base context and points it at the address and backup
            // list returned by the master-server login.
            chatServer = getChatServer();

            if (chatServer.getWSConnectionState() == BJWebSocketClient.State.Connected) {
                chatServer.disconnect();
            }
            chatServer.setAddress(masterLoginModel.chatServer.url);
            chatServer.setBackupIpAddrs(masterLoginModel.chatServerProxyList);
            // Unlike the other steps, connect is not wrapped in try/catch here, so an exception
            // from connect leaves run.
            chatServer.connect();

            chatLoginDisposable = chatServer.getObservableOfChatLogin()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(brtmResChatLoginModel -> {
                        if (chatServer != null) {
                            // A successful login resets the reconnect delay so later reconnects
                            // start from the base delay.
                            chatServer.resetReconnectDelay();
                        }
                        chatLoginModel = brtmResChatLoginModel;
                        setResult(brtmResChatLoginModel);
                    });

            chatServer.login(roomInfo.roomId, mCurrentUser, partnerId);
        }

        @Override
        public void onCancel() {
            BRTMRxUtils.dispose(chatLoginDisposable);
        }
    }

    @Override
    public void release() {
        // The queue is stopped only once it has left the Initial state.
        if (taskQueue != null && taskQueue.getState() != BRTMSDKTaskQueue.TaskQueueState.Initial) {
            taskQueue.stop();
        }

        // Both subscriptions outlive their tasks, so they are disposed here. super.release then
        // runs before the chat model is cleared, and the next getChatLoginModel returns a fresh
        // empty model.
        BRTMRxUtils.dispose(roomDisposable);
        BRTMRxUtils.dispose(connectDisposable);
        super.release();
        chatLoginModel = null;
    }
}
