/*
 * Shows a dialog titled with the warning string, the given message and one OK button that only
 * dismisses it.
 */
package com.quatavio.android.playiptv.classes;

import android.app.AlertDialog;
import android.content.Context;

import com.quatavio.android.playiptv.R;

public class Utils {
    public static void ShowWarningAlertDialog(Context argContext, String argMessage) {
        new AlertDialog.Builder(argContext)
                .setTitle(R.string.warning)
                .setMessage(argMessage)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
