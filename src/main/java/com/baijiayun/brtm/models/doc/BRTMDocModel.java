/*
 * Turns a room document into entries of a flat page list. transfer with a page index builds one
 * page's image url from the url prefix; transfer without one keeps the document's single url.
 * Every entry, including one made by copy, gets its own copy of the paging extra, so changing one
 * entry's paging state leaves the source and other entries untouched.
 */
package com.baijiayun.brtm.models.doc;

import com.google.gson.annotations.SerializedName;

/** One page of a document in the flattened page list. */
public class BRTMDocModel {
    @SerializedName("doc_id")
    public String docId;
    public int index;
    @SerializedName("page_id")
    public int pageId;
    public int page;
    public String url;
    @SerializedName("total_page")
    public int totalPage;
    @SerializedName("extra")
    public BRTMDocExtraModel docExtraModel;

    public static BRTMDocModel copy(BRTMDocModel m) {
        BRTMDocModel c = new BRTMDocModel();
        c.docId = m.docId;
        c.index = m.index;
        c.pageId = m.pageId;
        c.page = m.page;
        c.url = m.url;
        c.totalPage = m.totalPage;
        c.docExtraModel = copyExtra(m.docExtraModel);
        return c;
    }

    public static BRTMDocModel transfer(BRTMDocumentModel doc, int pageIndex) {
        BRTMDocModel m = base(doc);
        m.index = pageIndex;
        // pageId is set equal to the index, not read from the document's pageIds.
        m.pageId = pageIndex;
        // Image names are 1-based: pageIndex 0 with prefix "img" gives "img_1.png".
        m.url = doc.pageInfoModel.urlPrefix + "_" + (pageIndex + 1) + ".png";
        return m;
    }

    public static BRTMDocModel transfer(BRTMDocumentModel doc) {
        BRTMDocModel m = base(doc);
        String url = doc.pageInfoModel.url;
        // Falls back to the url prefix when url is null or empty; index and pageId stay 0 here.
        m.url = url != null && !url.isEmpty() ? url : doc.pageInfoModel.urlPrefix;
        return m;
    }

    /**
     * Throws NullPointerException if doc.pageInfoModel is null, so both transfer methods need it
     * set.
     */
    private static BRTMDocModel base(BRTMDocumentModel doc) {
        BRTMDocModel m = new BRTMDocModel();
        m.docId = doc.id;
        m.totalPage = doc.pageInfoModel.totalPages;
        m.docExtraModel = copyExtra(doc.extraModel);
        return m;
    }

    private static BRTMDocExtraModel copyExtra(BRTMDocExtraModel e) {
        // A null extra stays null, so readers of docExtraModel must check for null.
        if (e == null)
            return null;
        BRTMDocExtraModel c = new BRTMDocExtraModel();
        c.page = e.page;
        c.step = e.step;
        c.visible = e.visible;
        c.scrollTop = e.scrollTop;
        return c;
    }
}
