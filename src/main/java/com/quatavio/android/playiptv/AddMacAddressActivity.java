/*
 * Form for a profile made of a portal URL and a MAC address. onCreate decides between create and
 * edit from the IsCreate extra and, when editing, fills the name, URL and MAC boxes from the
 * profile that ProfileService returns for the Profile extra. SaveProfileClick turns the trimmed
 * box contents into a Profile of type Mac, validates it with ProfileService, and either saves it
 * and opens MainActivity or shows the warning.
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

public class AddMacAddressActivity extends AppCompatActivity {

    private boolean IsCreate = true;
    /**
     * Holds the name loaded for editing, which stays fixed while the name box may change; create
     * mode fills it from the box when saving.
     */
    private String OriginalProfileName = "";

    public void SaveProfileClick(View view) {
        EditText profileName = findViewById(R.id.txtProfileName);
        EditText siteUrl = findViewById(R.id.txtSiteUrl);
        EditText mac = findViewById(R.id.txtMac);

        Profile profile = new Profile();
        ProfileService profileService = new ProfileService();

        if (IsCreate) {
            OriginalProfileName = profileName.getText().toString().trim();
        }

        profile.OriginalName = OriginalProfileName;
        profile.Name = profileName.getText().toString().trim();
        profile.Type = Profile.ProfileType.Mac;
        profile.Url = siteUrl.getText().toString().trim();
        // The MAC text is trimmed like the URL, so surrounding spaces never reach validation or
        // storage.
        profile.Mac = mac.getText().toString().trim();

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
        setContentView(R.layout.activity_add_mac_address);

        getSupportActionBar().setTitle(R.string.write_mac_address_and_portal_title);
        Bundle bundle = getIntent().getExtras();

        // Declared outside the branch, but assigned and used only when an edit loads a stored
        // profile.
        Profile profile;
        ProfileService profileService = new ProfileService();

        if (bundle != null) {
            // An absent IsCreate key reads as false here, which means edit mode.
            IsCreate = bundle.getBoolean("IsCreate");
            if (!IsCreate) {
                OriginalProfileName = bundle.getString("Profile");
                if (OriginalProfileName != null && !OriginalProfileName.equals("")) {
                    profile = profileService.GetProfile(this, OriginalProfileName);

                    EditText profileName = findViewById(R.id.txtProfileName);
                    EditText siteUrl = findViewById(R.id.txtSiteUrl);
                    EditText mac = findViewById(R.id.txtMac);

                    profileName.setText(profile.Name);
                    siteUrl.setText(profile.Url);
                    mac.setText(profile.Mac);
                }
            }
        }
    }
}
