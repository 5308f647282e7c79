/*
 * Form for a profile whose m3u URL needs a user name and password. onCreate picks create or edit
 * mode from the IsCreate extra and, when editing with a non-empty Profile extra, loads that
 * profile through ProfileService and copies its name, URL, user and password into the four boxes.
 * SaveProfileClick reads the boxes back into a new Profile of type M3uUrlWithUser, validates it,
 * and either stores it and goes to MainActivity or shows the warning text.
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

public class AddM3uUrlWithUserActivity extends AppCompatActivity {

    private boolean IsCreate = true;
    /**
     * Keeps the name loaded for editing so validation and saving can tell it apart from a renamed
     * Name; in create mode it is set from the name box on save.
     */
    private String OriginalProfileName = "";

    public void SaveProfileClick(View view) {
        EditText profileName = findViewById(R.id.txtProfileName);
        EditText siteUrl = findViewById(R.id.txtSiteUrl);
        EditText siteUser = findViewById(R.id.txtUser);
        EditText sitePass = findViewById(R.id.txtPass);

        Profile profile = new Profile();
        ProfileService profileService = new ProfileService();

        if (IsCreate) {
            OriginalProfileName = profileName.getText().toString().trim();
        }

        profile.OriginalName = OriginalProfileName;
        profile.Name = profileName.getText().toString().trim();
        profile.Type = Profile.ProfileType.M3uUrlWithUser;
        profile.Url = siteUrl.getText().toString().trim();
        profile.User = siteUser.getText().toString().trim();
        // The password is the only field not trimmed, so leading or trailing spaces typed by the
        // user are saved as part of it.
        profile.Pass = sitePass.getText().toString();

        String locValidation = profileService.ValidateProfile(this, IsCreate, profile);

        // Saving happens only on an empty validation string; the activity is not finished, so it
        // stays below MainActivity on the back stack.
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
        setContentView(R.layout.activity_add_m3u_url_with_user);

        getSupportActionBar().setTitle(R.string.write_m3u_list_uri_with_user_title);

        Bundle bundle = getIntent().getExtras();
        ProfileService profileService = new ProfileService();
        if (bundle != null) {
            // Bundle.getBoolean gives false for a missing key, so only an explicit true keeps
            // create mode.
            IsCreate = bundle.getBoolean("IsCreate");
            if (!IsCreate) {
                OriginalProfileName = bundle.getString("Profile");
                if (OriginalProfileName != null && !OriginalProfileName.equals("")) {
                    Profile profile = profileService.GetProfile(this, OriginalProfileName);

                    EditText profileName = findViewById(R.id.txtProfileName);
                    EditText siteUrl = findViewById(R.id.txtSiteUrl);
                    EditText siteUser = findViewById(R.id.txtUser);
                    EditText sitePass = findViewById(R.id.txtPass);

                    profileName.setText(profile.Name);
                    siteUrl.setText(profile.Url);
                    siteUser.setText(profile.User);
                    sitePass.setText(profile.Pass);
                }
            }
        }
    }
}
