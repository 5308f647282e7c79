/*
 * Runs MainActivity's update check against a version.txt served from the temporary folder. The
 * cases are a same-version file whose lines remove, add and replace saved profiles; a newer
 * version whose APK is downloaded but handed to the installer only when its signature matches the
 * app's; and a stopped server. Each case builds MainActivity with setup, then inspects the stored
 * profiles, the button list and the next started activity.
 */
package com.quatavio.android.playiptv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.quatavio.android.playiptv.models.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends ServerTestBase {

    @Test
    public void theSameVersionAppliesTheProfileLinesWithoutADownload() throws Exception {
        save("Old", Profile.ProfileType.M3uUrl, "http://127.0.0.1/old.m3u");
        save("Kept", Profile.ProfileType.M3uUrl, "http://127.0.0.1/kept.m3u");
        save("Changed", Profile.ProfileType.M3uUrl, "http://127.0.0.1/before.m3u");
        // The lines as this test uses them are the version, names to remove, JSON profiles to add,
        // and JSON profiles to replace by name. Here Old goes, Added is appended and Changed
        // becomes a MacList entry.
        write("apk_update/version.txt", "2.4\nOld\n"
                + "[{\"Name\": \"Added\", \"Type\": \"M3uUrl\", \"Url\": \"http://127.0.0.1/added.m3u\"}]\n"
                + "[{\"Name\": \"Changed\", \"Type\": \"MacList\", \"Url\": \"http://127.0.0.1/after.json\"}]\n");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.select_profile_title) + " (2.4)", main.getSupportActionBar().getTitle());
        // Each profile gives three buttons: its name and two with empty text. Three profiles thus
        // give nine entries, with Added after the ones already saved.
        assertEquals(Arrays.asList("Kept", "", "", "Changed", "", "", "Added", "", ""), buttonTexts(main));
        // Once Old is gone, index 1 is Changed, so it was updated in place rather than appended.
        assertEquals(Profile.ProfileType.MacList, profiles().get(1).Type);
        assertEquals("http://127.0.0.1/after.json", profiles().get(1).Url);
        assertNull(shadowOf(main).getNextStartedActivity());

        // Here * in the removal line clears every profile, and - means nothing is added or
        // replaced.
        write("apk_update/version.txt", "2.4\n*\n-\n-\n");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, buttonTexts(main).size());
    }

    @Test
    public void aNewerVersionSignedAsTheAppDownloadsTheApkAndStartsTheInstaller() throws Exception {
        write("apk_update/version.txt", "2.5\n-\n-\n-\n");
        // Only these bytes matter: the test compares the downloaded file with them, and they are
        // not a working APK.
        byte[] apk = {'P', 'K', 3, 4, 0, 1, 2};
        Files.write(new File(folder.getRoot(), "apk_update/app-debug.apk").toPath(), apk);
        Context context = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        Signature[] appSigner = {new Signature("0102")};
        packages.getInternalMutablePackageInfo(context.getPackageName()).signatures = appSigner;
        File saved = new File(context.getCacheDir(), "tmp.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = context.getPackageName();
        archive.signatures = new Signature[]{new Signature("0304")};
        // The archive info is registered at the cache path where the download lands, so the
        // signature check of tmp.apk gets this PackageInfo.
        packages.setPackageArchiveInfo(saved.getPath(), archive);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The file is downloaded even though the signatures differ; only the installer is held
        // back.
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Gives the archive the very array the installed app has, so the next start passes the
        // check and opens the installer.
        archive.signatures = appSigner;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK goes to the installer through the app's content provider rather than as a file
        // URI.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.quatavio.android.playiptv.provider", install.getData().getAuthority());
    }

    @Test
    public void anUnreachableServerLeavesTheProfilesAsTheyWere() throws Exception {
        save("Kept", Profile.ProfileType.M3uUrl, "http://127.0.0.1/kept.m3u");
        write("apk_update/version.txt", "2.4\n*\n-\n-\n");
        // Stopping the server after writing the file makes the request fail; if the file were
        // read, its * would remove Kept.
        server.stop(0);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The single kept profile gives its three buttons.
        assertEquals(Arrays.asList("Kept", "", ""), buttonTexts(main));
    }
}
