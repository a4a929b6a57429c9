/*
 * Runs the room signalling channel over a WebSocket, where every frame is a JSON object whose
 * "message_type" names the operation. Outgoing requests are built as JsonObjects and pass through
 * sendRequest(JsonObject), which drops document, shape and page types while documents are disabled
 * and merges the common parameters. They then go to sendRequest(String), which prunes repeated
 * queued login frames before handing the text to the socket client. Incoming frames go through
 * onMessage, which applies the same document filter, passes the frame to the base class and copies
 * doc, page and user frames to a raw-text subject. Each response type has a lazily created stream
 * cached in a field. Connection state starts and stops a ten-second heartbeat, and broadcast,
 * custom-cast and command sends share one sliding-window rate limit.
 */
package com.baijiayun.brtm.network;

import com.baijiahulian.common.networkv2_ws.BJMessageBody;
import com.baijiahulian.common.networkv2_ws.BJWebSocketClient;
import com.baijiayun.brtm.BRTMLogger;
import com.baijiayun.brtm.context.BRTMConstants;
import com.baijiayun.brtm.context.BRTMError;
import com.baijiayun.brtm.models.BRTMJsonModel;
import com.baijiayun.brtm.models.BRTMUserModel;
import com.baijiayun.brtm.models.BRTMUserSearchResModel;
import com.baijiayun.brtm.models.doc.BRTMDocumentModel;
import com.baijiayun.brtm.models.doc.BRTMResRoomDocUpdateModel;
import com.baijiayun.brtm.models.doc.BRTMResRoomPageChangeModel;
import com.baijiayun.brtm.models.doc.LPRTMAbilitiesChangeModel;
import com.baijiayun.brtm.models.response.BRTMResRoomCommandModel;
import com.baijiayun.brtm.models.response.BRTMResRoomDocAddModel;
import com.baijiayun.brtm.models.response.BRTMResRoomDocAllModel;
import com.baijiayun.brtm.models.response.BRTMResRoomDocDelModel;
import com.baijiayun.brtm.models.response.BRTMResRoomLoginConflictModel;
import com.baijiayun.brtm.models.response.BRTMResRoomLoginModel;
import com.baijiayun.brtm.models.response.BRTMResRoomModel;
import com.baijiayun.brtm.models.response.BRTMResRoomUserInModel;
import com.baijiayun.brtm.models.response.BRTMResRoomUserMoreModel;
import com.baijiayun.brtm.models.response.BRTMResRoomWhiteboardModel;
import com.baijiayun.brtm.models.response.BRTMResUserUpdateModel;
import com.baijiayun.brtm.models.shape.BRTMResRoomShapeDelModel;
import com.baijiayun.brtm.models.shape.BRTMResRoomShapeMultipleModel;
import com.baijiayun.brtm.models.shape.BRTMResRoomShapeSingleModel;
import com.baijiayun.brtm.network.interfaces.IBRTMRoomServer;
import com.baijiayun.brtm.util.BRTMFlowable;
import com.baijiayun.brtm.util.BRTMJsonUtils;
import com.baijiayun.brtm.util.BRTMObservable;
import com.baijiayun.brtm.util.BRTMRxUtils;
import com.baijiayun.brtm.util.BRTMUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Builds on BRTMWSServer for the socket, the reconnect counters and the backup address list; the
 * room protocol, filtering and rate limiting are added here.
 */
public class BRTMRoomServer extends BRTMWSServer implements IBRTMRoomServer {

  private static final int MAX_RECONNECT_COUNT = 3;
  /*login*/
  private static final String LP_ROOM_SERVER_LOGIN_REQ = "login_req";
  private static final String LP_ROOM_SERVER_LOGIN_RES = "login_res";
  private static final String LP_ROOM_SERVER_LOGIN_CONFLICT = "login_conflict";

  private static final String LP_ROOM_SERVER_HEART_BEAT = "heart_beat";

  /*command*/
  public static final String LP_ROOM_SERVER_RTM_COMMAND_KEY = "command_type";
  /**
   * These three keys make up the data object of a custom command: command_type holds this value,
   * rtm_custom_key holds the caller's key and rtm_custom_value holds the payload.
   * sendBRTMCommandReq writes them and getObservableOfBRTMCommandReceive filters on them.
   */
  public static final String LP_ROOM_SERVER_RTM_COMMAND_VALUE = "rtm_custom_command";
  public static final String LP_ROOM_SERVER_RTM_COMMAND_CUSTOM_KEY = "rtm_custom_key";
  public static final String LP_ROOM_SERVER_RTM_COMMAND_CUSTOM_VALUE = "rtm_custom_value";
  /**
   * A command goes out as command_send, and peers' commands come back as command_receive.
   */
  private static final String LP_ROOM_SERVER_COMMAND_SEND_REQ = "command_send";
  private static final String LP_ROOM_SERVER_COMMAND_SEND_RES = "command_receive";

  /*broadcast*/
  private static final String LP_ROOM_SERVER_BROADCAST_CACHE_REQ = "broadcast_cache_req";
  /**
   * Cache requests return the stored value for a key as a *_cache_res frame, separate from live
   * *_receive frames.
   */
  private static final String LP_ROOM_SERVER_BROADCAST_CACHE_RES = "broadcast_cache_res";
  private static final String LP_ROOM_SERVER_BROADCAST_SEND = "broadcast_send";
  private static final String LP_ROOM_SERVER_BROADCAST_RECEIVE = "broadcast_receive";

  /*customcast*/
  private static final String LP_ROOM_SERVER_CUSTOM_CAST_CACHE_REQ = "customcast_cache_req";
  private static final String LP_ROOM_SERVER_CUSTOM_CAST_CACHE_RES = "customcast_cache_res";
  private static final String LP_ROOM_SERVER_CUSTOM_CAST_SEND = "customcast_send";
  private static final String LP_ROOM_SERVER_CUSTOM_CAST_RECEIVE = "customcast_receive";

  /*whiteboard*/
  private static final String LP_ROOM_SERVER_PAGE_ADD_TRIGGER = "page_add_trigger";
  /**
   * Whiteboard pages are addressed with doc_id "0", and their replies drop the "_trigger" suffix
   * of the request type.
   */
  private static final String LP_ROOM_SERVER_PAGE_ADD = "page_add";
  private static final String LP_ROOM_SERVER_PAGE_DEL_TRIGGER = "page_del_trigger";
  private static final String LP_ROOM_SERVER_PAGE_DEL = "page_del";

