/*
 * Robolectric tests against a fake STB-style portal served by the test server. Before each test
 * the portal's JSON config is written: one known account, groups per type, channels with paging
 * and an EPG. The tests walk from the main screen to the groups, a paged live group, the EPG
 * dialog and the player, and also cover a refused MAC, a MAC list and renewal of the connection
 * token.
 */
package com.quatavio.android.playiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.quatavio.android.playiptv.classes.ChannelListService;
import com.quatavio.android.playiptv.models.ChannelArrayListResponse;
import com.quatavio.android.playiptv.models.ChannelList;
import com.quatavio.android.playiptv.models.Profile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MacPortalTest extends ServerTestBase {
    private static final String MAC = "00:1A:79:00:00:01";
    /**
     * The portal's "All" group (id "*") is not expected among the buttons, and "No group" comes
     * last.
     */
    private static final List<String> GROUPS = Arrays.asList("News", "Movies", "Shows", "No group");
    private static final List<String> NEWS = Arrays.asList("News One", "News Two", "News Three");

    @Before
    public void writePortal() throws Exception {
        // With max_page_items 2, the three live channels span two pages, so the NEWS check shows
        // that the pages are joined. Single quotes are swapped for double quotes to make valid
        // JSON.
        write("iptv.json", ("{'max_page_items': 2,"
                + " 'accounts': [{'mac': '" + MAC + "', 'expire_billing_date': '2027-06-30'}],"
                + " 'groups': {'itv': [{'id': '*', 'title': 'All'}, {'id': '1', 'title': 'News'}],"
                + "  'vod': [{'id': '2', 'title': 'Movies'}], 'series': [{'id': '3', 'title': 'Shows'}], 'radio': []},"
                + " 'channels': {'itv': [" + channel("101", "News One") + ", " + channel("102", "News Two") + ", " + channel("103", "News Three") + "],"
                + "  'vod': [{'id': '201', 'name': 'Film', 'cmd': 'http://127.0.0.1/film', 'genre_id': '2'}]},"
                + " 'epg': {'101': [{'name': 'Morning', 't_time': '08:00', 't_time_to': '09:00', 'descr': 'd'},"
                + "  {'name': 'Noon', 't_time': '12:00', 't_time_to': '13:00', 'descr': 'd'}]}}").replace('\'', '"'));
    }

    private static String channel(String id, String name) {
        // The cmd has an "ffmpeg " prefix; the tests expect the played URL without it.
        return "{'id': '" + id + "', 'name': '" + name + "', 'cmd': 'ffmpeg http://127.0.0.1/" + id + "', 'genre_id': '1'}";
    }

    @Test
    public void macProfileOpensFromMainScreenWithPagedChannelsEpgAndPlayer() throws Exception {
        Profile portal = save("Portal", Profile.ProfileType.Mac, baseUrl);
        portal.Mac = MAC;
        store(portal);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, "Portal");
        ChannelListActivity channels = next(main);
        assertEquals(GROUPS, buttonTexts(channels));
        // The subtitle is the account's expire_billing_date.
        assertEquals("2027-06-30", channels.getSupportActionBar().getSubtitle());

        click(channels, "News");
        // Portal groups load through the background task, so the test idles until the button list
        // changes.
        idleUntil(() -> !buttonTexts(channels).equals(GROUPS));
        assertEquals(NEWS, buttonTexts(channels));

        click(channels, "News One");
        AlertDialog epg = ShadowAlertDialog.getLatestAlertDialog();
        // Each EPG line reads "start - end: name" and ends with CRLF, in the order the portal
        // lists them.
        assertEquals("08:00 - 09:00: Morning\r\n12:00 - 13:00: Noon\r\n", shadowOf(epg).getMessage().toString());
        clickDialog(epg, DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://127.0.0.1/101", shadowOf(channels).getNextStartedActivity().getDataString());

        // The screen cannot return to its groups, so the profile is opened again to reach Movies.
        ChannelListActivity again = openProfile("Portal");
        click(again, "Movies");
        idleUntil(() -> !buttonTexts(again).equals(GROUPS));
        // VOD is not live, so Film plays without an EPG dialog.
        click(again, "Film");
        assertEquals("http://127.0.0.1/film", shadowOf(again).getNextStartedActivity().getDataString());
    }

    @Test
    public void anUnknownMacShowsTheWarning() {
        Profile profile = save("Stranger", Profile.ProfileType.Mac, baseUrl);
        profile.Mac = "00:00:00:00:00:00";
        store(profile);
        assertTrue(buttonTexts(openProfile("Stranger")).isEmpty());
        // The all-zero MAC is not among the accounts, so the portal refuses it and the message
        // carries 403.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("403"));
    }

    @Test
    public void macListUsesTheFirstEntryThatThePortalAccepts() throws Exception {
        // The first entry's MAC is unknown and the second is the configured one; loading News
        // afterwards succeeds only with the second entry's Url and Mac.
        write("list.json", "[{\"Url\": \"" + baseUrl + "\", \"Mac\": \"00:00:00:00:00:00\"}, {\"Url\": \"" + baseUrl + "\", \"Mac\": \"" + MAC + "\"}]");
        save("List", Profile.ProfileType.MacList, baseUrl + "/list.json");
        ChannelListActivity channels = openProfile("List");
        assertEquals(GROUPS, buttonTexts(channels));
        click(channels, "News");
        idleUntil(() -> !buttonTexts(channels).equals(GROUPS));
        assertEquals(NEWS, buttonTexts(channels));
    }

    @Test
    public void anExpiredTokenIsRenewedBeforeTheNextCall() {
        ChannelList list = new ChannelList();
        list.ConnectionToken = "stale";
        // A token with no expiration set is sent as it is, and the portal rejects "stale" with
        // code "-77".
        assertEquals("-77", ChannelListService.GetChannelListFromMacGroup(baseUrl, MAC, list, "itv", "1").ResponseCode);

        // An expiration at 1970 counts as passed, so the next call gets a new token before it asks
        // for the group, then stores the token and a future expiration on the same list object.
        list.ConnectionTokenExpiration = new Date(0);
        ChannelArrayListResponse response = ChannelListService.GetChannelListFromMacGroup(baseUrl, MAC, list, "itv", "1");
        assertEquals("0", response.ResponseCode);
        assertEquals(3, response.ChannelList.size());
        assertNotEquals("stale", list.ConnectionToken);
        assertTrue(list.ConnectionTokenExpiration.after(new Date()));
    }
}
