/*
 * Holds one playable entry as a plain mutable record: an int Id, a string address in Url, display
 * and guide fields, and metadata such as Year, ImdbRating and Genres kept as unparsed strings. The
 * constructor copies its sixteen arguments into the matching public fields without checks, so null
 * values are stored as given.
 */
package com.quatavio.android.playiptv.models;

public class Channel {
    public int Id;
    public String ChannelId;
    public String Url;
    public String Name;
    public String Logo;
    public String IdEpg;
    public String NameEpg;
    public String Description;
    public String Actors;
    public String Added;
    public String Year;
    public String ImdbRating;
    public String Age;
    public String ScreenshotUrl;
    public String Genres;
    public int[] Series;

    public Channel(int argId, String argChannelId, String argUrl, String argName, String argLogo,String argIdEpg,String argNameEpg,
                   String argDescription,String argActors,String argAdded,String argYear,String argImdbRating,String argAge,String argScreenshotUrl,String argGenres,int[] argSeries) {
        Id = argId;
        ChannelId = argChannelId;
        Url = argUrl;
        Name = argName;
        Logo = argLogo;
        IdEpg = argIdEpg;
        NameEpg = argNameEpg;
        Description = argDescription;
        Actors = argActors;
        Added = argAdded;
        Year = argYear;
        ImdbRating = argImdbRating;
        Age = argAge;
        ScreenshotUrl = argScreenshotUrl;
        Genres = argGenres;
        // Stores the caller's array reference, so later changes to that array show through Series.
        Series = argSeries;
    }

}
