/*
 * Pairs a response code and text with a flat list of Channel entries; the constructor stores all
 * three arguments unchecked and keeps the caller's list reference.
 */
package com.quatavio.android.playiptv.models;

import java.util.ArrayList;

public class ChannelArrayListResponse {

    public String ResponseCode;

    public String ResponseText;

    public ArrayList<Channel> ChannelList;

    public ChannelArrayListResponse(String argResponseCode, String argResponseText, ArrayList<Channel> argChannelList) {
        ResponseCode = argResponseCode;
        ResponseText = argResponseText;
        ChannelList = argChannelList;
    }

}
