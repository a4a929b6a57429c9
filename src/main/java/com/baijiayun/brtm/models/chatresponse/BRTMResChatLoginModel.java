package com.baijiayun.brtm.models.chatresponse;

/** Chat server login reply. */
public class BRTMResChatLoginModel {
}
