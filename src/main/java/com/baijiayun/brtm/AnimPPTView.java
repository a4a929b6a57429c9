/*
 * Shows an animated slide deck as a web page with a transparent drawing layer stacked on top, and
 * forwards page, drawing and shape calls to those two views. Navigation calls become JSON commands
 * sent through AnimPPTWebView. The page reports back through AnimatedPPTPresenter, which calls
 * onPageChangeStarted, onPageChangeEnd, onPageSizeChanged and onPageCountChanged here.
 * onPageChangeEnd stores the current page and step flags that the step methods read, fits the
 * drawing layer to the page, tells the document listener, and requests that page's shapes. The
 * list from setDocuments is used only to count pages and to map a page to its shape request.
 */
package com.baijiayun.brtm;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import com.baijiayun.brtm.context.BRTMConstants;
import com.baijiayun.brtm.context.BRTMError;
import com.baijiayun.brtm.context.IBRTMSDKContext;
import com.baijiayun.brtm.models.doc.BRTMAnimPPTPageChangeEndModel;
import com.baijiayun.brtm.models.doc.BRTMDocModel;
import com.baijiayun.brtm.models.doc.BRTMResRoomPageChangeModel;
import com.baijiayun.brtm.models.shape.BRTMResRoomShapeDelModel;
import com.baijiayun.brtm.ppt.listener.BRTMAnimPPTListener;
import com.baijiayun.brtm.ppt.photoview.IOnTapListener;
import com.baijiayun.brtm.ppt.shape.Shape;
import com.baijiayun.brtm.util.DisplayUtils;
import com.baijiayun.brtm.viewmodels.BRTMShapeViewModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class AnimPPTView implements PPTPageController, BRTMAnimPPTListener {

    /**
     * Own list whose contents setDocuments replaces. getTotalPage reports its size, and
     * syncShapesForPage indexes it by page number.
     */
    private List<BRTMDocModel> docs = new ArrayList<>();

    /**
     * canPage and whiteboardHidden are read only while loadPageUrl builds the URL. The constructor
     * already calls loadPageUrl, so a later setHasWhiteboard has no effect unless the URL is
     * loaded again.
     */
    private boolean canPage = true;
    private boolean whiteboardHidden = false;

    private Context context;
    private IBRTMSDKContext sdkContext;
    private FrameLayout container;
    private AnimPPTWebView animWebView;
    private WhiteboardView whiteboardView;
    private BRTMShapeViewModel shapeViewModel;
    private String docId;
    /**
     * Both step flags are copied from each onPageChangeEnd and cleared by a non-step
     * onPageChangeStarted. They decide whether the step methods move by animation step or by page.
     */
    private boolean hasPrevStep;
    private boolean hasNextStep;
    private BRTMAnimPPTPageChangeEndModel currentPageModel;
    private AnimatedPPTPresenter jsController;
    /**
     * Integer.MAX_VALUE leaves goToPage uncapped until setMaxPage is called. pageStepForward does
     * not read it.
     */
    private int maxPage = Integer.MAX_VALUE;
    /**
     * Last applied page size and centring margins, in pixels. onPageSizeChanged compares new
     * values against them and skips the relayout when all four match.
     */
    private int pageHeight, pageWidth, marginTop = 0, marginLeft = 0;

    public AnimPPTView(Context context, IBRTMSDKContext sdkContext, String docId) {
        this.context = context;
        this.sdkContext = sdkContext;
        this.docId = docId;
        initViews();
    }

    /**
     * Wires the presenter both ways: it talks to the web view, and it calls back into this object
     * as the listener. The web view also keeps the presenter as its controller, which it later
     * destroys. The page URL is loaded only after all views exist.
     */
    public void initViews() {

        shapeViewModel = sdkContext.getShapeVM();

        animWebView = new AnimPPTWebView(context);
        jsController = new AnimatedPPTPresenter(animWebView, sdkContext);
        // The presenter gets the same docId that onPageCountChanged filters on.
        jsController.setDocId(docId);
        jsController.setListener(this);
        animWebView.setController(jsController);

        whiteboardView = new WhiteboardView(context);

        whiteboardView.setSdkContext(sdkContext);
        whiteboardView.setAnimPPTMode(true);
        // Taps are forwarded only when a document listener is set. A double tap on a shape reports
        // the event without the shape.
        whiteboardView.setOnTapListener(new IOnTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                if (null != sdkContext.getDocumentListener()) {
                    sdkContext.getDocumentListener().onSingleTapConfirmed();
                }
            }

            @Override
            public void onDoubleTapConfirmed() {
                if (null != sdkContext.getDocumentListener()) {
                    sdkContext.getDocumentListener().onDoubleTapConfirmed();
                }
            }

            @Override
            public void onDoubleTapOnShape(Shape shape) {
                if (null != sdkContext.getDocumentListener()) {
                    sdkContext.getDocumentListener().onDoubleTapOnShape();
                }
            }
        });

        container = new FrameLayout(context);
        // Children are added web view first, so the whiteboard, as the later child of the
        // FrameLayout, draws above the page and gets touches first.
        container.addView(animWebView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        container.addView(whiteboardView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        loadPageUrl();
    }

    /**
     * Builds the page URL from room, token and user fields. Only the avatar and the user name are
     * URL-encoded; the other values are appended as they are. The user type is always sent as the
     * Admin role value.
     */
    public void loadPageUrl() {
        String avatar = sdkContext.getCurrentUser().getAvatar();
        String animUrl = null;
        try {
            animUrl = BRTMConstants.BASE_ANIM_PPT_URL.concat("?class_id=")
                    .concat(sdkContext.getRoomInfo().roomId)
                    .concat("&token=").concat(sdkContext.getRoomInfo().jwt)
                    .concat("&user_avatar=").concat(URLEncoder.encode(avatar, "UTF-8"))
                    .concat("&user_name=").concat(URLEncoder.encode(sdkContext.getCurrentUser().getName(), "UTF-8"))
                    .concat("&user_number=").concat(sdkContext.getCurrentUser().getNumber())
                    .concat("&user_type=").concat(String.valueOf(BRTMConstants.BRTMUserRole.Admin.getRole()))
                    .concat("&user_group=").concat(String.valueOf(sdkContext.getCurrentUser().groupId))
                    .concat("&can_page=").concat(canPage ? "1" : "0")
                    .concat("&has_whiteboard=").concat(whiteboardHidden ? "0" : "1");
            // The URL is loaded only if both encodings succeed. "UTF-8" is a charset Java always
            // supports, so the catch is not expected to run.
            animWebView.loadUrl(animUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void enableLaserShape(boolean enable) {
        if (whiteboardView != null) {
            whiteboardView.setLaserEnabled(enable);
        }
    }

    @Override
    public int getCurrentPageIndex() {
        // Page number from the last onPageChangeEnd, or 0 before the page has reported one.
        return currentPageModel == null ? 0 : currentPageModel.page;
    }

    @Override
    public int getTotalPage() {
        // Counts the local document list, not the page count the web page reports through
        // onPageCountChanged.
        return docs.size();
    }

    /**
     * For example, with hasNextStep true the call sends next_step; on the last step it sends
     * next_page instead. The result is always null, and the web view queues the command until the
     * room connects.
     */
    @Override
    public BRTMError pageStepForward() {
        if (hasNextStep) {
            animWebView.sendNextStep();
        } else {
            animWebView.sendNextPage();
        }
        return null;
    }

    @Override
    public BRTMError pageStepBackward() {
        // Mirrors pageStepForward: prev_step while earlier steps remain, otherwise prev_page.
        if (hasPrevStep) {
            animWebView.sendPrevStep();
        } else {
            animWebView.sendPrevPage();
        }
        return null;
    }

    @Override
    public BRTMError goToPage(int page) {
        // The check is inclusive and only an upper bound. With maxPage 5, page 5 is sent, while
        // page 6 returns error 2004 and nothing is sent.
        if (page <= maxPage) {
            animWebView.sendGotoPage(docId, page);
            return null;
        } else {
            return new BRTMError(2004, "超过最大页码");
        }
    }

    @Override
    public void handlePageChange(BRTMResRoomPageChangeModel changeModel) {

    }

    @Override
    public void setMaxPage(int maxPage) {
        this.maxPage = maxPage;
    }

    @Override
    public void setPageChangeInSync(boolean isSync) {
        // Page sync is left to the presenter; this view keeps no sync flag of its own.
        jsController.setPageChangeInSync(isSync);
    }

    @Override
    public void setUserScrollEnable(boolean isEnable) {
        //你不滚动
    }

    @Override
    public void setZoomEnable(boolean isEnable) {
        //你不缩放
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void setDocuments(List<BRTMDocModel> documents) {
        // Replaces the contents of the local list instead of keeping the caller's list object.
        docs.clear();
        docs.addAll(documents);
    }

    @Override
    public void setShapeOperateMode(BRTMConstants.ShapeOperateMode mode) {
        whiteboardView.setShapeOperateMode(mode);
    }

    @Override
    public void setPaintColor(int color) {
        whiteboardView.setPaintColor(color);
    }

    @Override
    public void setPaintTextSize(float textSize) {
        whiteboardView.setTextSize(textSize);
    }

    @Override
    public void sendText(String txt, String tag) {
        whiteboardView.sendText(txt, tag);
    }

    @Override
    public void sendTextComplete() {
        whiteboardView.sendTextComplete();
    }

    @Override
    public void setShapeVisible(boolean isVisible) {
        whiteboardView.setShapesVisible(isVisible);
    }

    @Override
    public void setShapeStrokeWidth(float width) {
        whiteboardView.setStrokeWidth(width);
    }

    /**
     * Uses the page from the last onPageChangeEnd; before the first one there is no page to clear.
     */
    @Override
    public void clearShapes() {
        if (currentPageModel == null) {
            return;
        }
        BRTMResRoomShapeDelModel del = new BRTMResRoomShapeDelModel();
        del.docId = currentPageModel.docId;
        del.page = currentPageModel.page;
        sdkContext.getShapeVM().eraseAllShapes(del);
    }

    @Override
    public void setShapeListener(ShapeEventListener listener) {
        whiteboardView.setShapeListener(listener);
    }

    @Override
    public void setShapeType(BRTMConstants.ShapeType type) {
        whiteboardView.setShapeType(type);
    }

    @Override
    public void reset() {
        // Erases the shape selected on the whiteboard, using the doc and page the whiteboard was
        // given through setDocInfo.
        String shapeId = whiteboardView.getSelectedShapeId();
        BRTMResRoomShapeDelModel shapeDelModel = new BRTMResRoomShapeDelModel();
        shapeDelModel.docId = whiteboardView.getDocId();
        shapeDelModel.page = whiteboardView.getPageIndex();
        shapeDelModel.shapeId = shapeId;
        sdkContext.getShapeVM().eraseShape(shapeDelModel);
    }

    @Override
    public Bitmap getScreenshotOfAllShape() {
        return whiteboardView.getScreenshotOfAllShape();
    }

    @Override
    public void destroy() {
        // Destroying the web view also destroys and detaches the presenter, so JS messages that
        // arrive later are dropped. Only after that is the SDK context reference cleared.
        animWebView.destroy();
        whiteboardView.release();
        sdkContext = null;
    }

    public void setHasWhiteboard(boolean hasWhiteboard) {
        // Only the has_whiteboard URL parameter reads this, as 0 when hidden and 1 otherwise.
        this.whiteboardHidden = !hasWhiteboard;
    }

    @Override
    public void onPageChangeStarted(boolean isStepChange) {
        // Only a change to a different page drops the drawn shapes and resets the step flags. A
        // step change stays on the same page and keeps both.
        if (!isStepChange) {
            whiteboardView.resetPageShapes();
            hasNextStep = false;
            hasPrevStep = false;
        }
    }

    @Override
    public void onPageChangeEnd(BRTMAnimPPTPageChangeEndModel changeEndModel) {

        // Stored before anything else, so getCurrentPageIndex and clearShapes see the new page
        // even for step changes.
        currentPageModel = changeEndModel;
        hasNextStep = changeEndModel.hasNextStep;
        hasPrevStep = changeEndModel.hasPrevStep;
        if (!changeEndModel.isStepChange) {
            // Lays the whiteboard over the page now, since the values cached below can make a
            // later size report of the same size skip the relayout.
            onPageSizeChanged(changeEndModel.width, changeEndModel.height);
            // After the relayout, the size is recomputed and the margins are measured against the
            // whiteboard rather than the container. For example, a whiteboard 1080 px wide with a
            // 960 px page gives marginLeft 60.
            pageWidth = DisplayUtils.dip2px(context, changeEndModel.width);
            pageHeight = DisplayUtils.dip2px(context, changeEndModel.height);
            marginLeft = (whiteboardView.getWhiteboardWidth() - pageWidth) / 2;
            marginTop = (whiteboardView.getWhiteboardHeight() - pageHeight) / 2;
            BRTMResRoomPageChangeModel pageChangeModel = new BRTMResRoomPageChangeModel();
            pageChangeModel.docId = changeEndModel.docId;
            pageChangeModel.page = changeEndModel.page;
            pageChangeModel.step = changeEndModel.step;
            // The listener gets the doc, page and step of the finished change.
            sdkContext.getDocumentListener().onPageSelected(pageChangeModel);
            // The whiteboard is pointed at the new doc and page before shapes are requested, so
            // the returned shapes belong to the page it shows.
            whiteboardView.setDocInfo(changeEndModel.docId, changeEndModel.page, 0);
            //这里根据后台发过来的文档id还有页码进行白板的接口请求
            syncShapesForPage(changeEndModel);
        }
    }

    @Override
    public void onPageSizeChanged(int width, int height) {
        // Sizes arrive in dp. Reports with a zero or negative side are ignored, which keeps the
        // earlier layout.
        if (width > 0 && height > 0) {

            int currentHeight = DisplayUtils.dip2px(context, height);
            int currentWidth = DisplayUtils.dip2px(context, width);

            // Centres the page in the container. With a 1080x720 px container and a 480x270 dp
            // page at density 2, the page is 960x540 px, giving leftMargin 60 and topMargin 90.
            int leftMargin = (container.getWidth() - currentWidth) / 2;
            int topMargin = (container.getHeight() - currentHeight) / 2;


            if (currentHeight != pageHeight || currentWidth != pageWidth
                    || leftMargin != marginLeft || topMargin != marginTop) {
                pageHeight = currentHeight;
                pageWidth = currentWidth;
                marginTop = topMargin;
                marginLeft = leftMargin;
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                layoutParams.leftMargin = leftMargin;
                layoutParams.topMargin = topMargin;
                whiteboardView.setLayoutParams(layoutParams);
                BRTMLogger.d("onAnimPageSizeChange ContainerWidth=" + container.getWidth() + ", " +
                        "currentWidth=" + currentWidth);
                BRTMLogger.d("onAnimPageSizeChange leftMargin=" + layoutParams.leftMargin + ", " +
                        "topMargin=" + layoutParams.topMargin);
                // The whiteboard gets the same size and offsets, so drawn coordinates line up with
                // the page content below it.
                whiteboardView.setImageSize(currentWidth, currentHeight, leftMargin, topMargin);
            }
        }
    }

    @Override
    public void onPageCountChanged(String docId, int pageCount) {
        // Only counts for this view's document are passed on; this does not change docs or
        // getTotalPage.
        if (this.docId.equals(docId)) {
            sdkContext.getDocumentListener().onDocumentListChanged(docId);
        }
    }

    @Override
    public void onMaxPageChanged(int maxPage) {

    }

    /**
     * A relative page is requested as it is. Otherwise the page number indexes docs: for docs[3]
     * with docId "0" and pageId 17, page 3 requests ("0", 17), while any other docId sends that
     * entry's index.
     */
    public void syncShapesForPage(BRTMAnimPPTPageChangeEndModel changeModel) {
        /*
         * 如果走相对应的页码请求白板
         * */
        if (changeModel.useRelativePage) {
            shapeViewModel.requestPageAllShape(changeModel.docId, changeModel.page);
        } else {
            /*
             * 如果走真实页码请求白板
             * */
            if (changeModel.page >= docs.size()) {
                return;
            }
            if (shapeViewModel != null && docs.get(changeModel.page) != null) {
                int pageId;
                if ("0".equals(docs.get(changeModel.page).docId)) {
                    pageId = docs.get(changeModel.page).pageId;
                } else {
                    pageId = docs.get(changeModel.page).index;
                }

                shapeViewModel.requestPageAllShape(docs.get(changeModel.page).docId, pageId);
            }
        }
    }
}
