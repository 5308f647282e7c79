/*
 * Stand-in for the file-chooser library's ChooserDialog, which no registry here serves. It holds
 * only the members that AddM3uFileActivity calls: it lists the files of the start folder that
 * carry the filter's extensions, and hands the one chosen with OK to the listener.
 */
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ChooserDialog {
    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    private final Context context;
    private boolean showHidden;
    private String[] extensions = new String[0];
    private File startFolder = Environment.getExternalStorageDirectory();
    private int titleRes, okRes, cancelRes;
    private Result chosenListener;
    private DialogInterface.OnCancelListener cancelListener;
    private File selectedFile;
    private AlertDialog dialog;

    public ChooserDialog(Context context) {
        this.context = context;
    }

    /**
     * The stub ignores dirOnly and only ever lists plain files, while the library's dirOnly mode
     * lists folders so that a directory can be chosen.
     */
    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden, String... suffixes) {
        showHidden = allowHidden;
        extensions = suffixes;
        return this;
    }

    public ChooserDialog withStartFile(String startFile) {
        startFolder = new File(startFile);
        return this;
    }

    public ChooserDialog withResources(int titleRes, int okRes, int cancelRes) {
        this.titleRes = titleRes;
        this.okRes = okRes;
        this.cancelRes = cancelRes;
        return this;
    }

    public ChooserDialog withChosenListener(Result listener) {
        chosenListener = listener;
        return this;
    }

    public ChooserDialog withOnCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
        return this;
    }

    /**
     * Unlike the library, the stub offers no way into subfolders or up to a parent; only the start
     * folder's own files can be chosen.
     */
    public ChooserDialog build() {
        ArrayList<File> files = new ArrayList<>();
        File[] all = startFolder.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File file : all) {
                if (file.isFile() && (showHidden || !file.isHidden()) && hasExtension(file.getName()))
                    files.add(file);
            }
        }
        String[] names = new String[files.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = files.get(i).getName();

        dialog = new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setSingleChoiceItems(names, -1, (d, which) -> selectedFile = files.get(which))
                .setPositiveButton(okRes, (d, which) -> {
                    if (selectedFile != null && chosenListener != null)
                        chosenListener.onChoosePath(selectedFile.getAbsolutePath(), selectedFile);
                })
                .setNegativeButton(cancelRes, (d, which) -> d.cancel())
                .setOnCancelListener(cancelListener)
                .create();
        return this;
    }

    public ChooserDialog show() {
        dialog.show();
        return this;
    }

    private boolean hasExtension(String name) {
        if (extensions.length == 0)
            return true;
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (lower.endsWith("." + extension.toLowerCase(Locale.ROOT)))
                return true;
        }
        return false;
    }
}
