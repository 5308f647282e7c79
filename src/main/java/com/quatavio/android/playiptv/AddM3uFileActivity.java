/*
 * Lets the user create or edit a playlist profile that points at a local m3u file. onCreate reads
 * the IsCreate and Profile extras and, when editing, fills the form and the FileUrl and FileName
 * fields from the stored profile. GoToSelectFileClick replaces those two fields with whatever file
 * the chooser returns. SaveProfileClick then builds a Profile from the name box plus those fields,
 * asks ProfileService to validate it, and either stores it and opens MainActivity or shows the
 * validation message.
 */
package com.quatavio.android.playiptv;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.quatavio.android.playiptv.classes.ProfileService;
import com.quatavio.android.playiptv.classes.Utils;
import com.quatavio.android.playiptv.models.Profile;
import com.obsez.android.lib.filechooser.ChooserDialog;

public class AddM3uFileActivity extends AppCompatActivity {

    /**
     * Stays null until a file is picked or an edit loads one; SaveProfileClick turns null into an
     * empty FilePath, so a profile saved without a file reaches validation with FilePath "".
     */
    private Uri FileUrl = null;
    private String FileName = "";
    private boolean IsCreate = true;
    /**
     * In edit mode this keeps the name the profile was stored under even if the user retypes the
     * name, so OriginalName and Name can differ.
     */
    private String OriginalProfileName = "";

    public void SaveProfileClick(View view) {
        EditText profileName = findViewById(R.id.txtProfileName);

        Profile profile = new Profile();
        ProfileService profileService = new ProfileService();

        if (IsCreate) {
            OriginalProfileName = profileName.getText().toString().trim();
        }

        profile.OriginalName = OriginalProfileName;
        profile.Name = profileName.getText().toString().trim();
        profile.Type = Profile.ProfileType.M3uFile;
        profile.FileName = FileName;
        if (FileUrl != null)
            profile.FilePath = FileUrl.toString();
        else
            profile.FilePath = "";

        // An empty string means the profile passed; any other value is the message shown to the
        // user.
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

    public void GoToSelectFileClick(View view) {

        new ChooserDialog(this)
                .withFilter(false, false, "m3u")
                .withStartFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())
                .withResources(R.string.select_file, android.R.string.ok, android.R.string.cancel)
                .withChosenListener((path, pathFile) -> {
                    if (path != null && pathFile != null) {
                        FileUrl = Uri.fromFile(pathFile);
                        FileName = pathFile.getName();
                        EditText selectedFile = findViewById(R.id.txtSelectedFile);
                        selectedFile.setText(FileName);
                    }
                })
                .withOnCancelListener(dialog -> dialog.cancel())
                .build()
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_m3u_file);

        getSupportActionBar().setTitle(R.string.select_file);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Bundle.getBoolean returns false when the key is absent, so a bundle without IsCreate
            // opens this screen in edit mode.
            IsCreate = bundle.getBoolean("IsCreate");
            if (!IsCreate) {
                OriginalProfileName = bundle.getString("Profile");
                if (OriginalProfileName != null && !OriginalProfileName.equals("")) {
                    ProfileService profileService = new ProfileService();
                    Profile profile = profileService.GetProfile(this, OriginalProfileName);

                    EditText profileName = findViewById(R.id.txtProfileName);
                    EditText selectedFile = findViewById(R.id.txtSelectedFile);

                    profileName.setText(profile.Name);
                    selectedFile.setText(profile.FileName);
                    // Rebuilds the Uri from the saved string, so saving again without picking a
                    // new file keeps the same path.
                    FileUrl = Uri.parse(profile.FilePath);
                    FileName = profile.FileName;
                }
            }
        }
    }
}
