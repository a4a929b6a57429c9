package com.baijiayun.brtm.models.doc;

/** Conversion progress of an uploaded file. */
public class BRTMDocTranslateProgressModel {
    /**
     * progress is 0 when the frame omits it.
     */
    public int progress;
    public String fid;
}
