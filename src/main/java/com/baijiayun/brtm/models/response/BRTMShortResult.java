package com.baijiayun.brtm.models.response;

import com.google.gson.JsonElement;

/** A web server reply. */
public class BRTMShortResult {
    public int code;
    public String msg;
    /**
     * data stays raw JSON; its type depends on the request.
     */
    public JsonElement data;
}
