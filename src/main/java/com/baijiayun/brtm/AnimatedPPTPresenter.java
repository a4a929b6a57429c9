/*
 * Bridges an animated PPT web page and the room's document view model. A subscription opened in
 * the constructor receives room commands on the main thread, caches the user list and document
 * list they carry, patches page ids of whiteboard documents, and forwards filtered messages to the
 * page wrapped as rs_receive. onJSCallBack handles messages coming back from the page: it answers
 * login, active user and document list requests from that cache, passes other room sends on to the
 * view model, and reports page events to the listener. destroy drops the view, context and
 * listener and disposes the subscription.
 */
package com.baijiayun.brtm;

import android.text.TextUtils;

import com.baijiayun.brtm.context.IBRTMSDKContext;
import com.baijiayun.brtm.models.doc.BRTMAnimPPTJSWrapperModel;
import com.baijiayun.brtm.models.doc.BRTMAnimPPTPageChangeEndModel;
import com.baijiayun.brtm.models.doc.BRTMDocumentModel;
import com.baijiayun.brtm.models.response.BRTMResRoomDocAllModel;
import com.baijiayun.brtm.ppt.listener.BRTMAnimPPTListener;
import com.baijiayun.brtm.util.BRTMJsonUtils;
import com.baijiayun.brtm.util.BRTMRxUtils;
import com.baijiayun.brtm.viewmodels.BRTMDocumentViewModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.json.JSONObject;

public class AnimatedPPTPresenter implements BRTMAnimatedPPTContract.Presenter {
    private BRTMAnimatedPPTContract.View view;
    private BRTMDocumentViewModel documentVM;
    private IBRTMSDKContext sdkContext;
    private Disposable subscription;
    private BRTMResRoomDocAllModel docAllRes;
    /**
     * Raw text of the latest user_active_res command, replayed to the page when it sends
     * user_active_req; null until one arrives.
     */
    private String activeUserMsg;
    /**
     * Document this presenter is bound to; while it is empty or null, page_change commands for any
     * document pass through and doc_add/doc_del are forwarded.
     */
    private String docId;
    private BRTMAnimPPTListener listener;
    /**
     * When false, page_change_trigger sends from the page are dropped instead of reaching the
     * room.
     */
    private boolean pageChangeInSync = true;

    public AnimatedPPTPresenter(BRTMAnimatedPPTContract.View view, IBRTMSDKContext sdkContext) {
        this.view = view;
        this.sdkContext = sdkContext;
        this.documentVM = sdkContext.getDocumentVM();
        // Starts from the view model's current document list and subscribes at once, so commands
        // are handled from construction until destroy.
        docAllRes = documentVM.getDocAllRes();
        subscribe();
    }

    /**
     * True when no document is bound or the ids match; with docId "abc", "abc" passes and "xyz"
     * does not, while with docId unset both pass.
     */
    private boolean isCurrentDoc(String docId) {
        return TextUtils.isEmpty(this.docId) || this.docId.equals(docId);
    }

