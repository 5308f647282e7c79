package com.quatavio.android.playiptv.models;

public class Epg {
    public String Name;
    public String TimeStartStr;
    public String TimeEndStr;
    public String Description;

    public String ToShortString() {
        String ShortString = "";
        // Ends with CRLF so entries can be joined into multi-line text; null fields print as null.
        ShortString += TimeStartStr + " - " + TimeEndStr + ": " + Name + "\r\n" ;
        return ShortString;
    }
}
