/*
 * Describes one source setup whose Type is one of five enum kinds; with no constructor, every
 * field, Type included, stays null until assigned.
 */
package com.quatavio.android.playiptv.models;

public class Profile {
    public enum ProfileType {M3uFile,M3uUrl,M3uUrlWithUser,Mac,MacList};

    public String Name;
    public ProfileType Type;
    public String Url;
    public String User;
    public String Pass;
    public String Mac;
    public String FilePath;
    public String OriginalName;
    public String FileName;
}
