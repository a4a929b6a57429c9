/*
 * Callback interface for document, page and whiteboard events. Each document event passes the room
 * server reply model as parsed; for example, onAllDocumentsReceived gets the full list plus the
 * current document, page and step.
 */
package com.baijiayun.brtm.listener;

import com.baijiayun.brtm.models.doc.BRTMResRoomDocUpdateModel;
import com.baijiayun.brtm.models.doc.BRTMResRoomPageChangeModel;
import com.baijiayun.brtm.models.response.BRTMResRoomDocAddModel;
import com.baijiayun.brtm.models.response.BRTMResRoomDocAllModel;
import com.baijiayun.brtm.models.response.BRTMResRoomDocDelModel;

/** Hears the room's document, page and whiteboard changes and the page views' taps (all optional). */
public interface BRTMDocumentListener {
    default void onWhiteboardPageAdded() { }
    default void onWhiteboardPageDeleted() { }
    default void onAllDocumentsReceived(BRTMResRoomDocAllModel model) { }
    default void onDocumentAdded(BRTMResRoomDocAddModel model) { }
    default void onDocumentDeleted(BRTMResRoomDocDelModel model) { }
    default void onDocumentUpdated(BRTMResRoomDocUpdateModel model) { }
    default void onDocumentServiceEnable(boolean enable, String senderNumber) { }
    default void onSingleTapConfirmed() { }
    default void onDoubleTapConfirmed() { }
    default void onDoubleTapOnShape() { }
    /**
     * The model can also be built from a flat page entry with BRTMResRoomPageChangeModel.covert,
     * which puts the entry's list index into page.
     */
    default void onPageSelected(BRTMResRoomPageChangeModel model) { }
    /**
     * Receives only the document id, not the changed list itself.
     */
    default void onDocumentListChanged(String docId) { }
}