  /*doc*/
  private static final String LP_ROOM_SERVER_DOC_ALL_REQ = "doc_all_req";
  private static final String LP_ROOM_SERVER_DOC_ALL_RES = "doc_all_res";
  /**
   * Document requests use "_trigger" names, and the server's notifications use the same name
   * without the suffix.
   */
  private static final String LP_ROOM_SERVER_DOC_ADD_REQ = "doc_add_trigger";
  private static final String LP_ROOM_SERVER_DOC_ADD_RES = "doc_add";
  private static final String LP_ROOM_SERVER_DOC_DEL_REQ = "doc_del_trigger";
  private static final String LP_ROOM_SERVER_DOC_DEL_RES = "doc_del";
  private static final String LP_ROOM_SERVER_DOC_UPDATE_REQ = "doc_update_trigger";
  private static final String LP_ROOM_SERVER_DOC_UPDATE_RES = "doc_update";
  private static final String LP_ROOM_SERVER_PAGE_CHANGE_REQ = "page_change_trigger";
  private static final String LP_ROOM_SERVER_PAGE_CHANGE_RES = "page_change";

  /*abilities change*/
  private static final String LP_ROOM_SERVER_RTM_ABILITIES_CHANGE_REQ = "rtm_abilities_change_trigger";
  /**
   * The reply type for an abilities change sent with requestRTMAbilitiesChange.
   */
  private static final String LP_ROOM_SERVER_RTM_ABILITIES_CHANGE_RES = "rtm_abilities_change";

  /*多人白板*/
  private static final String LP_ROOM_SERVER_SHAPE_ALL_REQ = "shape_all_req";
  /**
   * When a shape request is sent with upgrade set, the request methods below add "s_" in front of
   * these request types.
   */
  private static final String LP_ROOM_SERVER_SHAPE_ALL_RES = "shape_all_res";
  private static final String LP_ROOM_SERVER_SHAPE_ADD_TRIGGER = "shape_add_trigger";
  private static final String LP_ROOM_SERVER_SHAPE_ADD = "shape_add";
  private static final String LP_ROOM_SERVER_SHAPE_DEL_TRIGGER = "shape_del_trigger";
  private static final String LP_ROOM_SERVER_SHAPE_DEL = "shape_del";
  private static final String LP_ROOM_SERVER_SHAPE_UPDATE_TRIGGER = "shape_update_trigger";
  private static final String LP_ROOM_SERVER_SHAPE_UPDATE = "shape_update";
  private static final String LP_ROOM_SERVER_SHAPE_LASER_TRIGGER = "shape_laser_trigger";
  private static final String LP_ROOM_SERVER_SHAPE_LASER = "shape_laser";
  private static final String LP_ROOM_SERVER_SHAPE_APPEND_TRIGGER = "shape_append_trigger";
  private static final String LP_ROOM_SERVER_SHAPE_APPEND = "shape_append";

  /*search user*/
  private static final String LP_ROOM_SERVER_USER_SEARCH_REQ = "user_search_req";
  /**
   * Search replies carry the seq from the request, so a caller can pick out its own reply.
   */
  private static final String LP_ROOM_SERVER_USER_SEARCH_RES = "user_search_res";

  /*user*/
  private static final String LP_ROOM_SERVER_USER_UPDATE_REQ = "user_update_trigger";
  private static final String LP_ROOM_SERVER_USER_UPDATE_RES = "user_update";

  // 拉取更多用户
  private static final String LP_ROOM_SERVER_USER_MORE_REQ = "user_more_req";
  /**
   * The request for more users sends its number in a "count" member.
   */
  private static final String LP_ROOM_SERVER_USER_MORE_RES = "user_more_res";

  //user in
  private static final String LP_ROOM_SERVER_USER_IN = "user_in";
  //user out
  private static final String LP_ROOM_SERVER_USER_OUT = "user_out";

  /**
   * Each stream field stays null until its getter runs for the first time, and later calls return
   * that same instance.
   */
  private Observable<BRTMResUserUpdateModel> observableOfUserUpdate;
  private Observable<BRTMResRoomUserMoreModel> observableOfMoreUser;
  private Flowable<BRTMResRoomUserInModel> observableOfUserIn;
  private Flowable<BRTMResRoomModel> observableOfUserOut;
  /**
   * Created eagerly, so the getter never returns null. onMessage feeds it, and disconnect
   * completes it; after that RxJava ignores further onNext calls.
   */
  private PublishSubject<String> publishSubjectOfJsCommand = PublishSubject.create();
  private Observable<BRTMResRoomLoginModel> observableOfLogin;
  private Observable<BRTMResRoomCommandModel> observableOfCommandReceive;

  /**
   * Streams for document and page events, including the whiteboard page add and delete events.
   */
  private Observable<BRTMResRoomDocAllModel> observableOfDocAll;
  private Flowable<BRTMResRoomDocAddModel> observableOfDocAdd;
  private Flowable<BRTMResRoomDocDelModel> observableOfDocDel;
  private Flowable<BRTMResRoomDocUpdateModel> observableOfDocUpdate;
  private Flowable<BRTMResRoomPageChangeModel> observableOfPageChange;
  private Flowable<BRTMResRoomWhiteboardModel> observableOfPageAdd;
  private Flowable<BRTMResRoomWhiteboardModel> observableOfPageDel;
  private Observable<LPRTMAbilitiesChangeModel> observableOfRTMAbilitiesChange;

  /**
   * Streams for collaborative shape drawing: the full page snapshot, plus add, delete, update,
   * append and laser events.
   */
  private Observable<BRTMResRoomShapeMultipleModel> observableOfShapeAll;
  private Flowable<BRTMResRoomShapeSingleModel> observableOfShapeAdd;
  private Flowable<BRTMResRoomShapeDelModel> observableOfShapeDel;
  private Flowable<BRTMResRoomShapeMultipleModel> observableOfShapeUpdate;
  private Flowable<BRTMResRoomShapeSingleModel> observableOfShapeAppend;
  private Flowable<BRTMResRoomShapeSingleModel> observableOfShapeLaser;

  /**
   * Streams for login conflicts and for live and cached broadcast values.
   */
  private Observable<BRTMResRoomLoginConflictModel> observableOfLoginConflict;
  private Flowable<BRTMJsonModel> observableOfBroadcastCache;
  private Flowable<BRTMJsonModel> observableOfBroadcastReceive;

  private Flowable<BRTMJsonModel> observableOfCustomCastCache;
  private Flowable<BRTMJsonModel> observableOfCustomCastReceive;

  private Observable<BRTMUserSearchResModel> observableOfUserSearch;
  /**
   * Emits error 1004 once onFailure has used up the backup addresses. disconnect completes it and
   * does not replace it.
   */
  private PublishSubject<BRTMError> publishSubjectOfFailure = PublishSubject.create();
  /**
   * Holds the heartbeat timer that onStateChanged starts on Connected and disposes on any other
   * state.
   */
  private Disposable disposableOfHeartBeat;
  /**
   * Key/value pairs copied into every JsonObject request. setInitCommonParams turns null into an
   * empty map.
   */
  private HashMap<String, Object> mCommonParams;

