/*
 * Robolectric tests for the main screen. It shows three buttons per stored profile, for open, edit
 * and delete, and an add button that leads to one form per profile type. The tests check the
 * intents and extras each button sends, and that deleting a profile happens only after the
 * confirmation dialog and then refreshes the rows.
 */
package com.quatavio.android.playiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import com.quatavio.android.playiptv.models.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ServerTestBase {

    @Test
    public void rowsOpenEditAndDeleteAfterConfirmation() {
        save("News", Profile.ProfileType.M3uUrl, "http://127.0.0.1/news.m3u");
        save("Portal", Profile.ProfileType.Mac, "http://127.0.0.1/portal");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the open button of each row has text; the edit and delete buttons show empty text.
        assertEquals(Arrays.asList("News", "", "", "Portal", "", ""), buttonTexts(main));
        ArrayList<Button> rowButtons = buttons(main.findViewById(R.id.verticalButtonList));

        rowButtons.get(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ChannelListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("News", open.getStringExtra("Profile"));

        // Index 4 is the second row's edit button; a Mac profile opens AddMacAddressActivity with
        // IsCreate false.
        rowButtons.get(4).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(AddMacAddressActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Portal", edit.getStringExtra("Profile"));
        assertFalse(edit.getBooleanExtra("IsCreate", true));

        // Index 2 is the first row's delete button; cancelling must leave both profiles stored.
        rowButtons.get(2).performClick();
        clickDialog(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, profiles().size());

        rowButtons.get(2).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.are_you_sure), shadowOf(confirm).getMessage().toString());
        clickDialog(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, profiles().size());
        // After the confirmation the rows are rebuilt and only Portal's three buttons remain.
        assertEquals(Arrays.asList("Portal", "", ""), buttonTexts(main));
    }

    @Test
    public void addProfileMenuOpensEachFormInCreateMode() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, main.getString(R.string.add_profile));
        AddProfileActivity menu = next(main);

        // The menu's buttons must come in this order, one per profile type.
        Class<?>[] forms = {AddM3uFileActivity.class, AddM3uUrlActivity.class, AddM3uUrlWithUserActivity.class,
                AddMacAddressActivity.class, AddMacAddressListActivity.class};
        ArrayList<Button> menuButtons = buttons(menu.getWindow().getDecorView());
        assertEquals(forms.length, menuButtons.size());
        for (int i = 0; i < forms.length; i++) {
            menuButtons.get(i).performClick();
            Intent intent = shadowOf(menu).getNextStartedActivity();
            assertEquals(forms[i].getName(), intent.getComponent().getClassName());
            // Each form is opened for a new profile, never for an edit.
            assertTrue(intent.getBooleanExtra("IsCreate", false));
        }
    }
}
