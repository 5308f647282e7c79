/*
 * Wraps one ChannelListService.GetChannelListFromMacGroup call in an AsyncTask, so
 * ChannelListActivity can fetch one portal group without blocking the screen and get the result
 * back on the main thread.
 */
package com.quatavio.android.playiptv.classes;

import android.os.AsyncTask;

import com.quatavio.android.playiptv.models.ChannelArrayListResponse;
import com.quatavio.android.playiptv.models.ChannelList;

/**
 * Loads the channels of one portal group in the background and hands them to the delegate.
 */
public class CategoryChannelListTask extends AsyncTask<Void, Void, ChannelArrayListResponse> {
    private final CategoryChannelListAsyncResponse Delegate;
    private final String Url;
    private final String Mac;
    /**
     * Shared with the activity that started the task, not copied.
     */
    private final ChannelList ChannelList;
    private final String Type;
    private final String GroupId;

    public CategoryChannelListTask(CategoryChannelListAsyncResponse argDelegate, String argUrl, String argMac, ChannelList argChannelList, String argType, String argGroupId) {
        Delegate = argDelegate;
        Url = argUrl;
        Mac = argMac;
        ChannelList = argChannelList;
        Type = argType;
        GroupId = argGroupId;
    }

    @Override
    protected ChannelArrayListResponse doInBackground(Void... argParams) {
        // Runs on a worker thread, so the network call stays off the UI thread.
        return ChannelListService.GetChannelListFromMacGroup(Url, Mac, ChannelList, Type, GroupId);
    }

    @Override
    protected void onPostExecute(ChannelArrayListResponse argResponse) {
        // Passes every result on, failed ones included; the delegate decides how to show it.
        Delegate.processFinish(argResponse);
    }
}
