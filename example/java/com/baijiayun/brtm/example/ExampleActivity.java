/*
 * Builds a room configuration from the launching intent and hands it to an SDK context, with this
 * activity registered as room and document listener, then starts the context's initial task queue.
 * When the queue completes, the paged PPT view is created and shown, and the document view model's
 * page-change stream is routed into it. The full document list is then requested from the room
 * server. Its reply reaches onAllDocumentsReceived, which loads the pages, shows the initial page
 * and sets documentsShown. onDestroy disposes the subscription and the view before releasing the
 * context.
 */
package com.baijiayun.brtm.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.baijiayun.brtm.BRTMSDKContextImpl;
import com.baijiayun.brtm.PagedPPTView;
import com.baijiayun.brtm.context.BRTMConstants;
import com.baijiayun.brtm.context.BRTMError;
import com.baijiayun.brtm.context.BRTMSDKTaskQueue;
import com.baijiayun.brtm.listener.BRTMDocumentListener;
import com.baijiayun.brtm.listener.BRTMRoomListener;
import com.baijiayun.brtm.models.BRTMConfig;
import com.baijiayun.brtm.models.doc.BRTMDocModel;
import com.baijiayun.brtm.models.doc.BRTMResRoomPageChangeModel;
import com.baijiayun.brtm.models.response.BRTMResRoomDocAllModel;
import com.baijiayun.brtm.viewmodels.BRTMDocumentViewModel;

import io.reactivex.disposables.Disposable;

/** Example: enters a room, shows its documents in a PagedPPTView and follows the room's page changes. */
public class ExampleActivity extends Activity implements BRTMSDKTaskQueue.LPTaskQueueListener, BRTMRoomListener, BRTMDocumentListener {
    public static final String TAG = "BRTMExample";
    private BRTMSDKContextImpl sdkContext;
    private PagedPPTView pptView;
    private Disposable pageChanges;
    public boolean documentsShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BRTMConfig config = new BRTMConfig();
        // getStringExtra returns null when the intent has no "webUrl" extra, so the config then
        // carries a null server URL.
        config.webServerUrl = getIntent().getStringExtra("webUrl");
        config.roomId = "example";
        config.userNumber = "1";
        config.userName = "example";
        config.userAvatar = "";
        config.userRole = BRTMConstants.BRTMUserRole.Teacher;
        sdkContext = new BRTMSDKContextImpl(this);
        sdkContext.setRoomListener(this);
        sdkContext.setDocumentListener(this);
        sdkContext.initConfig(config);
        sdkContext.createInitialTaskQueue(this).start();
    }

    @Override
    public void onComplete(BRTMSDKTaskQueue queue) {
        Log.i(TAG, "entered room " + sdkContext.getRoomInfo().roomId + " (" + sdkContext.getRoomInfo().title
                + ") as user " + sdkContext.getCurrentUser().getNumber());
        pptView = new PagedPPTView(this, sdkContext);
        pptView.setShapeListener(sdkContext.getShapeVM());
        setContentView(pptView.getView());
        BRTMDocumentViewModel documentVM = sdkContext.getDocumentVM();
        // The subscription is kept so onDestroy can dispose it; until then every page change from
        // the view model moves pptView.
        pageChanges = documentVM.getObservableOfPageChange().subscribe(pptView::handlePageChange);
        // Sent last: the reply lands in onAllDocumentsReceived, which uses pptView, so the view
        // must already exist when the request goes out.
        sdkContext.getRoomServer().requestDocAllReq();
    }

    @Override
    public void onError(BRTMSDKTaskQueue queue, BRTMError error) {
        Log.e(TAG, "could not enter the room: " + error.getCode() + " " + error.getMessage());
    }

    @Override
    public void onError(BRTMError error) {
        Log.e(TAG, "room error: " + error.getCode() + " " + error.getMessage());
    }

    @Override
    public void onAllDocumentsReceived(BRTMResRoomDocAllModel model) {
        BRTMDocumentViewModel documentVM = sdkContext.getDocumentVM();
        pptView.setDocuments(documentVM.getDocumentList(""));
        for (BRTMDocModel page : documentVM.getDocumentList("")) {
            Log.i(TAG, "page " + page.page + ": document " + page.docId + " page " + page.index + " " + page.url);
        }
        // After the list is set, the view is moved to the view model's initial page.
        pptView.handlePageChange(documentVM.getInitialPageModel());
        // Set last, so ExampleLauncher's polling loop ends only after the documents and the
        // initial page are both in the view.
        documentsShown = true;
    }

    @Override
    public void onPageSelected(BRTMResRoomPageChangeModel model) {
        Log.i(TAG, "on page " + pptView.getCurrentPageIndex() + " of " + pptView.getTotalPage()
                + ": document " + model.docId + " page " + model.page);
    }

    @Override
    protected void onDestroy() {
        // pageChanges and pptView stay null if entering the room never completed, hence the
        // checks. The subscription is disposed before the view is destroyed, so no page change
        // reaches a destroyed view.
        if (pageChanges != null) pageChanges.dispose();
        if (pptView != null) pptView.destroy();
        sdkContext.release();
        super.onDestroy();
    }
}
