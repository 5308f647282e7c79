/*
 * Holds one guide entry as strings; ToShortString joins start, end and name as "10:00 - 11:00:
 * News" followed by CRLF.
 */
package com.quatavio.android.playiptv.models;

public class Epg {
    public String Name;
    public String TimeStartStr;
    public String TimeEndStr;
    public String Description;

    public String ToShortString() {
        return TimeStartStr + " - " + TimeEndStr + ": " + Name + "\r\n";
    }
}
