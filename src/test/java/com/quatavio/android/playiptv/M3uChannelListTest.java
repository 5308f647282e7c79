/*
 * Robolectric tests that drive M3U profiles end to end. They store a profile and open it, then
 * check the group buttons, the channel buttons in one group and the ACTION_VIEW intent sent to the
 * player. A local file and the test server both serve the same playlist, so each type of source
 * shows the same groups. A wrong password and a missing file must show the warning dialog and no
 * buttons.
 */
package com.quatavio.android.playiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.quatavio.android.playiptv.models.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class M3uChannelListTest extends ServerTestBase {
    /**
     * Covers LF and CRLF line ends, an entry with no comma (so no name) that must not appear, an
     * entry with no group-title that falls into "No group", and a tvg-name containing a comma
     * where the name after the attribute list, "News Two, HD", is kept.
     */
    private static final String PLAYLIST = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-id=\"n1\" group-title=\"News\",News One\nhttp://127.0.0.1/news1\n"
            + "#EXTINF:-1 group-title=\"Sport\",Sport One\r\nhttp://127.0.0.1/sport1\r\n"
            + "#EXTINF:-1 group-title=\"News\" no name\nhttp://127.0.0.1/broken\n"
            + "#EXTINF:-1,Loose\nhttp://127.0.0.1/loose\n"
            + "#EXTINF:-1 tvg-name=\"Two, HD\" group-title=\"News\",News Two, HD\nhttp://127.0.0.1/news2\n";
    /**
     * Groups appear in first-seen order, with the bucket for ungrouped channels last.
     */
    private static final List<String> GROUPS = Arrays.asList("News", "Sport", "No group");

    @Test
    public void fileProfileOpensFromMainScreenIntoGroupsChannelsAndPlayer() throws Exception {
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // The file has to exist on disk, because the activity opens it through the path of the
        // stored file URI.
        File list = new File(downloads, "list.m3u");
        Files.writeString(list.toPath(), PLAYLIST);
        Profile profile = save("Local", Profile.ProfileType.M3uFile, null);
        profile.FilePath = Uri.fromFile(list).toString();
        // FilePath is set after the first save, so the profile is stored again with it.
        store(profile);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, "Local");
        ChannelListActivity channels = next(main);
        assertEquals("Local", channels.getSupportActionBar().getTitle());
        // M3U groups are built inside onCreate, so unlike the portal tests nothing has to be
        // waited for.
        assertEquals(GROUPS, buttonTexts(channels));

        click(channels, "News");
        assertEquals(Arrays.asList("News One", "News Two, HD"), buttonTexts(channels));
        // M3U channels are not live, so this click starts the player directly with no EPG dialog.
        click(channels, "News Two, HD");
        Intent play = shadowOf(channels).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("http://127.0.0.1/news2", play.getDataString());
        assertEquals("video/*", play.getType());
    }

    @Test
    public void urlProfilesLoadFromTheServerAndAWrongPasswordIsRefused() throws Exception {
        write("list.m3u", PLAYLIST);
        // The server config links user "ann" with password "secret" to list.m3u.
        write("iptv.json", "{\"users\": [{\"username\": \"ann\", \"password\": \"secret\", \"playlist\": \"list.m3u\"}]}");
        save("Url", Profile.ProfileType.M3uUrl, baseUrl + "/list.m3u");
        assertEquals(GROUPS, buttonTexts(openProfile("Url")));

        Profile withUser = save("User", Profile.ProfileType.M3uUrlWithUser, baseUrl);
        withUser.User = "ann";
        withUser.Pass = "secret";
        store(withUser);
        ChannelListActivity opened = openProfile("User");
        assertEquals(GROUPS, buttonTexts(opened));
        // "Loose" has no group-title, so it is the only channel under "No group".
        click(opened, "No group");
        assertEquals(Arrays.asList("Loose"), buttonTexts(opened));

        // With the password changed and stored again, reopening the profile must show no groups
        // and a 401 warning.
        withUser.Pass = "wrong";
        store(withUser);
        assertTrue(buttonTexts(openProfile("User")).isEmpty());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("401"));
    }

    @Test
    public void aMissingFileShowsTheWarning() {
        Profile profile = save("Gone", Profile.ProfileType.M3uFile, null);
        // Points at a file that is never created under the temporary folder.
        profile.FilePath = Uri.fromFile(new File(folder.getRoot(), "gone.m3u")).toString();
        store(profile);
        assertTrue(buttonTexts(openProfile("Gone")).isEmpty());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("FileNotFoundException"));
    }
}
