/*
 * Gson-mapped notice that the animated page finished changing. It gives the document, page and
 * step it now shows, whether steps remain in either direction, whether only the step changed, and
 * the page size.
 */
package com.baijiayun.brtm.models.doc;

import com.google.gson.annotations.SerializedName;

/** The animated document page finished a page change. */
public class BRTMAnimPPTPageChangeEndModel {
    @SerializedName("doc_id")
    public String docId;
    public int page;
    public int step;
    @SerializedName("has_next_step")
    public boolean hasNextStep;
    @SerializedName("has_prev_step")
    public boolean hasPrevStep;
    @SerializedName("is_step_change")
    public boolean isStepChange;
    public int width;
    public int height;
    @SerializedName("use_relative_page")
    public boolean useRelativePage;
}
