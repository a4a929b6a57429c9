package com.baijiayun.brtm.models.response;

import java.util.List;

/** Speaker notes of a document, one text per page. */
public class BRTMRemarkInfoModel {
    /**
     * No initializer, so this is null when the reply has no remarks.
     */
    public List<String> remarks;
}