  /**
   * With _1minute, sets the limit at 60 rate-limited sends in any 60000 ms window.
   */
  private final int _1minuteMaxCount = 60;
  private final long _1minute = 60 * 1000L;
  /**
   * Send timestamps in milliseconds, oldest first; created on first use by interceptBroadcastSend.
   */
  private List<Long> frequencyControlList;
  /**
   * Subscription waiting for a user-search reply. sendBRTMCommand disposes it before each new
   * call, and destroy disposes it too.
   */
  private Disposable disposableOfUserSearch;
  /**
   * Starts true. When false, doc, shape and page traffic is dropped in both directions.
   */
  private boolean documentEnable = true;

  /**
   * The first tick comes 10 s after subscribing. If the main thread falls behind, ticks are
   * dropped rather than queued, and each tick sends a heartbeat on the main thread.
   */
  private Disposable subscribeHeartBeat() {
    return Flowable.interval(10, TimeUnit.SECONDS)
        .onBackpressureDrop()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(aLong -> requestHeart());
  }

  /**
   * Goes through sendRequest(JsonObject), so the common params are merged in, and the String
   * overload leaves heartbeats out of the log.
   */
  private void requestHeart() {
    JsonObject body = new JsonObject();
    body.addProperty("message_type", LP_ROOM_SERVER_HEART_BEAT);
    sendRequest(body);
  }

  /**
   * Sliding-window limiter: it prunes stamps more than 60000 ms old, records this attempt, and
   * reports a refusal when more than 60 stamps remain. Example: 60 sends in the last minute make
   * the 61st call see size 61, so it returns true. The refused attempt is still recorded, so
   * repeated attempts keep the window full.
   */
  private boolean interceptBroadcastSend() {
    if (frequencyControlList == null) {
      frequencyControlList = new ArrayList<>();
    }
    long currentTime = System.currentTimeMillis();
    Iterator<Long> iterator = frequencyControlList.iterator();
    while (iterator.hasNext()) {
      long value = iterator.next();
      //remove out of date time
      if (currentTime - value > _1minute) {
        iterator.remove();
      }
    }
    // The stamp is read again here instead of reusing currentTime.
    frequencyControlList.add(System.currentTimeMillis());
    return frequencyControlList.size() > _1minuteMaxCount;
  }

  /**
   * Returns true only while documents are disabled and the type starts with doc, shape or page.
   * For example, "page_change_trigger" is dropped but "user_in" passes.
   */
  private boolean shouldInterceptSignal(String messageType) {
    return !documentEnable &&
        (messageType.startsWith("doc")
            || messageType.startsWith("shape")
            || messageType.startsWith("page"));
  }
  /*************************  interface implements  *********************************/

  public void login(String roomId, BRTMUserModel userModel, String inviteCode, String adminInviteCode, long endTime, boolean clearDoc) {
    // Builds the login_req frame. endTime is 0 when the five-argument overload is used.
    JsonObject body = new JsonObject();
    body.addProperty("message_type", LP_ROOM_SERVER_LOGIN_REQ);
    body.addProperty("speak_state", 1);
    body.addProperty("token", inviteCode);
    body.addProperty("class_name", roomId);
    // clearDoc is sent as the integer flag check_unique, 1 for true and 0 for false.
    body.addProperty("check_unique", clearDoc ? 1 : 0);
    body.addProperty("partner_id", adminInviteCode);
    body.addProperty("end_time", endTime);

    // Fixed capability values sent with every login.
    JsonObject support = new JsonObject();
    support.addProperty("points_decoder", 2);
    support.addProperty("doodle_version", 1);
    support.addProperty("protocol_version", 1);
    body.add("support", support);
    // The user model is serialized and parsed back so that its "auth" member can be stripped
    // before sending. A form that is not an object is added unchanged.
    JsonElement json = BRTMJsonUtils.jsonParser.parse(BRTMJsonUtils.toString(userModel));
    if (json instanceof JsonObject) {
      JsonObject user = (JsonObject) json;
      if (user.has("auth")) {
        user.remove("auth");
      }
      body.add("user", user);
    } else {
      body.add("user", json);
    }

    // The String overload prunes extra copies of this login frame from the queue and leaves it out
    // of the log.
    sendRequest(body);
  }

  @Override
  public void onMessage(BJWebSocketClient websocket, String text) {
    // Every frame must be a JSON object with a string message_type. If that member is missing, get
    // returns null and the chain throws.
    String messageType = BRTMJsonUtils
        .toJsonObject(text)
        .get("message_type")
        .getAsString();
    // Dropping happens before the base class sees the frame, so no stream receives it.
    if (shouldInterceptSignal(messageType)) {
      BRTMLogger.e("intercept " + documentEnable + ", onMessage " + text);
      return;
    }
    super.onMessage(websocket, text);
    // Runs after the base-class dispatch. Every type starting with "user", such as user_in,
    // user_out and user_search_res, is forwarded here too.
    if (messageType.startsWith("doc") || messageType.startsWith("page") || messageType.startsWith("user")) {
      if (publishSubjectOfJsCommand != null) {
        publishSubjectOfJsCommand.onNext(text);
      }
    }
  }

  @Override
  public void setInitCommonParams(HashMap<String, Object> params) {
    // Storing an empty map keeps the merge in sendRequest(JsonObject) a no-op instead of skipping
    // on null.
    if (params == null) {
      mCommonParams = new HashMap<>();
    } else {
      mCommonParams = params;
    }
  }

  public void sendRequest(String data) {
    // Scans the socket client's pending queue for bodies whose content equals this frame, but only
    // when the frame text contains "login_req". The first match is kept and later ones are
    // removed. Example: three identical queued logins leave one. The match is a plain substring
    // test on the whole text.
    Iterator<BJMessageBody> iterator = wsClient.getRequestQueue().iterator();
    int loginCount = 0;
    while (iterator.hasNext()) {
      BJMessageBody body = iterator.next();
      if (body.getContent().equals(data) &&
          data.contains(LP_ROOM_SERVER_LOGIN_REQ)) {
        loginCount++;
        if (loginCount > 1) {
          iterator.remove();
        }
      }
    }
    // login requests carry the token and are not logged
    if (BRTMLogger.enableLog && !data.contains(LP_ROOM_SERVER_HEART_BEAT) && !data.contains(LP_ROOM_SERVER_LOGIN_REQ)) {
      BRTMLogger.v("sendMessage2 " + data);
    }
    // The frame is sent even when identical copies were found in the queue.
    wsClient.sendMessage(data);
  }

