/*
 * Contract for a document page view: it exposes its Android View, takes the document list, holds
 * drawing settings and shape edits, reports and changes the current page, and applies page changes
 * from the room. Step and go-to calls report their outcome as a BRTMError.
 */
package com.baijiayun.brtm;

import android.graphics.Bitmap;
import android.view.View;

import androidx.annotation.ColorInt;

import com.baijiayun.brtm.context.BRTMConstants;
import com.baijiayun.brtm.context.BRTMError;
import com.baijiayun.brtm.models.doc.BRTMDocModel;
import com.baijiayun.brtm.models.doc.BRTMResRoomPageChangeModel;

import java.util.List;

public interface PPTPageController {

    /**
     * Returns the View to place in a layout.
     */
    View getView();

    void setDocuments(List<BRTMDocModel> docModels);

    void setShapeOperateMode(BRTMConstants.ShapeOperateMode mode);

    void setShapeListener(ShapeEventListener listener);

    void setShapeType(BRTMConstants.ShapeType type);

    void setPaintColor(@ColorInt int color);

    void setShapeStrokeWidth(float strokeWidth);

    void setPaintTextSize(float textSize);

    void sendText(String text, String textId);

    void sendTextComplete();

    void setShapeVisible(boolean visible);

    void clearShapes();

    void reset();

    Bitmap getScreenshotOfAllShape();

    int getCurrentPageIndex();

    int getTotalPage();

    BRTMError pageStepForward();

    BRTMError pageStepBackward();

    BRTMError goToPage(int index);

    /**
     * Takes a page change received from the room, unlike the step and goToPage calls.
     */
    void handlePageChange(BRTMResRoomPageChangeModel pageChangeModel);

    void setUserScrollEnable(boolean enable);

    void setZoomEnable(boolean enable);

    void destroy();

    void setPageChangeInSync(boolean pageChangeInSync);

    void setMaxPage(int maxPage);

    void enableLaserShape(boolean enabled);
}
