/*
 * Shows a document as swipeable pages in a ViewPager2, with one WhiteboardView per page from
 * WhiteboardPageAdapter, and implements PPTPageController on it. A page move from the API, a drag
 * or a room message all go through setCurrentItem. The page callback then records currentIndex and
 * tells the document listener; when sync is on and the move was user triggered, it also asks the
 * room server to change page. The userTriggered flag is shared by the pager callbacks and the
 * navigation methods and decides whether a move is sent to the room. Drawing settings go to the
 * adapter, while per-page actions find the current page's view by the tag currentIndex.
 */
package com.baijiayun.brtm;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.baijiayun.brtm.context.BRTMConstants;
import com.baijiayun.brtm.context.BRTMError;
import com.baijiayun.brtm.context.IBRTMSDKContext;
import com.baijiayun.brtm.models.doc.BRTMDocModel;
import com.baijiayun.brtm.models.doc.BRTMResRoomPageChangeModel;
import com.baijiayun.brtm.models.shape.BRTMResRoomShapeDelModel;

import java.util.ArrayList;
import java.util.List;

public class PagedPPTView implements PPTPageController {
    private ViewPager2 viewPager;
    private Context context;
    private IBRTMSDKContext sdkContext;
    private List<BRTMDocModel> docs = new ArrayList<>();
    private WhiteboardPageAdapter adapter;
    private int currentIndex;
    /**
     * Set true by a drag and by the navigation methods, and cleared after a selection or when
     * scrolling goes idle. handlePageChange leaves it false, so a move that came from the room is
     * not sent back.
     */
    private boolean userTriggered = false;//表示是否是翻页动作交给用户处理的如果程序控住，就不要通知老师侧了。。
    /**
     * When false, pages are still reported to the document listener but not requested from the
     * room server.
     */
    private boolean pageChangeInSync = true;
    /**
     * Inclusive highest page index. It stays below Integer.MAX_VALUE so that maxPage + 1 in
     * pageStepForward cannot overflow to a negative number.
     */
    private int maxPage = Integer.MAX_VALUE - 1;//初始化最大页码要大于等于文档页码
    /**
     * Kept so setShapeOperateMode can turn swiping back on only if the caller allowed it.
     */
    private boolean userScrollEnabled = true; //用户是否可以滚动

    public PagedPPTView(Context context, IBRTMSDKContext sdkContext) {
        this.context = context;
        this.sdkContext = sdkContext;
        setupViewPager();
    }

