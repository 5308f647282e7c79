/*
 * Names a group by id and display name and holds its Channel list; the constructor keeps the given
 * list reference, so edits to it show here.
 */
package com.quatavio.android.playiptv.models;

import java.util.ArrayList;

public class ChannelGroup {

    public String GroupId;
    public String GroupName;
    public ArrayList<Channel> ChannelList;

    public ChannelGroup(String argGroupId, String argGroupName, ArrayList<Channel> argChannelList) {
        GroupId = argGroupId;
        GroupName = argGroupName;
        ChannelList = argChannelList;
    }

}