    // 把消息封装到js协议里再发送给js
    private void sendRoomMessage(String message) {
        BRTMAnimPPTJSWrapperModel wrapperModel = new BRTMAnimPPTJSWrapperModel();
        // If parsing or serializing throws, the message is dropped here without reaching the view.
        try {
            wrapperModel.name = "rs_receive";
            wrapperModel.data = BRTMJsonUtils.toJsonObject(message);

            // Refreshes the cached document list on every forward, so a later doc_all_req reply
            // reflects the view model's current state.
            docAllRes = documentVM.getDocAllRes();
            if (view != null) {
                view.callJS(BRTMJsonUtils.toString(wrapperModel));
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void subscribe() {
        // observeOn puts every field update and callJS made here on the Android main thread.
        subscription = documentVM.getObservableOfJSCommandNotifier().observeOn(AndroidSchedulers.mainThread()).subscribe(s -> {
            try {
                JsonObject json = BRTMJsonUtils.toJsonObject(s);
                String messageType = json.get("message_type").getAsString();
                switch (messageType) {
                    case "user_active_res":
                        // Stored rather than forwarded; the page gets it only when it asks with
                        // user_active_req.
                        activeUserMsg = s;
                        break;
                    case "doc_all_res":
                        // Replaces the whole cache with the parsed list; this command is not
                        // forwarded.
                        docAllRes = BRTMJsonUtils.parseString(s, BRTMResRoomDocAllModel.class);
                        break;
                    case "page_change":
                        String docId = json.get("doc_id").getAsString();
                        // When a document is bound, page changes for other documents are not
                        // passed to the page.
                        if (!isCurrentDoc(docId)) {
                            break;
                        }
                        sendRoomMessage(s);
                        break;
                    case "page_add": {
                        // Appends page_id to documents with id "0"; the loop stops at the first
                        // document whose id is not "0", so only a leading run of them is patched.
                        // Example: [1,2] with page_id 9 becomes [1,2,9]; null ids become [9].
                        for (BRTMDocumentModel documentModel : docAllRes.docList) {
                            if (!"0".equals(documentModel.id)) {
                                break;
                            }
                            if (documentModel.pageInfoModel.pageIds != null) {
                                int[] ids = new int[documentModel.pageInfoModel.pageIds.length + 1];

                                System.arraycopy(documentModel.pageInfoModel.pageIds, 0
                                        , ids, 0, documentModel.pageInfoModel.pageIds.length);

                                ids[ids.length - 1] = json.get("page_id").getAsInt();

                                documentModel.pageInfoModel.pageIds = ids;
                            } else {
                                documentModel.pageInfoModel.pageIds = new int[]{json.get("page_id").getAsInt()};
                            }
                        }
                        // Forwarded after the cache update, so a doc_all_req answered afterwards
                        // already includes the new page.
                        sendRoomMessage(s);
                    }
                    break;
                    case "page_del": {
                        int delPageId = json.get("page_id").getAsInt();

                        // Walks the same leading run of "0" documents; each gets a copy one
                        // element shorter without delPageId, and documents with no ids are
                        // skipped.
                        for (BRTMDocumentModel documentModel : docAllRes.docList) {
                            if (!"0".equals(documentModel.id)) {
                                break;
                            }

                            if (documentModel.pageInfoModel.pageIds == null || documentModel.pageInfoModel.pageIds.length < 1) {
                                continue;
                            }

                            int count = documentModel.pageInfoModel.pageIds.length - 1;
                            int[] ids = new int[count];
                            int kept = 0;
                            for (int i = 0; i < documentModel.pageInfoModel.pageIds.length; i++) {
                                // kept < count keeps writes inside the shorter array; e.g. [3,5,7]
                                // with delPageId 5 gives count 2 and the result [3,7].
                                if (documentModel.pageInfoModel.pageIds[i] != delPageId && kept < count) {
                                    ids[kept++] = documentModel.pageInfoModel.pageIds[i];
                                }
                            }
                            documentModel.pageInfoModel.pageIds = ids;
                        }
                        sendRoomMessage(s);
                    }
                    break;
                    case "doc_add":
                    case "doc_del":
                        // Reloads the list from the view model instead of patching it.
                        docAllRes = documentVM.getDocAllRes();
                        // 未指定文档时才转发给 js
                        if (TextUtils.isEmpty(this.docId)) {
                            sendRoomMessage(s);
                        }
                        break;
                }
            } catch (Exception e) {
                // A command that lacks a field or fails to parse is skipped; later ones still arrive.
                BRTMLogger.e("js command " + e);
            }
        });
    }

    @Override
    public void setListener(BRTMAnimPPTListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPageChangeInSync(boolean pageChangeInSync) {
        this.pageChangeInSync = pageChangeInSync;
    }

    @Override
    public void setDocId(String docId) {
        this.docId = docId;
        BRTMLogger.d("setDocId " + docId);
        // Switching to a different document resets page and pageId to 0, so the next doc_all_req
        // reply starts that document at its first page; setting the same id keeps the current
        // position.
        if (!docAllRes.docId.equals(docId)) {
            docAllRes.docId = docId;
            docAllRes.page = 0;
            docAllRes.pageId = 0;
        }
    }

    @Override
    public void onJSCallBack(String message) {
        BRTMLogger.e("onJSCallBack " + message);

        try {
            JSONObject object = new JSONObject(message);
            String name = object.getString("name");
            // A "log" message is taken as the page having connected and ends handling.
            if ("log".equals(name)) {
                view.onClassRoomConnect();
                return;
            }
            // Other messages are parsed through Gson into a wrapper whose name picks the branch
            // and whose data carries the payload.
            BRTMAnimPPTJSWrapperModel jsWrapperModel = BRTMJsonUtils.parseString(message, BRTMAnimPPTJSWrapperModel.class);
            JsonElement jsonElement = jsWrapperModel.data.get("use_relative_page");
            if (null != jsonElement) {
                jsonElement.getAsInt();
            }

            switch (jsWrapperModel.name) {
                case "ms_send":
                    // Only server_info_req is answered, with the master server info wrapped as
                    // ms_receive; other ms_send types are ignored.
                    if ("server_info_req".equals(jsWrapperModel.data.get("message_type").getAsString())) {
                        BRTMAnimPPTJSWrapperModel serverInfoReply = new BRTMAnimPPTJSWrapperModel();
                        serverInfoReply.name = "ms_receive";
                        serverInfoReply.data = BRTMJsonUtils.toJsonObject(sdkContext.getMasterServerInfo());
                        view.callJS(BRTMJsonUtils.toString(serverInfoReply));
                    }
                    break;
                case "rs_send":
                    String messageType = jsWrapperModel.data.get("message_type").getAsString();
                    switch (messageType) {
                        // Login, active user and document list requests are answered locally from
                        // the SDK context and caches instead of going to the room.
                        case "login_req":
                            BRTMAnimPPTJSWrapperModel loginReply = new BRTMAnimPPTJSWrapperModel();
                            loginReply.name = "rs_receive";
                            loginReply.data = BRTMJsonUtils.toJsonObject(sdkContext.getRoomLoginModel());
                            view.callJS(BRTMJsonUtils.toString(loginReply));
                            break;
                        case "user_active_req":
                            BRTMAnimPPTJSWrapperModel activeUserReply = new BRTMAnimPPTJSWrapperModel();
                            activeUserReply.name = "rs_receive";
                            activeUserReply.data = BRTMJsonUtils.toJsonObject(activeUserMsg);
                            view.callJS(BRTMJsonUtils.toString(activeUserReply));
                            break;
                        case "doc_all_req":
                            BRTMAnimPPTJSWrapperModel docAllReply = new BRTMAnimPPTJSWrapperModel();
                            docAllReply.name = "rs_receive";
                            docAllReply.data = BRTMJsonUtils.toJsonObject(docAllRes);
                            view.callJS(BRTMJsonUtils.toString(docAllReply));
                            break;
                        // With sync on, this case falls through to default and goes to the room
                        // like any other rs_send; with sync off it is dropped.
                        case "page_change_trigger":
                            if (!pageChangeInSync) {
                                break;
                            }
                        default:
                            // Sends the payload JSON unchanged through the view model.
                            documentVM.sendJsCommand(jsWrapperModel.data.toString());
                            break;
                    }
                    break;
                // Each listener event is skipped when no listener is set; a missing field throws
                // and is logged by the catch below.
                case "page_change_start": {
                    if (listener != null) {
                        listener.onPageChangeStarted(jsWrapperModel.data.get("is_step_change").getAsBoolean());
                    }
                    break;
                }
                case "page_change_end": {
                    if (listener != null) {
                        BRTMAnimPPTPageChangeEndModel pageChangeEndModel = BRTMJsonUtils.parseJsonObject(jsWrapperModel.data, BRTMAnimPPTPageChangeEndModel.class);
                        listener.onPageChangeEnd(pageChangeEndModel);
                    }
                    break;
                }
                case "size_change":
                    if (listener != null) {
                        int width = jsWrapperModel.data.get("width").getAsInt();
                        int height = jsWrapperModel.data.get("height").getAsInt();
                        listener.onPageSizeChanged(width, height);
                    }
                    break;
                case "max_page_change":
                    if (listener != null) {
                        // Read through org.json, not Gson; a missing max_page throws and is
                        // logged below.
                        JSONObject data = object.getJSONObject("data");
                        int maxPage = data.getInt("max_page");
                        listener.onMaxPageChanged(maxPage);
                    }
                    break;
                case "page_count_change":
                    if (listener != null) {
                        String targetDocId = jsWrapperModel.data.get("doc_id").getAsString();
                        int pageCount = jsWrapperModel.data.get("page_count").getAsInt();
                        listener.onPageCountChanged(targetDocId, pageCount);
                    }
                    break;
            }
        } catch (Exception e) {
            BRTMLogger.e("onJSCallBack " + e);
        }
    }

    @Override
    public void destroy() {
        // With the view cleared, later forwards skip callJS; disposing the subscription ends
        // command delivery.
        sdkContext = null;
        view = null;
        listener = null;
        BRTMRxUtils.dispose(subscription);
    }
}
