/*
 * Gson-mapped paging state; BRTMDocModel copies it field by field so each page entry owns its
 * instance.
 */
package com.baijiayun.brtm.models.doc;

import com.google.gson.annotations.SerializedName;

/** Paging state of a document. */
public class BRTMDocExtraModel {
    public int page;
    public int step;
    public int visible;
    @SerializedName("scroll_top")
    public int scrollTop;
}
