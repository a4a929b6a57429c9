package com.baijiayun.brtm.models;

import com.baijiayun.brtm.context.BRTMConstants;

import java.util.List;

/** Reply to a user search. */
public class BRTMUserSearchResModel {
    public BRTMConstants.BRTMUserSearchSeq seq;
    /**
     * There is no initializer, so a reply without result leaves this null.
     */
    public List<BRTMUserModel> result;
}
