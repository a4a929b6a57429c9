package com.baijiayun.brtm.models.response;

/** Reply to a user list request. */
public class BRTMResRoomUserMoreModel extends BRTMResRoomModel {
}
