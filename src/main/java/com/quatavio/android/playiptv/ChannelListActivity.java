/*
 * Opens one stored profile, loads its channel list and lets the user go from groups to channels to
 * playback. onCreate finds the profile named by the "Profile" extra, picks the loader for its
 * type, and keeps the result in ActiveProfile and ChannelList. ShowGroups and ShowChannels both
 * rebuild the same vertical button list. M3U groups carry their channels, but a portal group
 * starts a CategoryChannelListTask whose result comes back through processFinish. SelectedType is
 * written before each task starts and read when its result arrives, so that only live ("itv")
 * channels open the EPG dialog.
 */
package com.quatavio.android.playiptv;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.quatavio.android.playiptv.classes.CategoryChannelListAsyncResponse;
import com.quatavio.android.playiptv.classes.CategoryChannelListTask;
import com.quatavio.android.playiptv.classes.ChannelListService;
import com.quatavio.android.playiptv.classes.ProfileService;
import com.quatavio.android.playiptv.classes.Utils;
import com.quatavio.android.playiptv.models.Channel;
import com.quatavio.android.playiptv.models.ChannelArrayListResponse;
import com.quatavio.android.playiptv.models.ChannelGroup;
import com.quatavio.android.playiptv.models.ChannelList;
import com.quatavio.android.playiptv.models.ChannelListResponse;
import com.quatavio.android.playiptv.models.Epg;
import com.quatavio.android.playiptv.models.Profile;

import java.io.File;
import java.util.ArrayList;

/**
 * The groups of one profile; a group shows its channels, and a channel goes to the video player.
 */
public class ChannelListActivity extends AppCompatActivity implements CategoryChannelListAsyncResponse {
    /** The portal's group types, in the order of ChannelList's four group lists. */
    private static final String[] MAC_TYPES = {"itv", "vod", "series", "radio"};

