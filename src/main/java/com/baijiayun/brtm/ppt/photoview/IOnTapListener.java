package com.baijiayun.brtm.ppt.photoview;

import com.baijiayun.brtm.ppt.shape.Shape;

/**
 * Taps on a whiteboard view in Normal mode.
 */
public interface IOnTapListener {
    void onSingleTapConfirmed();

    void onDoubleTapConfirmed();

    /**
     * A double tap that landed on this shape rather than on the empty page.
     */
    void onDoubleTapOnShape(Shape shape);
}
