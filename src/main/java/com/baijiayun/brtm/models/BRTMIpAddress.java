package com.baijiayun.brtm.models;

/** A server address. */
public class BRTMIpAddress {
    /**
     * The full socket URL, handed unchanged to the websocket client on connect.
     */
    public String url;
}
