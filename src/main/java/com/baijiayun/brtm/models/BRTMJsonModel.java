package com.baijiayun.brtm.models;

import com.google.gson.JsonElement;

/** A key and its value, as carried by broadcast frames. */
public class BRTMJsonModel {
    public String key;
    /**
     * Kept as raw JSON, so whoever owns the key decides how to read it.
     */
    public JsonElement value;
}
