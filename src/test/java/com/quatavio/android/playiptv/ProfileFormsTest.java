/*
 * Robolectric tests for the five profile forms. Each test opens a form with the IsCreate and
 * Profile extras the main screen would send, types into its fields and presses Save, then checks
 * what ProfileService has stored. Text forms are created, renamed and reopened; the file form
 * picks a file from Downloads; and each validation message must block the save and leave stored
 * profiles unchanged.
 */
package com.quatavio.android.playiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.quatavio.android.playiptv.classes.ProfileService;
import com.quatavio.android.playiptv.models.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProfileFormsTest extends ServerTestBase {

    @Test
    public void textFormsCreateAndEditWithRename() {
        // The ids after the type are the fields that form needs, after the profile name.
        createThenRename(AddM3uUrlActivity.class, Profile.ProfileType.M3uUrl, R.id.txtSiteUrl);
        createThenRename(AddM3uUrlWithUserActivity.class, Profile.ProfileType.M3uUrlWithUser, R.id.txtSiteUrl, R.id.txtUser, R.id.txtPass);
        createThenRename(AddMacAddressActivity.class, Profile.ProfileType.Mac, R.id.txtSiteUrl, R.id.txtMac);
        createThenRename(AddMacAddressListActivity.class, Profile.ProfileType.MacList, R.id.txtSiteUrl);
    }

    private void createThenRename(Class<? extends Activity> form, Profile.ProfileType type, int... fieldIds) {
        // A profile stored first lets the test check that a rename keeps the list order instead of
        // adding an entry.
        save("Before", Profile.ProfileType.M3uUrl, "http://127.0.0.1/before.m3u");
        Activity create = open(form, true, null);
        type(create, R.id.txtProfileName, "First");
        for (int id : fieldIds)
            type(create, id, "value" + id);
        saveForm(create);
        // A save that passes validation moves on to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
        assertEquals(type, new ProfileService().GetProfile(create, "First").Type);

        Activity edit = open(form, false, "First");
        type(edit, R.id.txtProfileName, "Second");
        saveForm(edit);
        assertEquals(Arrays.asList("Before", "Second"), names());

        Activity reopened = open(form, false, "Second");
        for (int id : fieldIds)
            assertEquals("value" + id, ((EditText) reopened.findViewById(id)).getText().toString());
        // Both names are removed so the next form's run starts from the same stored state.
        new ProfileService().DeleteProfile(create, "Before");
        new ProfileService().DeleteProfile(create, "Second");
    }

    @Test
    public void m3uFileFormChoosesAnM3uFileFromDownloads() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File list = new File(downloads, "list.m3u");
        Files.writeString(list.toPath(), "#EXTM3U\n");
        // The chooser must list list.m3u and leave out notes.txt, which is why the item count is
        // 1.
        Files.writeString(new File(downloads, "notes.txt").toPath(), "not a list");

        AddM3uFileActivity create = (AddM3uFileActivity) open(AddM3uFileActivity.class, true, null);
        type(create, R.id.txtProfileName, "Local");
        click(create, create.getString(R.string.select_file));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser).clickOnItem(0);
        clickDialog(chooser, DialogInterface.BUTTON_POSITIVE);
        assertEquals("list.m3u", ((EditText) create.findViewById(R.id.txtSelectedFile)).getText().toString());
        saveForm(create);

        // an edit that keeps the name and the file
        Activity edit = open(AddM3uFileActivity.class, false, "Local");
        assertEquals("list.m3u", ((EditText) edit.findViewById(R.id.txtSelectedFile)).getText().toString());
        // The name equals OriginalName here, so the clash check is skipped and the entry is
        // replaced in place.
        saveForm(edit);
        Profile saved = new ProfileService().GetProfile(edit, "Local");
        assertEquals(Uri.fromFile(list).toString(), saved.FilePath);
        assertEquals("list.m3u", saved.FileName);
        // Still one profile after the edit: it replaced the entry rather than adding one.
        assertEquals(1, profiles().size());
    }

    @Test
    public void invalidProfilesShowTheirWarningAndSaveNothing() {
        // Every refused attempt below must leave these two entries exactly as they are.
        save("Taken", Profile.ProfileType.M3uUrl, "http://127.0.0.1/taken.m3u");
        save("Other", Profile.ProfileType.M3uUrl, "http://127.0.0.1/other.m3u");

        // Cases in order: empty name, create with a taken name, rename onto a taken name, MacList
        // without URL, missing user, missing password, missing MAC, missing file.
        refused(open(AddM3uUrlActivity.class, true, null), R.string.profile_name_empty, R.id.txtSiteUrl, "u");
        refused(open(AddM3uUrlActivity.class, true, null), R.string.profile_name_exists, R.id.txtProfileName, "Taken", R.id.txtSiteUrl, "u");
        // Editing Other keeps OriginalName "Other", so renaming it to "Taken" counts as a rename
        // and hits the clash check.
        refused(open(AddM3uUrlActivity.class, false, "Other"), R.string.profile_name_exists, R.id.txtProfileName, "Taken");
        refused(open(AddMacAddressListActivity.class, true, null), R.string.url_empty, R.id.txtProfileName, "New");
        refused(open(AddM3uUrlWithUserActivity.class, true, null), R.string.user_empty, R.id.txtProfileName, "New", R.id.txtSiteUrl, "u", R.id.txtPass, "p");
        refused(open(AddM3uUrlWithUserActivity.class, true, null), R.string.password_empty, R.id.txtProfileName, "New", R.id.txtSiteUrl, "u", R.id.txtUser, "user");
        refused(open(AddMacAddressActivity.class, true, null), R.string.mac_empty, R.id.txtProfileName, "New", R.id.txtSiteUrl, "u");
        refused(open(AddM3uFileActivity.class, true, null), R.string.file_empty, R.id.txtProfileName, "New");
    }

    /** Fills the fields (id, text, id, text...), saves, and expects the warning and no change. */
    private void refused(Activity form, int message, Object... fields) {
        // fields alternates view id and text, so it always holds an even count.
        for (int i = 0; i < fields.length; i += 2)
            type(form, (Integer) fields[i], (String) fields[i + 1]);
        saveForm(form);
        assertEquals(form.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No started activity means the form stayed open instead of returning to the main screen.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(Arrays.asList("Taken", "Other"), names());
        // Other's URL stays the same, so the refused edit wrote nothing.
        assertEquals("http://127.0.0.1/other.m3u", new ProfileService().GetProfile(form, "Other").Url);
    }

    private static Activity open(Class<? extends Activity> form, boolean isCreate, String profile) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), form).putExtra("IsCreate", isCreate);
        if (profile != null)
            intent.putExtra("Profile", profile);
        // setup runs the full start-up, so an edit form is already filled from the stored profile
        // when it is returned.
        return Robolectric.buildActivity(form, intent).setup().get();
    }

    private static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static void saveForm(Activity form) {
        // The Save button is found by its label text.
        click(form, form.getString(R.string.save));
    }

    /**
     * Names come back in stored order, which the rename checks rely on.
     */
    private static ArrayList<String> names() {
        ArrayList<String> result = new ArrayList<>();
        for (Profile profile : profiles())
            result.add(profile.Name);
        return result;
    }
}
