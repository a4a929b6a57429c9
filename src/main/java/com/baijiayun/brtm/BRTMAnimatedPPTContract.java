package com.baijiayun.brtm;

import com.baijiayun.brtm.ppt.listener.BRTMAnimPPTListener;

/** The animated-PPT web page (View) and the presenter that bridges it to the room. */
public interface BRTMAnimatedPPTContract {

    /**
     * The side that hosts the page.
     */
    interface View {
        /** Sends a JSON message to the page. */
        void callJS(String json);

        /** The page has connected; queued messages may be sent. */
        void onClassRoomConnect();
    }

    /**
     * Room events leave through View.callJS; messages from the page arrive in onJSCallBack.
     */
    interface Presenter {
        void subscribe();

        void setListener(BRTMAnimPPTListener listener);

        void setPageChangeInSync(boolean pageChangeInSync);

        void setDocId(String docId);

        /** A message from the page. */
        void onJSCallBack(String message);

        void destroy();
    }
}