    /**
     * Can be swapped for the profile that a MacList response returns, so later group loads and EPG
     * calls use that entry's Url and Mac rather than the list's URL.
     */
    private Profile ActiveProfile;
    /**
     * The same object is handed to every later portal call for this screen, together with the
     * profile's Url and Mac.
     */
    private ChannelList ChannelList;
    /**
     * Stays empty until a portal group is clicked; processFinish compares it with "itv" to decide
     * whether the channels are live.
     */
    private String SelectedType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_list);

        // The name comes from the "Profile" extra that the main screen puts on the intent;
        // GetProfile returns the first stored profile whose name matches exactly.
        ActiveProfile = new ProfileService().GetProfile(this, getIntent().getExtras().getString("Profile"));
        getSupportActionBar().setTitle(ActiveProfile.Name);

        ChannelListResponse locResponse = null;
        switch (ActiveProfile.Type) {
            case M3uFile:
                locResponse = ChannelListService.GetChannelListFromFile(this, new File(Uri.parse(ActiveProfile.FilePath).getPath()));
                break;
            case M3uUrl:
                locResponse = ChannelListService.GetChannelListFromUrl(this, ActiveProfile.Url);
                break;
            case M3uUrlWithUser:
                locResponse = ChannelListService.GetChannelListFromUrlWithUser(this, ActiveProfile.Url, ActiveProfile.User, ActiveProfile.Pass);
                break;
            case Mac:
                locResponse = ChannelListService.GetChannelListFromMac(this, ActiveProfile.Url, ActiveProfile.Mac);
                break;
            case MacList:
                locResponse = ChannelListService.GetChannelListFromMacList(this, ActiveProfile.Url);
                // In the tests the list's first entry has a MAC the portal refuses and the second
                // has one it accepts, and the group click that follows works with the second
                // entry's Mac.
                if (locResponse.MacListProfile != null)
                    ActiveProfile = locResponse.MacListProfile;
                break;
        }

        // "0" means success; any other code shows ResponseText and leaves the button list empty.
        // The tests expect messages containing "401", "403" or "FileNotFoundException".
        if (!locResponse.ResponseCode.equals("0")) {
            Utils.ShowWarningAlertDialog(this, locResponse.ResponseText);
            return;
        }

        ChannelList = locResponse.ChannelList;
        // For a portal account the tests expect the billing expiry, e.g. "2027-06-30", to appear
        // here.
        if (!ChannelList.ChannelListExpiration.equals(""))
            getSupportActionBar().setSubtitle(ChannelList.ChannelListExpiration);
        // ShowGroups reads the ChannelList field, so it has to run after the assignment above.
        ShowGroups();
    }

    @Override
    public void processFinish(ChannelArrayListResponse response) {
        // Called from onPostExecute on the main thread, so it can rebuild views directly; failures
        // go to the warning dialog and the group buttons stay on screen.
        if (response.ResponseCode.equals("0"))
            ShowChannels(response.ChannelList, SelectedType.equals("itv"));
        else
            Utils.ShowWarningAlertDialog(this, response.ResponseText);
    }

    /**
     * Buttons follow the list order live, vod, series, radio, each in its own group order; for the
     * M3U test playlist this gives News, Sport, No group.
     */
    private void ShowGroups() {
        LinearLayout locLayout = findViewById(R.id.verticalButtonList);
        locLayout.removeAllViews();

        ArrayList<ArrayList<ChannelGroup>> locGroupLists = new ArrayList<>();
        locGroupLists.add(ChannelList.LiveChannelGroupList);
        locGroupLists.add(ChannelList.VodChannelGroupList);
        locGroupLists.add(ChannelList.SeriesChannelGroupList);
        locGroupLists.add(ChannelList.RadiosChannelGroupList);

        for (int i = 0; i < locGroupLists.size(); i++) {
            // Skipping a null list still advances i, so each remaining list keeps its own entry in
            // MAC_TYPES.
            if (locGroupLists.get(i) == null)
                continue;

            // Copied into a final local so each click handler sends the type of its own list, e.g.
            // "vod" for the Movies group.
            final String locType = MAC_TYPES[i];
            for (ChannelGroup locGroup : locGroupLists.get(i)) {
                locLayout.addView(CreateButton(locGroup.GroupName, view -> {
                    // An M3U group holds its channels; a portal group loads them.
                    if (locGroup.ChannelList != null) {
                        // M3U channels are never treated as live, so clicking one plays it at
                        // once.
                        ShowChannels(locGroup.ChannelList, false);
                    } else {
                        SelectedType = locType;
                        // The group id goes to the portal, e.g. "1" for News; the task runs off
                        // the main thread and its result comes back through processFinish.
                        new CategoryChannelListTask(this, ActiveProfile.Url, ActiveProfile.Mac, ChannelList, locType, locGroup.GroupId).execute();
                    }
                }));
            }
        }
    }

    /**
     * Groups are built only from onCreate, so once channels replace them this screen has no way
     * back to the group list; the tests reopen the profile to see the groups again.
     */
    private void ShowChannels(ArrayList<Channel> argChannelList, boolean argIsLive) {
        LinearLayout locLayout = findViewById(R.id.verticalButtonList);
        locLayout.removeAllViews();

        for (Channel locChannel : argChannelList) {
            locLayout.addView(CreateButton(locChannel.Name, view -> {
                // A live channel shows its EPG first, and playback starts from that dialog's Play
                // button.
                if (argIsLive)
                    ShowEpg(locChannel);
                else
                    PlayChannel(locChannel);
            }));
        }
    }

    /**
     * Fetches the EPG in the click handler itself and joins each entry's short text. Two entries
     * give "08:00 - 09:00: Morning\r\n12:00 - 13:00: Noon\r\n"; an empty EPG gives an empty
     * message that still has Play.
     */
    private void ShowEpg(Channel argChannel) {
        StringBuilder locEpgText = new StringBuilder();
        for (Epg locEpg : ChannelListService.GetShortEpgFromMac(ActiveProfile.Url, ActiveProfile.Mac, ChannelList, argChannel.ChannelId))
            locEpgText.append(locEpg.ToShortString());

        new AlertDialog.Builder(this)
                .setTitle(argChannel.Name)
                .setMessage(locEpgText.toString())
                .setPositiveButton(R.string.play, (dialog, which) -> PlayChannel(argChannel))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void PlayChannel(Channel argChannel) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(argChannel.Url), "video/*");
        startActivity(intent);
    }

    /**
     * Full width, wrapped height, so the buttons stack as one column in the vertical list.
     */
    private Button CreateButton(String argText, View.OnClickListener argListener) {
        Button locButton = new Button(this);
        locButton.setText(argText);
        locButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        locButton.setOnClickListener(argListener);
        return locButton;
    }
}
