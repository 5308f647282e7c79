/*
 * Bundles a response code and text with a ChannelList and a Profile; the constructor stores all
 * four references unchecked, so any of them may be null.
 */
package com.quatavio.android.playiptv.models;

public class ChannelListResponse {
    public String ResponseCode;
    public String ResponseText;
    public ChannelList ChannelList;
    public Profile MacListProfile;

    public ChannelListResponse(String argResponseCode, String argResponseText, ChannelList argChannelList, Profile argMacListProfile) {
        ResponseCode = argResponseCode;
        ResponseText = argResponseText;
        ChannelList = argChannelList;
        MacListProfile = argMacListProfile;
    }
}