    private void setupViewPager() {
        adapter = new WhiteboardPageAdapter(sdkContext);
        adapter.setHasStableIds(true);
        viewPager = new ViewPager2(context);
        // Keeps one page on each side of the current one built.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            /**
             * 这里实现观察者模式
             * @param position 页码
             */
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // currentIndex is updated even past the end of docs, but only pages with a doc
                // entry are reported.
                currentIndex = position;
                if (position >= docs.size()) {
                    return;
                }
                notifyPageSelected();
                // Cleared after reporting, so a later move made in code is not sent to the room.
                userTriggered = false;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                //这里是判断是否是用户主动滑动的，我们可以通过拖动的状态变成1，来判断用户拖动了
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    userTriggered = true;
                } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    // A drag released on the same page selects none, so the flag is cleared here.
                    userTriggered = false;
                }
            }
        });
    }


    private void notifyPageSelected() {
        BRTMResRoomPageChangeModel changeModel = BRTMResRoomPageChangeModel.covert(docs.get(currentIndex));
        if (pageChangeInSync && userTriggered) {
            // A docId of "0" sends the entry's pageId, any other docId its page. clearShapes picks
            // the page value by the same docId test, using index.
            sdkContext.getRoomServer().requestPageChange(changeModel.docId, "0".equals(changeModel.docId) ? changeModel.pageId : changeModel.page);
        }

        if (null != sdkContext.getDocumentListener()) {
            sdkContext.getDocumentListener().onPageSelected(changeModel);
        }
    }

    @Override
    public void enableLaserShape(boolean isEnable) {
        // 这里是开启激光指针
        if (null != adapter) {
            adapter.setLaserEnabled(isEnable);
        }
    }

    @Override
    public Bitmap getScreenshotOfAllShape() {
        // Looks up the page view by the Integer tag currentIndex. If no view with that tag is
        // found, the result is null.
        WhiteboardView whiteboardView = viewPager.findViewWithTag(currentIndex);
        if (whiteboardView != null) {
            return whiteboardView.getScreenshotOfAllShape();
        }
        return null;
    }

    @Override
    public int getCurrentPageIndex() {
        return currentIndex;
    }

    @Override
    public int getTotalPage() {
        return docs.size();
    }

    @Override
    public BRTMError pageStepForward() {
        // The upper bound is min(size, maxPage + 1). With 10 docs and maxPage 3, a move from index
        // 2 to 3 is allowed, but from 3 it returns error 2004.
        if ((currentIndex + 1) < Math.min(docs.size(), maxPage + 1)) {
            userTriggered = true;
            viewPager.setCurrentItem(currentIndex + 1);
            return null;
        }
        return new BRTMError(2004, "下标越界或者超过最大页码");
    }

    @Override
    public BRTMError pageStepBackward() {
        // Only the lower end is checked when going backward; maxPage is not involved.
        if ((currentIndex - 1) >= 0 && docs.size() > 0) {
            userTriggered = true;
            viewPager.setCurrentItem(currentIndex - 1);
            return null;
        }
        return new BRTMError(2004, "下标越界或者超过最大页码");
    }

    @Override
    public BRTMError goToPage(int page) {
        return goToPageInternal(page, true);
    }

    /**
     * 跳转到相应页面：但是这个范围比较大
     *
     * @param page          要跳往的页码
     * @param userTriggered 判断是否是用户触发
     */
    public BRTMError goToPageInternal(int page, boolean userTriggered) {
        // Accepts pages from 0 up to min(docs.size() - 1, maxPage).
        if (page < 0 || page >= docs.size()) {
            return new BRTMError(2004, "下标越界或者超过最大页码");
        } else if (page > maxPage) {
            return new BRTMError(2004, "下标越界或者超过最大页码");
        }
        this.userTriggered = userTriggered;
        viewPager.setCurrentItem(page);
        // ViewPager2 reports no selection when the item is already current. This call reports it
        // for the case of going to page 0 while already on page 0.
        if (pageChangeInSync && userTriggered && currentIndex == page && currentIndex == 0) {
            notifyPageSelected();
        }
        return null;
    }

    @Override
    public void handlePageChange(BRTMResRoomPageChangeModel changeModel) {
        if (changeModel != null) {
            // Room-driven moves jump without animation and set currentIndex directly, without
            // marking the move as user triggered.
            viewPager.setCurrentItem(changeModel.page, false);
            currentIndex = changeModel.page;
        }
    }

    @Override
    public void setMaxPage(int page) {
        this.maxPage = page;
    }

    @Override
    public void setPageChangeInSync(boolean isSync) {
        this.pageChangeInSync = isSync;
    }

    @Override
    public void setUserScrollEnable(boolean userScrollEnable) {
        this.userScrollEnabled = userScrollEnable;
        // Also takes effect right away, without waiting for the next setShapeOperateMode.
        viewPager.setUserInputEnabled(userScrollEnable);
    }

    @Override
    public void setZoomEnable(boolean enable) {
        adapter.setZoomable(enable);
    }

    @Override
    public View getView() {
        return viewPager;
    }

    @Override
    public void setDocuments(List<BRTMDocModel> documents) {
        this.docs.clear();
        // Keeps its own copy of the entries and hands the same list to the adapter for the page
        // views.
        this.docs.addAll(documents);
        adapter.setDocuments(documents);
    }

    @Override
    public void setShapeOperateMode(BRTMConstants.ShapeOperateMode mode) {
        adapter.setShapeOperateMode(mode);
        // Swiping is allowed only in Normal mode, so in drawing modes a drag draws instead of
        // changing page.
        if (userScrollEnabled) {
            // 如果我们之前允许滚动，那么我们只在普通的状态下面允许滚动
            viewPager.setUserInputEnabled(mode == BRTMConstants.ShapeOperateMode.Normal);
        } else {
            viewPager.setUserInputEnabled(false);
        }

    }

    @Override
    public void setPaintColor(int color) {
        adapter.setPaintColor(color);
    }

    @Override
    public void setPaintTextSize(float textSize) {
        adapter.setTextSize(textSize);
    }

    @Override
    public void sendText(String txt, String txtId) {
        WhiteboardView whiteboardView = viewPager.findViewWithTag(currentIndex);
        if (whiteboardView != null) {
            whiteboardView.sendText(txt, txtId);
        }
    }

    @Override
    public void sendTextComplete() {
        WhiteboardView whiteboardView = viewPager.findViewWithTag(currentIndex);
        if (whiteboardView != null) {
            whiteboardView.sendTextComplete();
        }
    }

    @Override
    public void setShapeVisible(boolean isVisible) {
        adapter.setShapesVisible(isVisible);
    }

    @Override
    public void setShapeStrokeWidth(float width) {
        adapter.setStrokeWidth(width);
    }

    @Override
    public void clearShapes() {
        BRTMResRoomShapeDelModel shapeDelModel = new BRTMResRoomShapeDelModel();
        // Uses the doc entry at currentIndex and picks the page value by the same docId "0" rule
        // as notifyPageSelected.
        shapeDelModel.docId = docs.get(currentIndex).docId;
        shapeDelModel.page = "0".equals(docs.get(currentIndex).docId) ? docs.get(currentIndex).pageId : docs.get(currentIndex).index;
        sdkContext.getShapeVM().eraseAllShapes(shapeDelModel);
    }

    @Override
    public void setShapeListener(ShapeEventListener listener) {
        adapter.setShapeListener(listener);
    }

    @Override
    public void setShapeType(BRTMConstants.ShapeType type) {
        // Picking a shape type first switches to ShapeMode, which also stops swiping.
        setShapeOperateMode(BRTMConstants.ShapeOperateMode.ShapeMode);
        adapter.setShapeType(type);
    }

    @Override
    public void reset() {
        WhiteboardView whiteboardView = viewPager.findViewWithTag(currentIndex);
        if (whiteboardView != null) {
            String selectedId = whiteboardView.getSelectedShapeId();
            // Nothing is erased when no shape is selected.
            if (!TextUtils.isEmpty(selectedId)) {
                BRTMResRoomShapeDelModel shapeDelModel = new BRTMResRoomShapeDelModel();
                shapeDelModel.docId = whiteboardView.getDocId();
                shapeDelModel.page = whiteboardView.getPageIndex();
                shapeDelModel.shapeId = selectedId;
                sdkContext.getShapeVM().eraseShape(shapeDelModel);
            }
        }
    }

    @Override
    public void destroy() {
        // Detaches the shape listener in the adapter, then drops the SDK context and Android
        // context references.
        adapter.clearShapeListener();
        sdkContext = null;
        context = null;
    }
}