  @Override
  public void sendRequest(JsonObject jsonObject) {
    try {
      // The document filter runs first, so a dropped request never has the common params merged
      // into it.
      if (shouldInterceptSignal(jsonObject.get("message_type").getAsString())) {
        return;
      }
      // Each common param is added with its own type. A key that is already present in the body is
      // replaced, and values of other types are skipped.
      if (mCommonParams != null) {
        for (String key : mCommonParams.keySet()) {
          Object obj = mCommonParams.get(key);
          if (obj instanceof String) {
            jsonObject.addProperty(key, String.valueOf(obj));
          } else if (obj instanceof Boolean) {
            jsonObject.addProperty(key, ((boolean) obj));
          } else if (obj instanceof Integer) {
            jsonObject.addProperty(key, ((int) obj));
          } else if (obj instanceof Long) {
            jsonObject.addProperty(key, ((long) obj));
          } else if (obj instanceof JsonObject) {
            jsonObject.add(key, (JsonObject) obj);
          }
        }
      }
      // Any exception, such as a body without message_type, is caught below, and the request is
      // logged and dropped.
      sendRequest(BRTMJsonUtils.toString(jsonObject));
    } catch (Exception e) {
      BRTMLogger.e(e.getMessage());
    }
  }

  public void onFailure(BJWebSocketClient websocket, Throwable cause) {
    BRTMLogger.e("RoomServer onFailure");
    // reconnectCount, backupIndex and backupIpAddrs come from the base class. With two backup
    // addresses, the first two failures move the index forward and reconnect, and the third emits
    // 1004. With an empty list, the first failure emits at once.
    if (reconnectCount >= backupIpAddrs.size()) {
      if (publishSubjectOfFailure != null) {
        publishSubjectOfFailure.onNext(new BRTMError(1004, "room server 连接超时"));
      }
    } else {
      if (!backupIpAddrs.isEmpty()) {
        // The index wraps modulo the list size, so it cycles through the backup addresses. The
        // guard avoids a modulo by zero.
        backupIndex++;
        backupIndex = backupIndex % backupIpAddrs.size();
      }
      reconnectCount++;
      connect();
    }
  }

  @Override
  public void onStateChanged(BJWebSocketClient websocket, final BJWebSocketClient.State state) {
    // Any state other than Connected stops the heartbeat, so beats are sent only on a live
    // connection.
    super.onStateChanged(websocket, state);
    if (state == BJWebSocketClient.State.Connected) {
      BRTMLogger.e("RoomServer onStateChanged connected");
      // Each Connected state starts a new ten-second timer and stores it in the field.
      disposableOfHeartBeat = subscribeHeartBeat();
    } else {
      BRTMRxUtils.dispose(disposableOfHeartBeat);
    }
  }

  @Override
  public void disconnect() {
    // Order: the base class disconnects, the heartbeat is disposed, then both subjects complete.
    // Those subjects are not replaced, so later subscribers receive completion at once.
    super.disconnect();
    BRTMRxUtils.dispose(disposableOfHeartBeat);
    publishSubjectOfJsCommand.onComplete();
    publishSubjectOfFailure.onComplete();
  }

  @Override
  public void destroy() {
    // Calls super.destroy first, then disconnect, which calls super.disconnect again. Finally it
    // drops any pending user-search subscription.
    super.destroy();
    disconnect();
    BRTMRxUtils.dispose(disposableOfUserSearch);
  }

  @Override
  public Observable<BRTMResRoomLoginModel> getObservableOfLogin() {
    if (observableOfLogin == null) {
      // Login replies are decoded into BRTMResRoomLoginModel from login_res frames.
      observableOfLogin = BRTMObservable.create(new BRTMWSResponseEmitter<>(this, BRTMResRoomLoginModel.class, LP_ROOM_SERVER_LOGIN_RES));
    }
    return observableOfLogin;
  }

  @Override
  public Observable<BRTMError> getObservableOfFailure() {
    // Recreated only when null. After disconnect it returns the same completed subject.
    if (publishSubjectOfFailure == null) {
      publishSubjectOfFailure = PublishSubject.create();
    }
    return publishSubjectOfFailure;
  }

  @Override
  public Observable<BRTMResRoomCommandModel> getObservableOfCommandReceive() {
    if (observableOfCommandReceive == null) {
      // The base stream of all command_receive frames; getObservableOfBRTMCommandReceive narrows
      // it.
      observableOfCommandReceive = BRTMObservable.create(new BRTMWSResponseEmitter<>(this, BRTMResRoomCommandModel.class, LP_ROOM_SERVER_COMMAND_SEND_RES));
    }
    return observableOfCommandReceive;
  }

  @Override
  public Observable<String> getObservableOfBRTMCommandReceive(String key) {
    // Each call builds a new chain over the shared command stream. Example: data
    // {command_type:"rtm_custom_command", rtm_custom_key:"k", rtm_custom_value:"v"} with key "k"
    // emits "v". A different key, a missing member or a thrown exception drops the frame.
    return getObservableOfCommandReceive()
        .filter(commandModel -> commandModel.data != null)
        .map(commandModel -> commandModel.data)
        .filter(jsonObject ->
        {
          if (!jsonObject.has(LP_ROOM_SERVER_RTM_COMMAND_KEY)) {
            return false;
          } else {
            try {
              if (!jsonObject.get(LP_ROOM_SERVER_RTM_COMMAND_KEY).getAsString().equals(LP_ROOM_SERVER_RTM_COMMAND_VALUE)) return false;
              if (!jsonObject.get(LP_ROOM_SERVER_RTM_COMMAND_CUSTOM_KEY).getAsString().equals(key)) return false;
              return jsonObject.has(LP_ROOM_SERVER_RTM_COMMAND_CUSTOM_VALUE);
            } catch (Exception e) {
              return false;
            }
          }
        })
        .map(commandJson -> {
          try {
            // A value that is not a JSON primitive makes getAsString throw, and an empty string is
            // emitted instead.
            return commandJson.get(LP_ROOM_SERVER_RTM_COMMAND_CUSTOM_VALUE).getAsString();
          } catch (Exception e) {
            return "";
          }
        });
  }

