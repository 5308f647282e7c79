/*
 * Stores every profile as one JSON array under one key in a private SharedPreferences file, and
 * treats the profile name as its key. Each write reads the whole list, changes it and writes the
 * whole list back, and nothing is cached between calls. ValidateProfile is the step that enforces
 * unique names and required fields; SetProfile assumes it has already passed.
 */
package com.quatavio.android.playiptv.classes;

import android.content.Context;
import android.content.SharedPreferences;

import com.quatavio.android.playiptv.R;
import com.quatavio.android.playiptv.models.Profile;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Keeps the profiles in SharedPreferences as one Gson JSON list, in the order they were saved.
 */
public class ProfileService {
    private static final String PREFERENCES_NAME = "Profiles";
    private static final String PROFILE_LIST_KEY = "ProfileList";

    public ArrayList<Profile> GetProfileList(Context argContext) {
        // The default is null when nothing has been saved yet, and Gson's fromJson returns null
        // for null input.
        String locJson = argContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(PROFILE_LIST_KEY, null);
        ArrayList<Profile> locResult = new Gson().fromJson(locJson, new TypeToken<ArrayList<Profile>>() {
        }.getType());

        // Callers always get a list they can change, even on first run.
        return locResult != null ? locResult : new ArrayList<>();
    }

    public Profile GetProfile(Context argContext, String argName) {
        for (Profile locProfile : GetProfileList(argContext)) {
            // The match is exact and case-sensitive; an unknown name returns null.
            if (locProfile.Name.equals(argName))
                return locProfile;
        }

        return null;
    }

    /**
     * Replaces the stored entry named OriginalName (Name when OriginalName is empty) or adds the
     * profile at the end.
     */
    public void SetProfile(Context argContext, Profile argProfile) {
        ArrayList<Profile> locProfileList = GetProfileList(argContext);
        // OriginalName is the name before an edit, so a rename replaces the old entry in place.
        // Editing "First" to "Second" in [Before, First] gives [Before, Second]. SetProfile does
        // not check for clashes with other names.
        int locIndex = indexOf(locProfileList, isEmpty(argProfile.OriginalName) ? argProfile.Name : argProfile.OriginalName);

        if (locIndex >= 0)
            locProfileList.set(locIndex, argProfile);
        else
            locProfileList.add(argProfile);

        saveProfileList(argContext, locProfileList);
    }

    public void DeleteProfile(Context argContext, String argName) {
        ArrayList<Profile> locProfileList = GetProfileList(argContext);
        int locIndex = indexOf(locProfileList, argName);

        // An unknown name leaves the stored list as it is and writes nothing.
        if (locIndex >= 0) {
            locProfileList.remove(locIndex);
            saveProfileList(argContext, locProfileList);
        }
    }

    /**
     * Answers "" when the profile can be saved, else the message to show.
     */
    public String ValidateProfile(Context argContext, boolean argIsCreate, Profile argProfile) {
        if (isEmpty(argProfile.Name))
            return argContext.getString(R.string.profile_name_empty);

        // When an edit keeps its name, the profile would find its own entry, so the clash check
        // runs only on create or on rename. Renaming "Other" to "Taken" is refused.
        if ((argIsCreate || !argProfile.Name.equals(argProfile.OriginalName)) && indexOf(GetProfileList(argContext), argProfile.Name) >= 0)
            return argContext.getString(R.string.profile_name_exists);

        // An M3uFile profile needs a file; every other type needs a URL instead.
        if (argProfile.Type == Profile.ProfileType.M3uFile) {
            if (isEmpty(argProfile.FilePath))
                return argContext.getString(R.string.file_empty);
        } else if (isEmpty(argProfile.Url)) {
            return argContext.getString(R.string.url_empty);
        }

        if (argProfile.Type == Profile.ProfileType.M3uUrlWithUser) {
            if (isEmpty(argProfile.User))
                return argContext.getString(R.string.user_empty);
            if (isEmpty(argProfile.Pass))
                return argContext.getString(R.string.password_empty);
        }

        // Only the single-MAC type needs a MAC; MacList needs nothing beyond its URL.
        if (argProfile.Type == Profile.ProfileType.Mac && isEmpty(argProfile.Mac))
            return argContext.getString(R.string.mac_empty);

        return "";
    }

    /**
     * Returns the first exact name match, or -1 when there is none.
     */
    private static int indexOf(ArrayList<Profile> argProfileList, String argName) {
        for (int i = 0; i < argProfileList.size(); i++) {
            if (argProfileList.get(i).Name.equals(argName))
                return i;
        }

        return -1;
    }

    private static boolean isEmpty(String argText) {
        return argText == null || argText.equals("");
    }

    private static void saveProfileList(Context argContext, ArrayList<Profile> argProfileList) {
        SharedPreferences.Editor locEditor = argContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        locEditor.putString(PROFILE_LIST_KEY, new Gson().toJson(argProfileList));
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // GetProfileList already sees the change.
        locEditor.apply();
    }
}
