package com.baijiayun.brtm.models.response;

/** A user update. */
public class BRTMResUserUpdateModel extends BRTMResRoomModel {
}