  public BRTMError sendCommand(String key, JsonObject jsonObject, String userId, String userNumber) {
    // Returns error 3003, whose message means the send rate is too high, when the shared limiter
    // refuses. null means the request was handed to sendRequest.
    if (interceptBroadcastSend()) {
      return BRTMError.getNewError(3003, "发送频率过高");
    }
    JsonObject body = new JsonObject();
    body.addProperty("message_type", LP_ROOM_SERVER_COMMAND_SEND_REQ);
    // The caller's jsonObject is changed in place: the key goes in as command_type before it is
    // wrapped in "data".
    jsonObject.addProperty(LP_ROOM_SERVER_RTM_COMMAND_KEY, key);
    body.add("data", jsonObject);
    body.addProperty("from", userId);
    body.addProperty("to", userNumber);
    sendRequest(body);
    return null;
  }

  @Override
  public BRTMError sendBRTMCommand(String key, JsonPrimitive value, String userId, String userNumber, boolean isUserId) {
    // Shares the one-minute window with broadcasts, custom casts and sendCommand.
    if (interceptBroadcastSend()) {
      return BRTMError.getNewError(3003, "发送频率过高");
    }
    // Disposing the earlier search subscription means only the latest lookup can trigger a send.
    BRTMRxUtils.dispose(disposableOfUserSearch);
    if (isUserId) {
      // With isUserId true, userNumber is used directly as the "to" value.
      sendBRTMCommandReq(key, value, userId, userNumber);
    } else {
      //需要把 number 转化为 user ID
      requestUserSearch(userNumber, BRTMConstants.BRTMUserSearchType.Number, BRTMConstants.BRTMUserSearchSeq.BRTMCommand);
      disposableOfUserSearch = getObservableOfUserSearch()
          .filter(searchResult -> searchResult.seq == BRTMConstants.BRTMUserSearchSeq.BRTMCommand)
          .subscribe(searchResult -> {
            // When no user matches, nothing is sent and the caller has already received null.
            if (BRTMUtils.isEmptyList(searchResult.result)) {
              //查不到响应ID
              return;
            }
            // The first result's userId becomes the target. The subscription stays active until
            // the next call or destroy.
            sendBRTMCommandReq(key, value, userId, searchResult.result.get(0).userId);
          });
    }
    return null;
  }

  @Override
  public void sendBRTMCommandReq(String key, JsonPrimitive value, String userId, String userNumber) {
    JsonObject body = new JsonObject();
    body.addProperty("message_type", LP_ROOM_SERVER_COMMAND_SEND_REQ);
    JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty(LP_ROOM_SERVER_RTM_COMMAND_KEY, LP_ROOM_SERVER_RTM_COMMAND_VALUE);
    jsonObject.addProperty(LP_ROOM_SERVER_RTM_COMMAND_CUSTOM_KEY, key);
    jsonObject.add(LP_ROOM_SERVER_RTM_COMMAND_CUSTOM_VALUE, value);
    body.add("data", jsonObject);
    body.addProperty("from", userId);
    body.addProperty("to", userNumber);
    sendRequest(body);
  }


  public BRTMError sendBroadcast(String key, JsonElement value, boolean savable) {
    if (interceptBroadcastSend()) {
      return BRTMError.getNewError(3003, "发送频率过高");
    }
    JsonObject body = new JsonObject();
    body.addProperty("message_type", LP_ROOM_SERVER_BROADCAST_SEND);
    body.addProperty("key", key);
    body.add("value", value);
    // Lenient JSON: savable=true yields {cache:true, all:true}. The cache flag decides whether the
    // value can be fetched later with requestBroadcastCache.
    body.add("options", BRTMJsonUtils.jsonParser.parse("{cache: " + savable + ", all: true}"));
    sendRequest(body);
    return null;
  }

  public Flowable<BRTMJsonModel> getObservableOfBroadcastReceive() {
    if (observableOfBroadcastReceive == null) {
      // Created with Flowable.create and BUFFER, so bursts are queued until the subscriber drains
      // them.
      observableOfBroadcastReceive = Flowable.create(new BRTMWSResponseEmitterFlowable<>(this, BRTMJsonModel.class, LP_ROOM_SERVER_BROADCAST_RECEIVE), BackpressureStrategy.BUFFER);
    }
    return observableOfBroadcastReceive;
  }

  public void requestBroadcastCache(String key) {
    // The reply arrives on getObservableOfBroadcastCache.
    JsonObject body = new JsonObject();
    body.addProperty("message_type", LP_ROOM_SERVER_BROADCAST_CACHE_REQ);
    body.addProperty("key", key);
    sendRequest(body);
  }

  public Flowable<BRTMJsonModel> getObservableOfBroadcastCache() {
    if (observableOfBroadcastCache == null) {
      observableOfBroadcastCache = Flowable.create(new BRTMWSResponseEmitterFlowable<>(this, BRTMJsonModel.class, LP_ROOM_SERVER_BROADCAST_CACHE_RES), BackpressureStrategy.BUFFER);
    }
    return observableOfBroadcastCache;
  }

  @Override
  public Observable<BRTMResRoomLoginConflictModel> getObservableOfLoginConflict() {
    if (observableOfLoginConflict == null) {
      // login_conflict frames decoded into BRTMResRoomLoginConflictModel.
      observableOfLoginConflict = BRTMObservable.create(new BRTMWSResponseEmitter<>(this, BRTMResRoomLoginConflictModel.class, LP_ROOM_SERVER_LOGIN_CONFLICT));
    }
    return observableOfLoginConflict;
  }

  /**
   * custom broadcast
   */
  @Override
  public BRTMError sendCustomBroadcast(String key, JsonElement value, boolean savable) {
    // Same body as sendBroadcast but typed customcast_send. It counts against the same shared rate
    // window.
    if (interceptBroadcastSend()) {
      return BRTMError.getNewError(3003, "发送频率过高");
    }
    JsonObject body = new JsonObject();
    body.addProperty("message_type", LP_ROOM_SERVER_CUSTOM_CAST_SEND);
    body.addProperty("key", key);
    body.add("value", value);
    body.add("options", BRTMJsonUtils.jsonParser.parse("{cache: " + savable + ", all: true}"));
    sendRequest(body);
    return null;
  }

  @Override
  public Flowable<BRTMJsonModel> getObservableOfCustomCastReceive() {
    if (observableOfCustomCastReceive == null) {
      // Custom-cast frames are delivered separately from regular broadcasts.
      observableOfCustomCastReceive = Flowable.create(new BRTMWSResponseEmitterFlowable<>(this, BRTMJsonModel.class, LP_ROOM_SERVER_CUSTOM_CAST_RECEIVE), BackpressureStrategy.BUFFER);
    }
    return observableOfCustomCastReceive;
  }

  @Override
  public void requestCustomBroadcastCache(String key) {
    // The reply arrives on getObservableOfCustomCastCache.
    JsonObject body = new JsonObject();
    body.addProperty("message_type", LP_ROOM_SERVER_CUSTOM_CAST_CACHE_REQ);
    body.addProperty("key", key);
    sendRequest(body);
  }

