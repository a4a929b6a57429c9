package com.baijiayun.brtm.models.response;

/** Another login of the same user. */
public class BRTMResRoomLoginConflictModel extends BRTMResRoomModel {
}
