package com.baijiayun.brtm.models.response;

/** A user entered the room. */
public class BRTMResRoomUserInModel extends BRTMResRoomModel {
}
