/*
 * Callbacks for what the animated PPT page reports: the start and end of a page or step change,
 * the page's size, a document's page count, and a new maximum page.
 */
package com.baijiayun.brtm.ppt.listener;

import com.baijiayun.brtm.models.doc.BRTMAnimPPTPageChangeEndModel;

/** Hears the animated-PPT page's paging and size reports. */
public interface BRTMAnimPPTListener {
    void onPageChangeStarted(boolean isStepChange);

    void onPageChangeEnd(BRTMAnimPPTPageChangeEndModel model);

    void onPageSizeChanged(int width, int height);

    void onPageCountChanged(String docId, int pageCount);

    void onMaxPageChanged(int maxPage);
}