  @Override
  public Flowable<BRTMJsonModel> getObservableOfCustomCastCache() {
    if (observableOfCustomCastCache == null) {
      observableOfCustomCastCache = Flowable.create(new BRTMWSResponseEmitterFlowable<>(this, BRTMJsonModel.class, LP_ROOM_SERVER_CUSTOM_CAST_CACHE_RES), BackpressureStrategy.BUFFER);
    }
    return observableOfCustomCastCache;
  }

  @Override
  public void requestPageChange(String documentId, int pageIndex) {
    // Dropped while documents are disabled, because the type starts with "page".
    JsonObject body = new JsonObject();
    body.addProperty("message_type", LP_ROOM_SERVER_PAGE_CHANGE_REQ);
    body.addProperty("doc_id", documentId);
    body.addProperty("page", pageIndex);
    // Example: ("0", 2) sends page 2 and page_id 2. Other documents send only doc_id and page.
    if ("0".equals(documentId)) {
      // 白板消息
      body.addProperty("page_id", pageIndex);
    }
    sendRequest(body);
  }

  @Override
  public Flowable<BRTMResRoomPageChangeModel> getObservableOfPageChange() {
    if (observableOfPageChange == null) {
      observableOfPageChange = BRTMFlowable.create(new BRTMWSResponseEmitterFlowable<>(this, BRTMResRoomPageChangeModel.class, LP_ROOM_SERVER_PAGE_CHANGE_RES));
    }
    return observableOfPageChange;
  }

  @Override
  public void requestAddWhiteboard() {
    // Only doc_id "0" is sent. The new page arrives as page_add on getObservableOfWhiteboardAdd.
    JsonObject body = new JsonObject();
    body.addProperty("message_type", LP_ROOM_SERVER_PAGE_ADD_TRIGGER);
    body.addProperty("doc_id", "0");
    sendRequest(body);
  }

  @Override
  public void requestDeleteWhiteboard(int pageId) {
    // pageId names the whiteboard page to remove, and the result comes back as page_del.
    JsonObject body = new JsonObject();
    body.addProperty("message_type", LP_ROOM_SERVER_PAGE_DEL_TRIGGER);
    body.addProperty("doc_id", "0");
    body.addProperty("page_id", pageId);
    sendRequest(body);
  }

  @Override
  public Flowable<BRTMResRoomWhiteboardModel> getObservableOfWhiteboardAdd() {
    // page_add and page_del both decode into BRTMResRoomWhiteboardModel.
    if (observableOfPageAdd == null) {
      observableOfPageAdd = BRTMFlowable.create(new BRTMWSResponseEmitterFlowable<>(this, BRTMResRoomWhiteboardModel.class, LP_ROOM_SERVER_PAGE_ADD));
    }
    return observableOfPageAdd;
  }

  @Override
  public Flowable<BRTMResRoomWhiteboardModel> getObservableOfWhiteboardDel() {
    if (observableOfPageDel == null) {
      observableOfPageDel = BRTMFlowable.create(new BRTMWSResponseEmitterFlowable<>(this, BRTMResRoomWhiteboardModel.class, LP_ROOM_SERVER_PAGE_DEL));
    }
    return observableOfPageDel;
  }

  @Override
  public Observable<BRTMResRoomDocAllModel> getObservableOfDocAll() {
    if (observableOfDocAll == null) {
      // Reply to requestDocAllReq.
      observableOfDocAll = BRTMObservable.create(new BRTMWSResponseEmitter<>(this, BRTMResRoomDocAllModel.class, LP_ROOM_SERVER_DOC_ALL_RES));
    }
    return observableOfDocAll;
  }

  @Override
  public void requestDocAdd(BRTMDocumentModel model) {
    JsonObject body = new JsonObject();
    body.addProperty("message_type", LP_ROOM_SERVER_DOC_ADD_REQ);
    // The model is serialized and its "id" member removed before sending.
    JsonObject jo = BRTMJsonUtils.toJsonObject(model);
    jo.remove("id");
    body.add("doc", jo);
    sendRequest(body);
  }

  @Override
  public void requestDocDelete(String docId) {
    JsonObject body = new JsonObject();
    // The deletion arrives as doc_del on getObservableOfDocDel.
    body.addProperty("message_type", LP_ROOM_SERVER_DOC_DEL_REQ);
    body.addProperty("doc_id", docId);
    sendRequest(body);
  }

  @Override
  public Flowable<BRTMResRoomDocAddModel> getObservableOfDocAdd() {
    if (observableOfDocAdd == null) {
      // doc_add, doc_del and doc_update each have their own cached Flowable.
      observableOfDocAdd = BRTMFlowable.create(new BRTMWSResponseEmitterFlowable<>(this, BRTMResRoomDocAddModel.class, LP_ROOM_SERVER_DOC_ADD_RES));
    }
    return observableOfDocAdd;
  }

  @Override
  public Flowable<BRTMResRoomDocDelModel> getObservableOfDocDel() {
    if (observableOfDocDel == null) {
      observableOfDocDel = BRTMFlowable.create(new BRTMWSResponseEmitterFlowable<>(this, BRTMResRoomDocDelModel.class, LP_ROOM_SERVER_DOC_DEL_RES));
    }
    return observableOfDocDel;
  }

  @Override
  public Flowable<BRTMResRoomDocUpdateModel> getObservableOfDocUpdate() {
    if (observableOfDocUpdate == null) {
      observableOfDocUpdate = BRTMFlowable.create(new BRTMWSResponseEmitterFlowable<>(this, BRTMResRoomDocUpdateModel.class, LP_ROOM_SERVER_DOC_UPDATE_RES));
    }
    return observableOfDocUpdate;
  }

  @Override
  public PublishSubject<String> getObservableOfJSCommandNotifier() {
    // Returns the raw-text subject itself, which completes after disconnect.
    return publishSubjectOfJsCommand;
  }

  @Override
  public void requestDocAllReq() {
    JsonObject body = new JsonObject();
    // The reply comes back as doc_all_res on getObservableOfDocAll.
    body.addProperty("message_type", LP_ROOM_SERVER_DOC_ALL_REQ);
    sendRequest(body);
  }

  @Override
  public void requestRTMAbilitiesChange(int abilities) {
    JsonObject body = new JsonObject();
    body.addProperty("message_type", LP_ROOM_SERVER_RTM_ABILITIES_CHANGE_REQ);
    // The abilities value is sent as the raw integer given.
    body.addProperty("rtm_abilities", abilities);
    sendRequest(body);
  }

