/*
 * Callbacks a whiteboard uses to report shape activity: new shapes, appended strokes, erasures by
 * document and page, batch updates and laser pointer moves, most with view info for placement.
 */
package com.baijiayun.brtm;

import com.baijiayun.brtm.models.BRTMWhiteboardViewInfo;
import com.baijiayun.brtm.ppt.shape.Shape;

import java.util.List;

public interface ShapeEventListener {
    void sendShape(final Shape shape, BRTMWhiteboardViewInfo viewInfo);

    void eraseShape(Shape shape, String docId, int pageIndex);

    void sendShapeAppend(Shape shape, BRTMWhiteboardViewInfo viewInfo, int pageIndex);

    void shapeUpdate(List<Shape> shapeList, BRTMWhiteboardViewInfo viewInfo);

    void laserShapeUpdate(Shape shape, BRTMWhiteboardViewInfo viewInfo);
}
