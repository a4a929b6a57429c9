// Small working replacement for BJMessageBody of the com.baijiahulian.common networkv2_ws library, which no
// registry serves; written from its callers. A frame waiting in BJWebSocketClient's queue.
package com.baijiahulian.common.networkv2_ws;

public class BJMessageBody {
    private final String content;

    public BJMessageBody(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
