/*
 * Turns whiteboard shape actions into room-server requests. Each method wraps a Shape, or a list
 * of shapes, together with the document id and page into a request model and hands it to the room
 * server. It keeps no shape state and reads no responses. The server is fetched from the context
 * on every call.
 */
package com.baijiayun.brtm.viewmodels;

import com.baijiayun.brtm.ShapeEventListener;
import com.baijiayun.brtm.context.IBRTMSDKContext;
import com.baijiayun.brtm.models.BRTMWhiteboardViewInfo;
import com.baijiayun.brtm.models.shape.BRTMResRoomShapeDelModel;
import com.baijiayun.brtm.models.shape.BRTMResRoomShapeMultipleModel;
import com.baijiayun.brtm.models.shape.BRTMResRoomShapeSingleModel;
import com.baijiayun.brtm.network.interfaces.IBRTMRoomServer;
import com.baijiayun.brtm.ppt.shape.Shape;

import java.util.List;

/**
 * Sends shape requests to the room server; as a ShapeEventListener it forwards what whiteboard views report.
 */
public class BRTMShapeViewModel extends BRTMBaseViewModel implements ShapeEventListener {

    public BRTMShapeViewModel(IBRTMSDKContext sdkContext) {
        super(sdkContext);
    }

    /**
     * Asks for every shape on one page; the shapes come back through the room server's own
     * streams, not from this method.
     */
    public void requestPageAllShape(String docId, int page) {
        server().requestShapeAll(docId, page);
    }

    public void eraseAllShapes(BRTMResRoomShapeDelModel model) {
        server().requestShapeDel(model, false);
    }

    public void eraseShape(BRTMResRoomShapeDelModel model) {
        server().requestShapeDel(model, false);
    }

    @Override
    public void sendShape(Shape shape, BRTMWhiteboardViewInfo viewInfo) {
        // Takes the page from viewInfo, which is the view's current page.
        server().requestShapeAdd(single(shape, viewInfo.docId, viewInfo.page), 0);
    }

    @Override
    public void eraseShape(Shape shape, String docId, int pageIndex) {
        // Builds a delete model that names only the shape id with its document and page, then
        // sends it through the public eraseShape(model).
        BRTMResRoomShapeDelModel model = new BRTMResRoomShapeDelModel();
        model.docId = docId;
        model.page = pageIndex;
        model.shapeId = shape.id;
        eraseShape(model);
    }

    @Override
    public void sendShapeAppend(Shape shape, BRTMWhiteboardViewInfo viewInfo, int pageIndex) {
        // Unlike sendShape, this takes the page from the pageIndex argument and not from
        // viewInfo.page.
        server().requestShapeAppendAdd(single(shape, viewInfo.docId, pageIndex));
    }

    @Override
    public void shapeUpdate(List<Shape> shapeList, BRTMWhiteboardViewInfo viewInfo) {
        // All shapes go in one request for the view's document and page. The model holds the
        // caller's list itself, not a copy.
        BRTMResRoomShapeMultipleModel model = new BRTMResRoomShapeMultipleModel();
        model.docId = viewInfo.docId;
        model.page = viewInfo.page;
        model.shapes = shapeList;
        server().requestShapeUpdate(model);
    }

    @Override
    public void laserShapeUpdate(Shape shape, BRTMWhiteboardViewInfo viewInfo) {
        // Laser updates have their own request, separate from adds and regular updates.
        server().requestShapeLaserUpdate(single(shape, viewInfo.docId, viewInfo.page));
    }

    /**
     * Shared builder for the single-shape requests; the model refers to the caller's shape object
     * rather than a copy.
     */
    private static BRTMResRoomShapeSingleModel single(Shape shape, String docId, int page) {
        BRTMResRoomShapeSingleModel model = new BRTMResRoomShapeSingleModel();
        model.docId = docId;
        model.page = page;
        model.shape = shape;
        return model;
    }

    /**
     * Looked up on every call rather than cached, so it always follows what the context currently
     * returns.
     */
    private IBRTMRoomServer server() {
        return getLPSDKContext().getRoomServer();
    }
}
