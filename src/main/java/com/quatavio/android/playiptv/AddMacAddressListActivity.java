/*
 * Form for a profile whose MAC list is fetched from a URL, storing only a name and that URL.
 * onCreate chooses create or edit mode from the IsCreate extra and, when editing, loads the named
 * profile through ProfileService into the two boxes. SaveProfileClick builds a MacList profile
 * from the trimmed boxes, validates it, and either saves it and opens MainActivity or shows the
 * returned warning.
 */
package com.quatavio.android.playiptv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.quatavio.android.playiptv.classes.ProfileService;
import com.quatavio.android.playiptv.classes.Utils;
import com.quatavio.android.playiptv.models.Profile;

public class AddMacAddressListActivity extends AppCompatActivity {

    private boolean IsCreate = true;
    /**
     * The name the profile was stored under when editing; in create mode it becomes the typed name
     * at save time.
     */
    private String OriginalProfileName = "";

    public void SaveProfileClick(View view) {
        EditText profileName = findViewById(R.id.txtProfileName);
        EditText siteUrl = findViewById(R.id.txtSiteUrl);

        Profile profile = new Profile();
        ProfileService profileService = new ProfileService();

        if (IsCreate) {
            OriginalProfileName = profileName.getText().toString().trim();
        }

        profile.OriginalName = OriginalProfileName;
        profile.Name = profileName.getText().toString().trim();
        profile.Type = Profile.ProfileType.MacList;
        // Only the URL is set beyond the name and type, so every other Profile field keeps the
        // value a new Profile starts with.
        profile.Url = siteUrl.getText().toString().trim();

        String locValidation = profileService.ValidateProfile(this, IsCreate, profile);

        if (locValidation.equals("")) {
            profileService.SetProfile(this, profile);

            // Go To Main Activity
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        } else {
            Utils.ShowWarningAlertDialog(this, locValidation);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_mac_address_list);

        getSupportActionBar().setTitle(R.string.write_mac_address_list_url);

        Bundle bundle = getIntent().getExtras();
        ProfileService profileService = new ProfileService();
        if (bundle != null) {
            // Bundle.getBoolean returns false when the key is missing, so such a launch is treated
            // as an edit.
            IsCreate = bundle.getBoolean("IsCreate");
            if (!IsCreate) {
                OriginalProfileName = bundle.getString("Profile");
                if (OriginalProfileName != null && !OriginalProfileName.equals("")) {
                    Profile profile = profileService.GetProfile(this, OriginalProfileName);

                    EditText profileName = findViewById(R.id.txtProfileName);
                    EditText siteUrl = findViewById(R.id.txtSiteUrl);

                    profileName.setText(profile.Name);
                    siteUrl.setText(profile.Url);
                }
            }
        }
    }
}
