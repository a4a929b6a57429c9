/*
 * Keeps a flat, page-by-page list of a room's whiteboards and documents in step with room-server
 * signals, tracks which page is shown, and republishes list, page-change and page-delete events
 * through KVO subjects. The constructor subscribes to the server streams on the main thread. Each
 * handler first updates mDocList and the docAllModel snapshot, then the document listener is told.
 * Whiteboard entries (docId "0") are expected at the front of the list, since counting, inserting
 * and index lookups only walk that leading run. Upload, conversion-progress and remark requests go
 * to the web server, and their disposables are held in compositeDisposable.
 */
package com.baijiayun.brtm.viewmodels;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.baijiahulian.common.networkv2.BJProgressCallback;
import com.baijiahulian.common.networkv2.HttpException;
import com.baijiayun.brtm.context.BRTMConstants;
import com.baijiayun.brtm.context.BRTMError;
import com.baijiayun.brtm.context.IBRTMSDKContext;
import com.baijiayun.brtm.listener.IBRTMResponseCallback;
import com.baijiayun.brtm.models.BRTMUploadDocModel;
import com.baijiayun.brtm.models.doc.BRTMDocExtraModel;
import com.baijiayun.brtm.models.doc.BRTMDocModel;
import com.baijiayun.brtm.models.doc.BRTMDocTranslateProgressModel;
import com.baijiayun.brtm.models.doc.BRTMDocumentImageModel;
import com.baijiayun.brtm.models.doc.BRTMDocumentModel;
import com.baijiayun.brtm.models.doc.BRTMResRoomDocUpdateModel;
import com.baijiayun.brtm.models.doc.BRTMResRoomPageChangeModel;
import com.baijiayun.brtm.models.doc.LPRTMAbilitiesChangeModel;
import com.baijiayun.brtm.models.response.BRTMRemarkInfoModel;
import com.baijiayun.brtm.models.response.BRTMResRoomDocAddModel;
import com.baijiayun.brtm.models.response.BRTMResRoomDocAllModel;
import com.baijiayun.brtm.models.response.BRTMResRoomDocDelModel;
import com.baijiayun.brtm.models.response.BRTMResRoomWhiteboardModel;
import com.baijiayun.brtm.models.room.BRTMRoomInfo;
import com.baijiayun.brtm.util.BRTMJsonUtils;
import com.baijiayun.brtm.util.BRTMKVOSubject;
import com.baijiayun.brtm.util.BRTMUtils;
import com.baijiayun.brtm.viewmodels.interfaces.IBRTMDocumentManager;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BRTMDocumentViewModel extends BRTMBaseViewModel implements IBRTMDocumentManager {

    /**
     * Upper bound checked by addPageToDocument against getWhiteboardCount, so it limits only the
     * leading run of whiteboard entries.
     */
    private static final int MAX_WHITEBOARD_COUNT = 10;
    /**
     * Cooldown in milliseconds, compared with the difference between System.currentTimeMillis and
     * the last add or delete timestamp.
     */
    private static final int WHITEBOARD_OPERATE_COOL_DOWN_DURATION = 500;
    /**
     * One entry per displayed page, where page is the list position and index is the position
     * inside its own document. Copy-on-write lets the for-each loops in handleWhiteboardDelete and
     * handleDocDelete remove entries while iterating without a ConcurrentModificationException.
     */
    private final List<BRTMDocModel> mDocList = new CopyOnWriteArrayList<>();
    /**
     * Last full room snapshot, patched by doc add/delete and page-change signals so that
     * getDocAllRes and getInitialPageModel see current values; its page field keeps the
     * in-document page, not a list position.
     */
    private BRTMResRoomDocAllModel docAllModel = new BRTMResRoomDocAllModel();

    private BRTMKVOSubject<BRTMResRoomPageChangeModel> kvoOfPageChange = new BRTMKVOSubject<>();
    private BRTMKVOSubject<String> kvoOfDocListChange = new BRTMKVOSubject<>();
    private BRTMKVOSubject<BRTMResRoomPageChangeModel> kvoOfPageDelete = new BRTMKVOSubject<>();


    /**
     * Stays null until notifyPageChanged, handlePageChange or getInitialPageModel sets it;
     * handleWhiteboardDelete and handleDocDelete read its docId and page.
     */
    private BRTMResRoomPageChangeModel currentPageModel;
    /**
     * Applied only when whiteboard entries are built, so entries already in mDocList keep their
     * old url after the setter is called.
     */
    private String whiteboardBackgroundUrl;

    /**
     * Both timestamps start at 0, so the first add or delete call always passes the cooldown
     * check.
     */
    private long lastAddPageTimestamp;
    private long lastDeletePageTimestamp;


    /**
     * Subscribing here means only signals emitted after construction reach the handlers.
     */
    public BRTMDocumentViewModel(IBRTMSDKContext lpsdkContext) {
        super(lpsdkContext);
        subscribe();
    }

    /**
     * The handlers run on the main thread, and each one changes local state before calling the
     * listener, so a listener that reads getDocumentList sees the updated list.
     */
    private void subscribe() {
        compositeDisposable.add(getLPSDKContext().getRoomServer().getObservableOfWhiteboardAdd()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                    handleWhiteboardAdd(model);
                    if (getLPSDKContext().getDocumentListener() != null)
                        getLPSDKContext().getDocumentListener().onWhiteboardPageAdded();
                }));
        compositeDisposable.add(getLPSDKContext().getRoomServer().getObservableOfWhiteboardDel()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                    handleWhiteboardDelete(model);
                    if (getLPSDKContext().getDocumentListener() != null)
                        getLPSDKContext().getDocumentListener().onWhiteboardPageDeleted();
                }));
        compositeDisposable.add(getLPSDKContext().getRoomServer().getObservableOfDocAll()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                    // The snapshot is replaced even when its docList is null; in that case
                    // handleDocAllRes leaves mDocList unchanged.
                    docAllModel = model;
                    handleDocAllRes(model);
                    if (getLPSDKContext().getDocumentListener() != null)
                        getLPSDKContext().getDocumentListener().onAllDocumentsReceived(model);
                }));
        compositeDisposable.add(getLPSDKContext().getRoomServer().getObservableOfDocAdd()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                    handleDocAdd(model);
                    if (getLPSDKContext().getDocumentListener() != null)
                        getLPSDKContext().getDocumentListener().onDocumentAdded(model);
                }));
        compositeDisposable.add(getLPSDKContext().getRoomServer().getObservableOfDocDel()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                    handleDocDelete(model);
                    if (getLPSDKContext().getDocumentListener() != null)
                        getLPSDKContext().getDocumentListener().onDocumentDeleted(model);
                }));
        compositeDisposable.add(getLPSDKContext().getRoomServer().getObservableOfDocUpdate()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                    handleDocUpdate(model);
                    if (getLPSDKContext().getDocumentListener() != null)
                        getLPSDKContext().getDocumentListener().onDocumentUpdated(model);
                }));
        // Page changes go only to kvoOfPageChange; no document-listener callback is made.
        compositeDisposable.add(getLPSDKContext().getRoomServer().getObservableOfPageChange()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePageChange));
        compositeDisposable.add(getLPSDKContext().getRoomServer().getObservableOfRTMAbilitiesChange()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                    // bit 0 of the abilities flags marks the document service
                    boolean enable = (model.rtmAbilities & 0x1) == 0x1;
                    // The room server is told about the service state before the listener,
                    // together with the sender's number.
                    getLPSDKContext().getRoomServer().setDocumentEnable(enable);
                    if (getLPSDKContext().getDocumentListener() != null)
                        getLPSDKContext().getDocumentListener().onDocumentServiceEnable(enable, model.getSignalSender().number);
                }));
    }

    /**
     * Only whiteboard signals with a non-negative pageId are handled. A non-empty list is required
     * because the new entry is copied from the first entry.
     */
    private void handleWhiteboardAdd(BRTMResRoomWhiteboardModel model) {
        if (!"0".equals(model.docId) || model.pageId < 0)
            return;
        if (BRTMUtils.isEmptyList(mDocList))
            return;
        int lastWhiteboardIndex = 0;
        // Ends on the last entry of the leading whiteboard run; for [wb, wb, doc] it gives 1, so
        // the new page goes to position 2, just before the document.
        for (int i = 0; i < mDocList.size() && "0".equals(mDocList.get(i).docId); i++)
            lastWhiteboardIndex = i;
        //插入docList
        BRTMDocModel newDoc = BRTMDocModel.copy(mDocList.get(0));
        // The same value serves as the whiteboard's index and as its list insert position, which
        // holds only because the whiteboards start at position 0.
        newDoc.index = lastWhiteboardIndex + 1;
        newDoc.docId = model.docId;
        newDoc.pageId = model.pageId;
        if (!TextUtils.isEmpty(whiteboardBackgroundUrl))
            newDoc.url = whiteboardBackgroundUrl;
        mDocList.add(newDoc.index, newDoc);

        // 更新mDocList 中的page值
        for (int i = 0; i < mDocList.size(); i++)
            mDocList.get(i).page = i;

        kvoOfDocListChange.setParameter(model.docId);
    }

    /**
     * Removes the matching whiteboard entry, renumbers the list and, when needed, moves the viewer
     * off the removed page through kvoOfPageDelete.
     */
    private void handleWhiteboardDelete(BRTMResRoomWhiteboardModel model) {
        //最后一个白板不可以删除
        if (mDocList.size() <= 1)
            return;
        int deletePosition = 0;
        for (BRTMDocModel docModel : mDocList) {
            // Incremented before the match test, so deletePosition is the 1-based position of the
            // removed entry, or the list size when nothing matched.
            deletePosition++;
            if (docModel.docId.equals(model.docId) && docModel.pageId == model.pageId) {
                mDocList.remove(docModel);
                break;
            }
        }
        // Renumbering: page becomes the list position, and index restarts at 0 whenever docId
        // changes, so [wb, wb, A, A] gets indexes 0,1,0,1.
        String lastDocId = mDocList.get(0).docId;
        int index = 0;
        for (int i = 0; i < mDocList.size(); i++) {
            BRTMDocModel docModel = mDocList.get(i);
            docModel.page = i;
            docModel.index = index++;
            if (!lastDocId.equals(docModel.docId)) {
                docModel.index = 0;
                index = 1;
                lastDocId = docModel.docId;
            }
        }//处理完mDocList
        kvoOfDocListChange.setParameter(model.docId);//发送至上层
        // If the viewer was on a whiteboard at or after the removed page, they are moved to the
        // entry that now fills that position, or to the last whiteboard if the removed one was
        // last. For example, with pageIds [1,2,3], deleting 2 gives deletePosition 2, so page 1
        // is selected with pageId 3.
        if (BRTMUtils.equals(this.currentPageModel.docId, "0") && currentPageModel.page >= deletePosition - 1) {
            // Clamped to the last whiteboard, so deleting the final one of three (deletePosition
            // 3, two left) selects page 1 rather than a document entry.
            int deletedPage = Math.min(deletePosition > 0 ? deletePosition - 1 : 0, getWhiteboardCount() - 1);
            BRTMResRoomPageChangeModel pageModel = new BRTMResRoomPageChangeModel();
            pageModel.docId = currentPageModel.docId;
            pageModel.page = deletedPage;
            pageModel.pageId = mDocList.get(deletedPage).pageId;
            pageModel.userId = model.userId;
            // A separate subject is used and currentPageModel is not changed here; subscribers
            // decide whether to switch pages.
            kvoOfPageDelete.setParameter(pageModel);//发送至上层
        }
    }

    /**
     * Rebuilds mDocList from the full snapshot: one entry per page for paged documents, one per
     * pageId for the whiteboard (or one with pageId 0 when there are none), and one entry with
     * pageId -1 for any other single-page file.
     */
    private void handleDocAllRes(BRTMResRoomDocAllModel docAllRes) {
        if (docAllRes == null || docAllRes.docList == null)
            return;
        mDocList.clear();
        for (BRTMDocumentModel doc : docAllRes.docList) {
            if (doc.pageInfoModel.isDoc) {
                for (int i = 0; i < doc.pageInfoModel.totalPages; i++) {
                    // Each page is appended, so its page value is the list size before the add,
                    // which keeps page equal to the list position.
                    BRTMDocModel docModel = BRTMDocModel.transfer(doc, i);
                    docModel.page = mDocList.size();
                    mDocList.add(docModel);
                }
            } else {
                if ("0".equals(doc.id)) {
                    if (doc.pageInfoModel.pageIds != null && doc.pageInfoModel.pageIds.length > 0) {
                        for (int i = 0; i < doc.pageInfoModel.pageIds.length; i++) {
                            BRTMDocModel docModel = BRTMDocModel.transfer(doc);
                            docModel.index = i;
                            docModel.pageId = doc.pageInfoModel.pageIds[i];
                            docModel.page = mDocList.size();
                            if (!TextUtils.isEmpty(whiteboardBackgroundUrl))
                                docModel.url = whiteboardBackgroundUrl;
                            mDocList.add(docModel);
                        }
                    } else {
                        BRTMDocModel docModel = BRTMDocModel.transfer(doc);
                        docModel.index = 0;
                        docModel.pageId = 0;
                        docModel.page = mDocList.size();
                        if (!TextUtils.isEmpty(whiteboardBackgroundUrl))
                            docModel.url = whiteboardBackgroundUrl;
                        mDocList.add(docModel);
                    }
                } else {
                    BRTMDocModel docModel = BRTMDocModel.transfer(doc);
                    docModel.pageId = -1;
                    docModel.index = 0;
                    docModel.page = mDocList.size();
                    mDocList.add(docModel);
                }
            }
        }
        // The list is published and rebuilt before notifyPageChanged runs, because getPageIndex
        // maps the server's page onto the new list.
        kvoOfDocListChange.setParameter(docAllRes.docId);//发送至上层
        notifyPageChanged(docAllRes.docId, docAllRes.page, docAllRes.pageId);
    }

    /**
     * Appends the new document's pages at the end of the list and records the document in the
     * snapshot; nothing happens if no page info was sent.
     */
    private void handleDocAdd(BRTMResRoomDocAddModel model) {
        BRTMDocumentModel docModel = model.doc;
        //不存在page num信息
        if (docModel.pageInfoModel == null)
            return;
        if (docModel.pageInfoModel.isDoc) {
            for (int i = 0; i < model.doc.pageInfoModel.totalPages; i++) {
                BRTMDocModel newModel = BRTMDocModel.transfer(model.doc, i);
                newModel.page = mDocList.size();
                newModel.index = i;
                mDocList.add(newModel);
            }

        } else {
            BRTMDocModel newModel = BRTMDocModel.transfer(docModel);
            if ("0".equals(newModel.docId))
                newModel.pageId = model.doc.pageInfoModel.pageIds == null ? 0 : model.doc.pageInfoModel.pageIds[0];
            newModel.page = mDocList.size();
            newModel.index = 0;
            newModel.totalPage = 1;
            mDocList.add(newModel);
        }
        kvoOfDocListChange.setParameter(model.doc.id);//发送至上层
        // Keeps the snapshot's docList in step so that later getDocAllRes calls include the added
        // document.
        docAllModel.docList.add(model.doc);
    }

    private void handleDocDelete(BRTMResRoomDocDelModel model) {
        // Read before removal, because afterwards no entry with that docId is left to compare
        // against.
        boolean isCurrentDoc = BRTMUtils.equals(currentPageModel.docId, model.docId);
        for (BRTMDocModel docModel : mDocList) {
            if (BRTMUtils.equals(docModel.docId, model.docId)) {
                // Every entry of the document is removed, not only the first, since the loop does
                // not break.
                mDocList.remove(docModel);
            }
        }
        if (isCurrentDoc && !mDocList.isEmpty()) {
            // When the shown document is deleted, the viewer moves to page 0 of whatever entry is
            // now first.
            notifyPageChanged(mDocList.get(0).docId, 0, mDocList.get(0).pageId);
        }
        for (int i = 0; i < mDocList.size(); i++) {
            BRTMDocModel docModel = mDocList.get(i);
            docModel.page = i;//docment page
        }
        kvoOfDocListChange.setParameter(model.docId);//发送至上层
        // Only the first snapshot document with that id is removed, and the break ends the loop
        // right after the removal.
        for (BRTMDocumentModel docModel : docAllModel.docList) {
            if (BRTMUtils.equals(docModel.id, model.docId)) {
                docAllModel.docList.remove(docModel);
                break;
            }
        }
    }

    /**
     * Only the first entry with the docId gets the new page, step and scrollTop, and only when
     * both extra models exist.
     */
    private void handleDocUpdate(BRTMResRoomDocUpdateModel model) {
        for (BRTMDocModel docModel : mDocList) {
            if (model.docId.equals(docModel.docId)) {
                if (docModel.docExtraModel != null && model.docUpdateExtraModel != null) {
                    docModel.docExtraModel.page = model.docUpdateExtraModel.page;
                    docModel.docExtraModel.step = model.docUpdateExtraModel.step;
                    docModel.docExtraModel.scrollTop = model.docUpdateExtraModel.scrollTop;
                }
                break;
            }
        }
    }

    /**
     * The snapshot keeps the raw in-document page, and its pageId changes only for whiteboards,
     * whose pages are told apart by pageId.
     */
    private void handlePageChange(BRTMResRoomPageChangeModel pageChangeModel) {
        docAllModel.page = pageChangeModel.page;
        docAllModel.docId = pageChangeModel.docId;
        docAllModel.step = pageChangeModel.step;
        if (pageChangeModel.docId.equals("0")) {
            docAllModel.pageId = pageChangeModel.pageId;
        }
        // The incoming object itself becomes current and is published after its page is turned
        // into a list position, so subscribers receive the list position.
        currentPageModel = pageChangeModel;
        currentPageModel.page = getPageIndex(currentPageModel);
        kvoOfPageChange.setParameter(pageChangeModel);//发送至上层
    }

    /**
     * The page argument is the page within the document. The stored page is recomputed from it,
     * docId and pageId as a list position. Nothing is published when all three values match.
     */
    private void notifyPageChanged(String docId, int page, int pageId) {
        // Created on first use so the first notification after a full rebuild can be compared and
        // stored.
        if (currentPageModel == null)
            currentPageModel = new BRTMResRoomPageChangeModel();
        if (!BRTMUtils.equals(currentPageModel.docId, docId)
                || currentPageModel.page != page
                || currentPageModel.pageId != pageId) {
            currentPageModel.docId = docId;
            currentPageModel.pageId = pageId;
            currentPageModel.page = page;
            // The raw page is stored first because getPageIndex reads it, both for an empty docId
            // and when matching a document entry's index.
            currentPageModel.page = getPageIndex(currentPageModel);
            kvoOfPageChange.setParameter(currentPageModel);
        }
    }

    /**
     * Counts only the leading run of whiteboard entries; for [wb, wb, doc, wb] it returns 2.
     */
    private int getWhiteboardCount() {
        int count = 0;
        for (BRTMDocModel brtmDocModel : mDocList) {
            if (brtmDocModel.docId.equals("0")) {
                count++;
            } else {
                break;
            }
        }
        return count;
    }

    /**
     * For whiteboards, the result is the position of the matching pageId among the leading
     * whiteboards. It falls back to 0 when the scan reaches another document, and equals the
     * whiteboard count if nothing matched. For other documents, the list is searched for the entry
     * with that docId and index (page is the page within the document); if none is found, the list
     * size is returned. For an empty docId, page is returned unchanged.
     */
    private int getPageIndex(BRTMResRoomPageChangeModel pageModel) {
        int index = 0;
        if (!TextUtils.isEmpty(pageModel.docId)) {
            // Whiteboard example: with leading pageIds [1,3,5], pageId 3 gives index 1.
            if (pageModel.docId.equals("0")) {
                for (BRTMDocModel docModel : mDocList) {
                    if (!docModel.docId.equals(pageModel.docId)) {
                        index = 0;
                        break;
                    } else if (docModel.pageId == pageModel.pageId) {
                        break;
                    } else {
                        index++;
                    }
                }
            } else {
                // Document example: for [wb, A index 0, A index 1], docId A with page 1 gives
                // index 2.
                for (BRTMDocModel docModel : mDocList) {
                    if (docModel.docId.equals(pageModel.docId) && docModel.index == pageModel.page)
                        break;
                    index++;
                }
            }
        } else {
            index = pageModel.page;
        }
        return index;
    }

    /**
     * The local list does not change here; it changes only when a doc-delete signal arrives and
     * handleDocDelete runs.
     */
    @Override
    public void requestDocumentDelete(String docId) {
        getLPSDKContext().getRoomServer().requestDocDelete(docId);
    }

    @Override
    public List<BRTMDocModel> getDocumentList(String docId) {
        // An empty docId returns the live backing list, not a copy, so the caller sees later
        // updates and any change made through it alters this view model's state.
        if (TextUtils.isEmpty(docId))
            return mDocList;
        List<BRTMDocModel> result = new ArrayList<>();
        for (BRTMDocModel docModel : mDocList) {
            if (docModel.docId.equals(docId)) {
                result.add(docModel);
            }
        }
        return result;
    }

    /**
     * Returns null when the request is sent and a BRTMError otherwise. The new page appears only
     * when a whiteboard-add signal reaches handleWhiteboardAdd.
     */
    public BRTMError addPageToDocument(String docId) {
        if (System.currentTimeMillis() - lastAddPageTimestamp < WHITEBOARD_OPERATE_COOL_DOWN_DURATION) {
            return BRTMError.getNewError(3003, "每2秒只能操作1次");
        }
        // The timestamp is stored before the count check, so a call rejected for too many
        // whiteboards still starts the cooldown.
        lastAddPageTimestamp = System.currentTimeMillis();
        if (getWhiteboardCount() >= MAX_WHITEBOARD_COUNT) {
            return BRTMError.getNewError(3001, "超过最大白板数");
        }
        getLPSDKContext().getRoomServer().requestAddWhiteboard();
        return null;
    }

    /**
     * The page value goes straight to the room server with no local range check;
     * handleWhiteboardDelete still keeps at least one entry.
     */
    public BRTMError deletePageFromDocument(String docId, int page) {
        if (System.currentTimeMillis() - lastDeletePageTimestamp < WHITEBOARD_OPERATE_COOL_DOWN_DURATION) {
            return BRTMError.getNewError(3003, "每2秒只能操作1次");
        }
        lastDeletePageTimestamp = System.currentTimeMillis();
        getLPSDKContext().getRoomServer().requestDeleteWhiteboard(page);
        return null;
    }

    @Override
    public BRTMError uploadDocument(String filePath, boolean isAnimation, BJProgressCallback callback) {
        if (!new File(filePath).exists())
            return new BRTMError(4000, "文件路径非法");
        if (isAnimation) {
            if (!BRTMUtils.checkAnimFilePathValid(filePath))
                return new BRTMError(2001, "动效文档不支持此格式");
        } else {
            if (!BRTMUtils.checkStaticFilePathValid(filePath))
                return new BRTMError(2002, "静态文档不支持此格式");
        }
        boolean imageFile = BRTMUtils.isImageFile(filePath);
        BRTMRoomInfo roomInfo = getLPSDKContext().getRoomInfo();
        Disposable disposable = getLPSDKContext().getBrtmWebServer()
                .requestUploadDocumentWithProgress(roomInfo.roomToken, roomInfo.jwt,
                        roomInfo.roomId, filePath, isAnimation, imageFile)
                .subscribe(callback::onResponse, throwable -> callback.onFailure(new HttpException(-1, throwable.getMessage())));
        compositeDisposable.add(disposable);
        return null;
    }

    @Override
    public void requestDocumentTransferProgress(String fid, final IBRTMResponseCallback<BRTMDocTranslateProgressModel> callback) {
        Disposable disposable = getLPSDKContext().getBrtmWebServer()
                .requestTransferProgress(getLPSDKContext().getRoomInfo().roomId, getLPSDKContext().getRoomInfo().roomToken, fid)
                .subscribe(body -> {
                    BRTMDocTranslateProgressModel progressModel;
                    if (body.data instanceof JsonNull) {
                        progressModel = new BRTMDocTranslateProgressModel();
                        progressModel.progress = -1;
                        progressModel.fid = fid;
                    } else {
                        JsonObject jsonObject = (JsonObject) body.data;
                        progressModel = BRTMJsonUtils.parseJsonObject(jsonObject.get(fid).getAsJsonObject(), BRTMDocTranslateProgressModel.class);
                    }
                    callback.onResponse(progressModel);
                }, throwable -> callback.onFailure(BRTMError.getNewError(-1, throwable)));
        compositeDisposable.add(disposable);
    }

    @Override
    public void requestTransferredDocument(BRTMUploadDocModel docFile, final IBRTMResponseCallback<BRTMDocumentModel> callback) {
        if (BRTMUtils.isImageFile(docFile.fext)) {
            BRTMDocumentModel documentModel = new BRTMDocumentModel();
            documentModel.number = String.valueOf(docFile.fileId);
            documentModel.ext = docFile.fext;
            documentModel.name = docFile.name;
            BRTMDocumentModel.BRTMDocPageInfoModel pageInfo = new BRTMDocumentModel.BRTMDocPageInfoModel();
            pageInfo.width = docFile.width;
            pageInfo.height = docFile.height;
            pageInfo.totalPages = 1;
            pageInfo.urlPrefix = docFile.url;
            pageInfo.isDoc = false;
            pageInfo.url = docFile.url;
            documentModel.pageInfoModel = pageInfo;
            getLPSDKContext().getRoomServer().requestDocAdd(documentModel);
            // The callback runs right after the add request is sent, not after the server confirms
            // it.
            callback.onResponse(documentModel);
        } else {
            Disposable disposable = getLPSDKContext().getBrtmWebServer()
                    .requestDocumentImages(getLPSDKContext().getRoomInfo().roomId, getLPSDKContext().getRoomInfo().roomToken, String.valueOf(docFile.fileId))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(body -> {
                        JsonObject jsonObject = (JsonObject) body.data;
                        BRTMDocumentImageModel doc = BRTMJsonUtils.parseJsonObject(jsonObject.get(String.valueOf(docFile.fileId)).getAsJsonArray().get(0).getAsJsonObject(), BRTMDocumentImageModel.class);
                        // If parsing gives null, neither callback is invoked and no add request is
                        // made.
                        if (doc != null) {
                            BRTMDocumentModel documentModel = new BRTMDocumentModel();
                            documentModel.number = String.valueOf(docFile.fileId);
                            documentModel.ext = docFile.fext;
                            documentModel.name = docFile.name;
                            BRTMDocExtraModel extraModel = new BRTMDocExtraModel();
                            // A new document starts visible at page 0, step 0.
                            extraModel.page = 0;
                            extraModel.step = 0;
                            extraModel.visible = 1;
                            documentModel.extraModel = extraModel;
                            BRTMDocumentModel.BRTMDocPageInfoModel pageInfo = new BRTMDocumentModel.BRTMDocPageInfoModel();
                            pageInfo.width = doc.width;
                            pageInfo.height = doc.height;
                            pageInfo.totalPages = doc.totalPages;
                            pageInfo.urlPrefix = doc.urlPrefix;
                            pageInfo.isDoc = doc.isDoc;
                            documentModel.pageInfoModel = pageInfo;
                            documentModel.remarkInfo = doc.remarkInfo;
                            // pptUrl is set only for a non-empty HTML url, so the model's own
                            // value is kept otherwise.
                            if (!TextUtils.isEmpty(doc.pptHtmlUrl))
                                documentModel.pptUrl = doc.pptHtmlUrl;
                            getLPSDKContext().getRoomServer().requestDocAdd(documentModel);//上传成功回调
                            callback.onResponse(documentModel);
                        }
                    }, throwable -> callback.onFailure(BRTMError.getNewError(-1, throwable)));
            compositeDisposable.add(disposable);
        }
    }

    @Override
    public void requestDocumentRemark(String docId, IBRTMResponseCallback<BRTMRemarkInfoModel> callback) {
        Disposable disposable = getLPSDKContext().getBrtmWebServer()
                .requestDocumentRemark(docId, getLPSDKContext().getRoomInfo().roomId, getLPSDKContext().getRoomInfo().roomToken)
                .subscribe(callback::onResponse, throwable -> callback.onFailure(BRTMError.getNewError(-1, throwable)));
        compositeDisposable.add(disposable);
    }

    @Override
    public void setWhiteboardBackgroundImageUrl(String whiteboardBackgroundUrl) {
        this.whiteboardBackgroundUrl = whiteboardBackgroundUrl;
    }

    /**
     * Stored here for the view layer to read through the getters; 0 and FIT_CENTER are the
     * defaults until the setters are called.
     */
    private float whiteboardAspectRation = 0.0f;
    private ImageView.ScaleType whiteboardScaleType = ImageView.ScaleType.FIT_CENTER;

    @Override
    public void setWhiteboardAspectRation(float aspectRation) {
        this.whiteboardAspectRation = aspectRation;
    }

    @Override
    public void setWhiteboardScaleType(ImageView.ScaleType scaleType) {
        this.whiteboardScaleType = scaleType;
    }

    @Override
    public void setLaserBitmap(Bitmap bitmap) {
        // Written to a static field, so the bitmap is shared by every instance that reads
        // BRTMConstants.
        BRTMConstants.LASER_BITMAP = bitmap;
    }

    public float getWhiteboardAspectRation() {
        return whiteboardAspectRation;
    }

    public ImageView.ScaleType getWhiteboardScaleType() {
        return whiteboardScaleType;
    }

    /**
     * Builds the starting page from the snapshot, converting its raw page to a list position, and
     * makes it current without publishing it.
     */
    public BRTMResRoomPageChangeModel getInitialPageModel() {
        BRTMResRoomPageChangeModel pageChangeModel = new BRTMResRoomPageChangeModel();
        pageChangeModel.docId = docAllModel.docId;
        pageChangeModel.pageId = docAllModel.pageId;
        pageChangeModel.step = docAllModel.step;
        pageChangeModel.page = docAllModel.page;
        pageChangeModel.page = getPageIndex(pageChangeModel);
        currentPageModel = pageChangeModel;
        return pageChangeModel;
    }

    /**
     * Uses the first entry with the docId, or returns null when there is none. pageId copies the
     * extra model's page, and without an extra model it keeps the model's default. The result
     * becomes current but is not published.
     */
    public BRTMResRoomPageChangeModel getInitialPageModel(String docId) {
        for (BRTMDocModel docModel : mDocList) {
            if (docModel.docId.equals(docId)) {
                BRTMResRoomPageChangeModel pageChangeModel = new BRTMResRoomPageChangeModel();
                pageChangeModel.docId = docId;
                if (docModel.docExtraModel != null) {
                    pageChangeModel.page = docModel.docExtraModel.page;
                    pageChangeModel.pageId = pageChangeModel.page;
                    pageChangeModel.step = docModel.docExtraModel.step;
                } else {
                    pageChangeModel.page = 0;
                    pageChangeModel.step = 0;
                }
                pageChangeModel.page = getPageIndex(pageChangeModel);
                currentPageModel = pageChangeModel;
                return pageChangeModel;
            }
        }
        return null;
    }

    public BRTMResRoomDocAllModel getDocAllRes() {
        return docAllModel;
    }

    /**
     * Each call wraps the subject in a new Observable, so every caller subscribes separately.
     */
    public Observable<BRTMResRoomPageChangeModel> getObservableOfPageChange() {
        return kvoOfPageChange.newObservableOfParameterChanged().toObservable();
    }

    public Observable<BRTMResRoomPageChangeModel> getObservableOfPageDelete() {
        return kvoOfPageDelete.newObservableOfParameterChanged().toObservable();
    }

    public Observable<String> getObservableOfDocListChange() {
        return kvoOfDocListChange.newObservableOfParameterChanged().toObservable();
    }

    public Observable<String> getObservableOfJSCommandNotifier() {
        return getLPSDKContext().getRoomServer().getObservableOfJSCommandNotifier();
    }

    /**
     * The string is parsed into a JSON object and sent as a room-server request.
     */
    public void sendJsCommand(String data) {
        getLPSDKContext().getRoomServer().sendRequest(BRTMJsonUtils.toJsonObject(data));
    }
}
