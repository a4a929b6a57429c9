/*
 * Gson-mapped page image info of a converted document: page size, page count, the url prefix page
 * images are named from, a doc flag, speaker notes and an html page url.
 */
package com.baijiayun.brtm.models.doc;

import com.baijiayun.brtm.models.response.BRTMRemarkInfoModel;
import com.google.gson.annotations.SerializedName;

/** Page images of a converted document. */
public class BRTMDocumentImageModel {
    public int width;
    public int height;
    @SerializedName("total_pages")
    public int totalPages;
    @SerializedName("url_prefix")
    public String urlPrefix;
    @SerializedName("is_doc")
    public boolean isDoc;
    @SerializedName("remark_info")
    public BRTMRemarkInfoModel remarkInfo;
    @SerializedName("ppt_html_url")
    public String pptHtmlUrl;
}
