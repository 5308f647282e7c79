/*
 * Callback that takes a ChannelArrayListResponse through its single method processFinish.
 */
package com.quatavio.android.playiptv.classes;

import com.quatavio.android.playiptv.models.ChannelArrayListResponse;

public interface CategoryChannelListAsyncResponse {
    void processFinish(ChannelArrayListResponse response);
}
