/*
 * Collects four separate lists of ChannelGroup along with a connection token and two expiry
 * values. Both constructors set ConnectionTokenExpiration to the current time plus 20 minutes
 * rather than taking it from the caller, so that window starts when the object is built.
 */
package com.quatavio.android.playiptv.models;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ChannelList {
    public ArrayList<ChannelGroup> LiveChannelGroupList;
    public ArrayList<ChannelGroup> VodChannelGroupList;
    public ArrayList<ChannelGroup> SeriesChannelGroupList;
    public ArrayList<ChannelGroup> RadiosChannelGroupList;
    public String ConnectionToken;
    public Date ConnectionTokenExpiration;
    public String ChannelListExpiration;

    /**
     * Starts with four empty lists and empty strings, so callers can add groups or compare strings
     * without null checks.
     */
    public ChannelList() {
        LiveChannelGroupList = new ArrayList<ChannelGroup>();
        VodChannelGroupList = new ArrayList<ChannelGroup>();
        SeriesChannelGroupList = new ArrayList<ChannelGroup>();
        RadiosChannelGroupList =new ArrayList<ChannelGroup>();

        ConnectionToken = "";
        Calendar ConnectionDateTime = Calendar.getInstance();
        // Calendar.add carries into hours and days: built at 23:50, the expiration becomes 00:10
        // the next day.
        ConnectionDateTime.add(Calendar.MINUTE, 20);
        ConnectionTokenExpiration = ConnectionDateTime.getTime();

        ChannelListExpiration = "";
    }

    public ChannelList(ArrayList<ChannelGroup> argLiveChannelGroupList,
                       ArrayList<ChannelGroup> argVodChannelGroupList,
                       ArrayList<ChannelGroup> argSeriesChannelGroupList,
                       ArrayList<ChannelGroup> argRadiosChannelGroupList,
                       String argConnectionToken,String argChannelListExpiration) {
        LiveChannelGroupList = argLiveChannelGroupList;
        VodChannelGroupList = argVodChannelGroupList;
        SeriesChannelGroupList = argSeriesChannelGroupList;
        RadiosChannelGroupList =argRadiosChannelGroupList;
        ConnectionToken = argConnectionToken;
        Calendar ConnectionDateTime = Calendar.getInstance();
        ConnectionDateTime.add(Calendar.MINUTE, 20);
        ConnectionTokenExpiration = ConnectionDateTime.getTime();
        // Kept as the raw string passed in; unlike the token expiry, it is not computed here.
        ChannelListExpiration = argChannelListExpiration;
    }
}