  @Override
  public Observable<LPRTMAbilitiesChangeModel> getObservableOfRTMAbilitiesChange() {
    if (observableOfRTMAbilitiesChange == null) {
      // Reply to requestRTMAbilitiesChange.
      observableOfRTMAbilitiesChange = BRTMObservable.create(new BRTMWSResponseEmitter<>(this, LPRTMAbilitiesChangeModel.class,
          LP_ROOM_SERVER_RTM_ABILITIES_CHANGE_RES));
    }
    return observableOfRTMAbilitiesChange;
  }

  @Override
  public Observable<BRTMResRoomShapeMultipleModel> getObservableOfShapeAll() {
    if (observableOfShapeAll == null) {
      // Passes true as the emitter's fourth argument, as the add, append, delete and update
      // streams also do. The laser stream does not.
      observableOfShapeAll = BRTMObservable.create(new BRTMWSResponseEmitter<>(this, BRTMResRoomShapeMultipleModel.class, LP_ROOM_SERVER_SHAPE_ALL_RES, true));
    }
    return observableOfShapeAll;
  }

  @Override
  public Flowable<BRTMResRoomShapeSingleModel> getObservableOfShapeAdd() {
    if (observableOfShapeAdd == null) {
      observableOfShapeAdd = BRTMFlowable.create(new BRTMWSResponseEmitterFlowable<>(this, BRTMResRoomShapeSingleModel.class, LP_ROOM_SERVER_SHAPE_ADD, true));
    }
    return observableOfShapeAdd;
  }

  @Override
  public Flowable<BRTMResRoomShapeSingleModel> getObservableOfShapeAppend() {
    if (observableOfShapeAppend == null) {
      observableOfShapeAppend = BRTMFlowable.create(new BRTMWSResponseEmitterFlowable<>(this, BRTMResRoomShapeSingleModel.class, LP_ROOM_SERVER_SHAPE_APPEND, true));
    }
    return observableOfShapeAppend;
  }

  @Override
  public Flowable<BRTMResRoomShapeDelModel> getObservableOfShapeDel() {
    if (observableOfShapeDel == null) {
      observableOfShapeDel = BRTMFlowable.create(new BRTMWSResponseEmitterFlowable<>(this, BRTMResRoomShapeDelModel.class, LP_ROOM_SERVER_SHAPE_DEL, true));
    }
    return observableOfShapeDel;
  }

  @Override
  public Flowable<BRTMResRoomShapeMultipleModel> getObservableOfShapeUpdate() {
    if (observableOfShapeUpdate == null) {
      observableOfShapeUpdate = BRTMFlowable.create(new BRTMWSResponseEmitterFlowable<>(this, BRTMResRoomShapeMultipleModel.class, LP_ROOM_SERVER_SHAPE_UPDATE, true));
    }
    return observableOfShapeUpdate;
  }

  @Override
  public Flowable<BRTMResRoomShapeSingleModel> getObservableOfShapeLaser() {
    if (observableOfShapeLaser == null) {
      observableOfShapeLaser = BRTMFlowable.create(new BRTMWSResponseEmitterFlowable<>(this, BRTMResRoomShapeSingleModel.class, LP_ROOM_SERVER_SHAPE_LASER));
    }
    return observableOfShapeLaser;
  }

  @Override
  public void requestShapeAll(String documentId, int pageIndex) {
    // Defaults to an empty layer and the non-"s_" type, so no layer member is sent.
    requestShapeAll(documentId, pageIndex, "", false);
  }

  @Override
  public void requestShapeAll(String documentId, int pageIndex, String layer, boolean upgrade) {
    JsonObject body = new JsonObject();
    // With upgrade set, the type becomes "s_shape_all_req" and the layer is included.
    body.addProperty("message_type", upgrade ? "s_" + LP_ROOM_SERVER_SHAPE_ALL_REQ : LP_ROOM_SERVER_SHAPE_ALL_REQ);
    body.addProperty("doc_id", documentId);
    body.addProperty("page", pageIndex);
    if (upgrade) {
      body.addProperty("layer", layer);
    }
    sendRequest(body);
  }

  @Override
  public void requestShapeAdd(BRTMResRoomShapeSingleModel model, int hasAppend) {
    requestShapeAdd(model, hasAppend, false);
  }

  @Override
  public void requestShapeAdd(BRTMResRoomShapeSingleModel model, int hasAppend, boolean upgrade) {
    // The serialized model must have a "shape" object, because the code also reads
    // model.shape.text.
    JsonObject body = BRTMJsonUtils.toJsonObject(model);
    JsonObject shape = body.getAsJsonObject("shape");
    // The outgoing copy is changed: hasAppend is added, index is removed and doodleVersion is set
    // to 1.
    shape.addProperty("hasAppend", hasAppend);
    shape.remove("index");
    shape.addProperty("doodleVersion" , 1);
    // Font style members are removed when the shape has no text.
    if (model.shape.text == null) {
      shape.remove("fontItalic");
      shape.remove("fontWeight");
    }
    // Set after serializing, so it overrides any message_type the model may carry.
    body.addProperty("message_type", upgrade ? "s_" + LP_ROOM_SERVER_SHAPE_ADD_TRIGGER : LP_ROOM_SERVER_SHAPE_ADD_TRIGGER);
    sendRequest(body);
  }

  @Override
  public void requestShapeAppendAdd(BRTMResRoomShapeSingleModel model) {

    // Defaults to the non-"s_" type.
    requestShapeAppendAdd(model, false);
  }

  @Override
  public void requestShapeAppendAdd(BRTMResRoomShapeSingleModel model, boolean upgrade) {
    JsonObject body = BRTMJsonUtils.toJsonObject(model);
    JsonObject shape = body.getAsJsonObject("shape");
    // Append frames always leave out the font style members.
    shape.remove("fontItalic");
    shape.remove("fontWeight");
    body.addProperty("message_type", upgrade ? "s_" + LP_ROOM_SERVER_SHAPE_APPEND_TRIGGER : LP_ROOM_SERVER_SHAPE_APPEND_TRIGGER);
    sendRequest(body);
  }

  public void requestShapeDel(BRTMResRoomShapeDelModel model) {
    // Defaults to the non-"s_" type.
    requestShapeDel(model, false);
  }

  @Override
  public void requestShapeDel(BRTMResRoomShapeDelModel model, boolean upgrade) {
    JsonObject body = BRTMJsonUtils.toJsonObject(model);
    // The model is sent as serialized, with only the type added.
    body.addProperty("message_type", upgrade ? "s_" + LP_ROOM_SERVER_SHAPE_DEL_TRIGGER : LP_ROOM_SERVER_SHAPE_DEL_TRIGGER);
    sendRequest(body);
  }

