/*
 * Gson-mapped room document. BRTMDocModel.transfer reads its id, pageInfoModel and extraModel to
 * build flat page entries, so pageInfoModel must be non-null there.
 */
package com.baijiayun.brtm.models.doc;

import com.baijiayun.brtm.models.response.BRTMRemarkInfoModel;
import com.google.gson.annotations.SerializedName;

/** A document of the room. */
public class BRTMDocumentModel {
    public String id;
    public String number;
    public String ext;
    public String name;
    @SerializedName("page_info")
    public BRTMDocPageInfoModel pageInfoModel;
    @SerializedName("extra")
    public BRTMDocExtraModel extraModel;
    @SerializedName("remark_info")
    public BRTMRemarkInfoModel remarkInfo;
    @SerializedName("ppt_url")
    public String pptUrl;

    /** Page size, count and image location of a document. */
    public static class BRTMDocPageInfoModel {
        public int width;
        public int height;
        @SerializedName("total_pages")
        public int totalPages;
        /**
         * Page images are named urlPrefix_N.png with N starting at 1, as built by
         * BRTMDocModel.transfer.
         */
        @SerializedName("url_prefix")
        public String urlPrefix;
        @SerializedName("is_doc")
        public boolean isDoc;
        /**
         * Used as the single page address when non-empty; otherwise urlPrefix is used.
         */
        public String url;
        @SerializedName("page_ids")
        public int[] pageIds;
    }
}
