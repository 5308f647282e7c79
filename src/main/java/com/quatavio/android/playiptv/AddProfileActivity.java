/*
 * Menu of profile kinds: each click handler opens the matching add screen with IsCreate set to
 * true, and onCreate only sets the layout and the title.
 */
package com.quatavio.android.playiptv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class AddProfileActivity extends AppCompatActivity {

    /**
     * IsCreate must be put explicitly, because the target screens read a missing key as false and
     * would then treat the launch as an edit. No Profile extra is sent, so no stored profile is
     * loaded and the form starts empty.
     */
    public void GoToAddM3uUrlClick(View view) {
        Intent intent = new Intent(this, AddM3uUrlActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsCreate", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void GoToAddM3uFileClick(View view) {
        Intent intent = new Intent(this, AddM3uFileActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsCreate", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void GoToAddM3uUrlWithUserClick(View view) {
        Intent intent = new Intent(this, AddM3uUrlWithUserActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsCreate", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void GoToAddMacAddressClick(View view) {
        Intent intent = new Intent(this, AddMacAddressActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsCreate", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The five handlers differ only in the target activity, so every add screen receives the same
     * create-mode bundle.
     */
    public void GoToAddMacAddressListClick(View view) {
        Intent intent = new Intent(this, AddMacAddressListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsCreate", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_profile);
        getSupportActionBar().setTitle(R.string.add_new_profile);
    }
}
