/*
 * Lists the stored profiles as rows of open, edit and delete buttons, and at start checks an
 * update server for a newer build and for remote profile changes. onCreate reads version.txt from
 * UpdateUrl and passes the stream to ProcessUpdate. ProcessUpdate downloads through DownloadAPK
 * when the version differs, then applies the profile lines through ProfileService. onResume
 * rebuilds the rows each time it runs. The static Instance and Progress fields are shared by the
 * dialog helpers, so Instance must be set before ShowProgressBar.
 */
package com.quatavio.android.playiptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.quatavio.android.playiptv.classes.ProfileService;
import com.quatavio.android.playiptv.models.Profile;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity {
    /**
     * Last created instance of this activity; the static dialog helpers build their dialog on it.
     */
    private static Activity Instance;
    private static ProgressDialog Progress = null;
    /**
     * Title suffix: the installed versionName in parentheses after a space, empty until
     * ProcessUpdate reads the installed version.
     */
    private static String VersionName = "";
    /** The update folder: version.txt and app-debug.apk. */
    public static String UpdateUrl = "https://downloads.example/apk_update/";

    /**
     * The View parameter gives this the signature Android requires of a handler named in a
     * layout's onClick attribute.
     */
    public void GoToAddProfileClick(View view) {
        Intent intent = new Intent(this, AddProfileActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Instance = this;

        // Permits network access on the calling thread, so the update check can run synchronously
        // inside onCreate.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        ShowProgressBar();
        try {
            // Any Exception here or in ProcessUpdate, such as no connection or a short version
            // file, lands in the catch, and start-up goes on with whatever steps were already
            // done.
            HttpURLConnection con = (HttpURLConnection) new URL(UpdateUrl + "version.txt").openConnection();
            ProcessUpdate(con.getInputStream(), con, getCacheDir());
        } catch (Exception ex) {
            // no update server: the app goes on as it was
        }
        HideProgressBar();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Setting the layout again on every resume discards the old rows, which is what lets the
        // delete handler refresh the list by calling onResume.
        setContentView(R.layout.activity_main);
        getSupportActionBar().setTitle(getText(R.string.select_profile_title) + VersionName);

        LinearLayout locLayout = findViewById(R.id.verticalButtonList);
        ProfileService profileService = new ProfileService();
        ArrayList<Profile> locProfileList = profileService.GetProfileList(MainActivity.this);

        if (locProfileList != null) {
            for (int i = 0; i < locProfileList.size(); i++) {
                final int item = i;

                LinearLayout locTmpHorizontalLayout = new LinearLayout(this);
                locTmpHorizontalLayout.setOrientation(LinearLayout.HORIZONTAL);

                // dp to pixels with rounding: at density 2.0, 55 dp gives (int) 110.5 = 110 px for
                // the icon buttons and 52 dp gives 104 px.
                final float scale = getResources().getDisplayMetrics().density;
                int pixels = (int) (55 * scale + 0.5f);
                int pixelsHeight = (int) (52 * scale + 0.5f);

                Button locBtnList = new Button(this);
                locBtnList.setHeight(pixelsHeight);
                locBtnList.setText(locProfileList.get(item).Name);
                locBtnList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                locBtnList.setOnClickListener(view -> {
                    Intent intent = new Intent(view.getContext(), ChannelListActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("Profile", locProfileList.get(item).Name);
                    intent.putExtras(bundle);
                    startActivity(intent);
                });

                Button locBtnListEdit = new Button(this);
                locBtnListEdit.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_edit, 0, 0, 0);
                locBtnListEdit.setLayoutParams(new LinearLayout.LayoutParams(pixels, ViewGroup.LayoutParams.WRAP_CONTENT));
                locBtnListEdit.setOnClickListener(view -> {
                    Intent intent = null;
                    // A Type with no case here leaves intent null and the click does nothing.
                    switch (locProfileList.get(item).Type) {
                        case M3uFile:
                            intent = new Intent(view.getContext(), AddM3uFileActivity.class);
                            break;
                        case M3uUrl:
                            intent = new Intent(view.getContext(), AddM3uUrlActivity.class);
                            break;
                        case M3uUrlWithUser:
                            intent = new Intent(view.getContext(), AddM3uUrlWithUserActivity.class);
                            break;
                        case Mac:
                            intent = new Intent(view.getContext(), AddMacAddressActivity.class);
                            break;
                        case MacList:
                            intent = new Intent(view.getContext(), AddMacAddressListActivity.class);
                            break;
                    }

                    if (intent != null) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("IsCreate", false);
                        bundle.putString("Profile", locProfileList.get(item).Name);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });

                Button locBtnListDelete = new Button(this);
                locBtnListDelete.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_delete, 0, 0, 0);
                locBtnListDelete.setLayoutParams(new LinearLayout.LayoutParams(pixels, ViewGroup.LayoutParams.WRAP_CONTENT));
                locBtnListDelete.setOnClickListener(view -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setCancelable(true);
                    builder.setTitle(R.string.delete);
                    builder.setMessage(R.string.are_you_sure);
                    builder.setPositiveButton(android.R.string.ok,
                            (dialog, which) -> {
                                // Calls onResume directly so the rows are rebuilt from the stored
                                // list.
                                profileService.DeleteProfile(view.getContext(), locProfileList.get(item).Name);
                                onResume();
                            });
                    builder.setNegativeButton(android.R.string.cancel,
                            (dialog, which) -> {
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                });

                locTmpHorizontalLayout.addView(locBtnList);
                locTmpHorizontalLayout.addView(locBtnListEdit);
                locTmpHorizontalLayout.addView(locBtnListDelete);
                locLayout.addView(locTmpHorizontalLayout);
            }
        }
    }

    /**
     * Creates a non-cancelable dialog only when none exists or the last one is no longer showing,
     * so repeated calls don't stack dialogs.
     */
    public static void ShowProgressBar() {
        if (Progress == null || !Progress.isShowing()) {
            Progress = new ProgressDialog(Instance);

            Progress.setTitle(R.string.loading);
            Progress.setMessage(Instance.getString(R.string.check_updates));
            Progress.setCancelable(false);
            Progress.show();
        }
    }

    /**
     * Expects ShowProgressBar to have run first, since Progress is null until then.
     */
    public static void HideProgressBar() {
        if (Progress.isShowing()) {
            Progress.dismiss();
        }
    }

    /**
     * Reads version.txt as four lines in order: the latest versionName, the profiles to delete,
     * and JSON arrays of profiles to create and to update. A missing line reads as null and the
     * equals call on it throws, so onCreate's catch stops the update there.
     */
    private void ProcessUpdate(InputStream locInputStream, HttpURLConnection con, File saveDir) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(locInputStream));

        // get first line to get if we have a new version to download:
        String locVersion = reader.readLine();
        PackageManager packageManager = this.getPackageManager();
        String packageName = this.getPackageName();

        PackageInfo pInfo = packageManager.getPackageInfo(packageName, 0);
        VersionName = " (" + pInfo.versionName + ")";

        // Plain string inequality, so any differing version text, older or newer, starts the
        // download.
        if (!locVersion.equals(pInfo.versionName)) {
            String locApkFile = UpdateUrl + "app-debug.apk";

            // setFollowRedirects is static and affects every HttpURLConnection opened later in the
            // process; with it off, a 302 shows up below as a response code whose Location goes to
            // DownloadAPK.
            HttpURLConnection.setFollowRedirects(false);

            con = (HttpURLConnection) new URL(locApkFile).openConnection();
            con.setRequestMethod("GET");

            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            // Any code other than 200 or 302 skips the download and goes on to the profile lines.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                DownloadAPK(locApkFile, saveDir);
            } else if (con.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                String locLocation = con.getHeaderField("Location");

                DownloadAPK(locLocation, saveDir);
            }
        }

        //get profiles to delete, create and update
        String locProfileToDelete = reader.readLine();
        String locProfileToCreate = reader.readLine();
        String locProfileToUpdate = reader.readLine();

        ProfileService profileService = new ProfileService();

        // The delete line is "-" for none, "*" for every stored profile, or comma-separated names
        // used as written, so "News,Sports" deletes those two.
        if (!locProfileToDelete.equals("*") && !locProfileToDelete.equals("-")) {
            String[] profileNames = locProfileToDelete.split(",");

            for (String locProfileName : profileNames) {
                profileService.DeleteProfile(MainActivity.this, locProfileName);
            }
        } else if (locProfileToDelete.equals("*")) {
            ArrayList<Profile> locProfileList = profileService.GetProfileList(MainActivity.this);

            for (Profile locProfile : locProfileList) {
                profileService.DeleteProfile(MainActivity.this, locProfile.Name);
            }
        }

        // "-" skips; otherwise Gson maps the JSON array onto Profile objects, each stored through
        // SetProfile.
        if (!locProfileToCreate.equals("-")) {
            Gson gson = new Gson();
            ArrayList<Profile> locNewProfileList = gson.fromJson(locProfileToCreate, new TypeToken<ArrayList<Profile>>() {
            }.getType());

            for (Profile locProfile : locNewProfileList) {
                profileService.SetProfile(MainActivity.this, locProfile);
            }
        }

        // Handled like the create line; both run after the deletions, so a name in both the delete
        // and create lines ends up stored.
        if (!locProfileToUpdate.equals("-")) {
            Gson gson = new Gson();
            ArrayList<Profile> locUpdateProfileList = gson.fromJson(locProfileToUpdate, new TypeToken<ArrayList<Profile>>() {
            }.getType());

            for (Profile locProfile : locUpdateProfileList) {
                profileService.SetProfile(MainActivity.this, locProfile);
            }
        }
    }

    /**
     * Keeps the download as tmp.apk in saveDir and opens the system installer on it only if the
     * archive has this app's package name and the same signatures as the installed app.
     */
    private void DownloadAPK(String location, File saveDir) throws Exception {
        //real update:
        URL url = new URL(location);
        URLConnection connection = url.openConnection();
        connection.connect();

        // download the file into the app's own folder, out of other apps' reach
        String pathFile = saveDir + "/tmp.apk";

        // Writing only count bytes keeps a short last chunk from adding stale buffer bytes; both
        // streams close when the block ends.
        try (InputStream input = new BufferedInputStream(url.openStream());
             OutputStream output = new FileOutputStream(pathFile)) {
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
        }

        File file = new File(saveDir, "tmp.apk");

        // install only an update of this app that is signed as this app is
        PackageInfo locApkInfo = getPackageManager().getPackageArchiveInfo(pathFile, PackageManager.GET_SIGNATURES);
        PackageInfo locAppInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        // Arrays.equals needs the same signatures in the same order; an unparsable, foreign or
        // differently signed archive stays in the cache uninstalled.
        if (locApkInfo == null || !getPackageName().equals(locApkInfo.packageName) || !Arrays.equals(locApkInfo.signatures, locAppInfo.signatures)) {
            return;
        }

        // before N the installer reads the file itself
        file.setReadable(true, false);
        Uri fileUri = Uri.fromFile(file);

        // From Android N a file Uri handed to another app is refused, so a content Uri from the
        // FileProvider registered under this authority is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(this, "com.quatavio.android.playiptv.provider", file);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        // setFlags replaces earlier flags, so the read grant for the content Uri is added after
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(intent);
    }
}
