/*
 * Declares the document actions of the document view model. They cover deleting a document,
 * listing its pages, uploading a file and following its conversion, and fetching notes. They also
 * set the whiteboard background, aspect ratio, scale type and laser pointer image. Most results
 * arrive through callbacks; only the page list and the upload's immediate error come back as
 * return values.
 */
package com.baijiayun.brtm.viewmodels.interfaces;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.baijiahulian.common.networkv2.BJProgressCallback;
import com.baijiayun.brtm.context.BRTMError;
import com.baijiayun.brtm.listener.IBRTMResponseCallback;
import com.baijiayun.brtm.models.BRTMUploadDocModel;
import com.baijiayun.brtm.models.doc.BRTMDocModel;
import com.baijiayun.brtm.models.doc.BRTMDocTranslateProgressModel;
import com.baijiayun.brtm.models.doc.BRTMDocumentModel;
import com.baijiayun.brtm.models.response.BRTMRemarkInfoModel;

import java.util.List;

/** Document operations of the document view model. */
public interface IBRTMDocumentManager {
    void requestDocumentDelete(String docId);

    /**
     * The tests pass null to get the flattened page entries of every document.
     */
    List<BRTMDocModel> getDocumentList(String docId);

    /**
     * Returns an error at once when the file is refused and null when the upload starts. The
     * upload result goes to the callback.
     */
    BRTMError uploadDocument(String filePath, boolean isAnimation, BJProgressCallback callback);

    void requestDocumentTransferProgress(String fid, IBRTMResponseCallback<BRTMDocTranslateProgressModel> callback);

    void requestTransferredDocument(BRTMUploadDocModel docFile, IBRTMResponseCallback<BRTMDocumentModel> callback);

    void requestDocumentRemark(String docId, IBRTMResponseCallback<BRTMRemarkInfoModel> callback);

    void setWhiteboardBackgroundImageUrl(String whiteboardBackgroundUrl);

    void setWhiteboardAspectRation(float aspectRation);

    void setWhiteboardScaleType(ImageView.ScaleType scaleType);

    void setLaserBitmap(Bitmap bitmap);
}
