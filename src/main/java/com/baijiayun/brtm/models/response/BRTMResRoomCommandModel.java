/*
 * Gson-mapped command whose payload stays a raw JsonObject for the receiver to read.
 */
package com.baijiayun.brtm.models.response;

import com.google.gson.JsonObject;

/** A received command. */
public class BRTMResRoomCommandModel extends BRTMResRoomModel {
    public JsonObject data;
}