  @Override
  public void requestShapeUpdate(BRTMResRoomShapeMultipleModel model) {
    // Defaults to the non-"s_" type.
    requestShapeUpdate(model, false);
  }

  @Override
  public void requestShapeUpdate(BRTMResRoomShapeMultipleModel model, boolean upgrade) {
    // Multiple-shape update. It uses the same request type as the single-shape overload below.
    JsonObject body = BRTMJsonUtils.toJsonObject(model);
    body.addProperty("message_type", upgrade ? "s_" + LP_ROOM_SERVER_SHAPE_UPDATE_TRIGGER : LP_ROOM_SERVER_SHAPE_UPDATE_TRIGGER);
    sendRequest(body);
  }

  @Override
  public void requestShapeUpdate(BRTMResRoomShapeSingleModel model) {
    // Defaults to the non-"s_" type.
    requestShapeUpdate(model, false);
  }

  public void requestShapeUpdate(BRTMResRoomShapeSingleModel model, boolean upgrade) {
    // Single-shape update, sent as serialized.
    JsonObject body = BRTMJsonUtils.toJsonObject(model);
    body.addProperty("message_type", upgrade ? "s_" + LP_ROOM_SERVER_SHAPE_UPDATE_TRIGGER : LP_ROOM_SERVER_SHAPE_UPDATE_TRIGGER);
    sendRequest(body);
  }

  @Override
  public void requestShapeLaserUpdate(BRTMResRoomShapeSingleModel model) {
    // Always uses the plain laser type, the same as calling the overload below with false.
    JsonObject body = BRTMJsonUtils.toJsonObject(model);
    body.addProperty("message_type", LP_ROOM_SERVER_SHAPE_LASER_TRIGGER);
    sendRequest(body);
  }

  @Override
  public void requestShapeLaserUpdate(BRTMResRoomShapeSingleModel model, boolean upgrade) {
    JsonObject body = BRTMJsonUtils.toJsonObject(model);
    body.addProperty("message_type", upgrade ? "s_" + LP_ROOM_SERVER_SHAPE_LASER_TRIGGER : LP_ROOM_SERVER_SHAPE_LASER_TRIGGER);
    sendRequest(body);
  }

  @Override
  public void requestUserSearch(String query, BRTMConstants.BRTMUserSearchType field, BRTMConstants.BRTMUserSearchSeq brtmUserSearchSeq) {
    JsonObject body = new JsonObject();
    // seq goes into the request; sendBRTMCommand filters replies on the BRTMCommand seq.
    body.addProperty("query", query);
    body.addProperty("field", field.getType());
    body.addProperty("seq", brtmUserSearchSeq.getSeq());
    body.addProperty("message_type", LP_ROOM_SERVER_USER_SEARCH_REQ);
    sendRequest(body);
  }

  @Override
  public Observable<BRTMUserSearchResModel> getObservableOfUserSearch() {
    if (observableOfUserSearch == null) {
      // All search replies share this stream, whichever seq they carry.
      observableOfUserSearch = BRTMObservable.create(new BRTMWSResponseEmitter<>(this, BRTMUserSearchResModel.class, LP_ROOM_SERVER_USER_SEARCH_RES));
    }
    return observableOfUserSearch;
  }

  @Override
  public void requestUserUpdate(String roomId, String userId, Map<String, Object> updateKeys) {
    // A null or empty map sends nothing.
    if (updateKeys == null || updateKeys.isEmpty()) {
      return;
    }
    JsonObject body = new JsonObject();
    body.addProperty("message_type", LP_ROOM_SERVER_USER_UPDATE_REQ);
    body.addProperty("class_id", roomId);
    body.addProperty("user_number", userId);
    // update_keys lists the map's keys, and "user" carries the same map as an object. userId is
    // sent in the user_number member.
    body.add("update_keys", BRTMJsonUtils.toJsonArray(new ArrayList<>(updateKeys.keySet())));
    body.add("user", BRTMJsonUtils.toJsonObject(updateKeys));
    sendRequest(body);
  }

  @Override
  public Observable<BRTMResUserUpdateModel> getObservableOfUserUpdate() {
    if (observableOfUserUpdate == null) {
      // user_update frames decoded into BRTMResUserUpdateModel.
      observableOfUserUpdate = BRTMObservable.create(new BRTMWSResponseEmitter<>(this, BRTMResUserUpdateModel.class, LP_ROOM_SERVER_USER_UPDATE_RES));
    }
    return observableOfUserUpdate;
  }

  @Override
  public void requestUserMore(int seq) {
    JsonObject body = new JsonObject();
    body.addProperty("message_type", LP_ROOM_SERVER_USER_MORE_REQ);
    // The seq argument goes out in the "count" member.
    body.addProperty("count", seq);
    sendRequest(body);
  }

  @Override
  public Observable<BRTMResRoomUserMoreModel> getObservableOfUserMore() {
    if (observableOfMoreUser == null) {
      // Reply to requestUserMore.
      observableOfMoreUser = BRTMObservable.create(new BRTMWSResponseEmitter<>(this, BRTMResRoomUserMoreModel.class, LP_ROOM_SERVER_USER_MORE_RES));
    }
    return observableOfMoreUser;
  }

  @Override
  public Flowable<BRTMResRoomUserInModel> getObservableOfUserIn() {
    if (observableOfUserIn == null) {
      // user_in and user_out use Flowable.create with BUFFER, like the broadcast streams.
      observableOfUserIn = Flowable.create(new BRTMWSResponseEmitterFlowable<>(this, BRTMResRoomUserInModel.class, LP_ROOM_SERVER_USER_IN), BackpressureStrategy.BUFFER);
    }
    return observableOfUserIn;
  }

  @Override
  public Flowable<BRTMResRoomModel> getObservableOfUserOut() {
    if (observableOfUserOut == null) {
      observableOfUserOut = Flowable.create(new BRTMWSResponseEmitterFlowable<>(this, BRTMResRoomModel.class, LP_ROOM_SERVER_USER_OUT), BackpressureStrategy.BUFFER);
    }
    return observableOfUserOut;
  }

  @Override
  public void setDocumentEnable(boolean enable) {
    // Takes effect at once for both inbound frames and outbound requests. Frames dropped while
    // disabled are not replayed.
    documentEnable = enable;
  }

  @Override
  public void login(String roomId, BRTMUserModel userModel, String inviteCode, String adminInviteCode, boolean clearDoc) {
    // Sends end_time 0.
    login(roomId, userModel, inviteCode, adminInviteCode, 0, clearDoc);
  }

  @Override
  public boolean isDocumentEnable() {
    // Reports the flag used by shouldInterceptSignal.
    return documentEnable;
  }
}
