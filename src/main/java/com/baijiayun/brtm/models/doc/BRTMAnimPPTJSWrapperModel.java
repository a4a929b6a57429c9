package com.baijiayun.brtm.models.doc;

import com.google.gson.JsonObject;

/** A message to or from the animated document page. */
public class BRTMAnimPPTJSWrapperModel {
    public String name;
    /**
     * The payload is left as raw JSON; its shape depends on name.
     */
    public JsonObject data;
}
