/*
 * Loads channel lists from two kinds of sources: M3U playlists read from a file, a URL or a URL
 * with user and password, and MAC-addressed portals queried through portal.php. The loaders that
 * return a response object start from a negative code with "Unknown error" and replace it with "0"
 * inside their try block, keeping the exception text in ResponseText when the block throws.
 * Playlist text goes through getChannelListFromInputStream, which groups channels by group title.
 * Portal calls go through getFromMac. GetChannelListFromMac stores the handshake token in the
 * ChannelList, and later group and guide calls reuse it through renewMacToken until it expires.
 */
package com.quatavio.android.playiptv.classes;

import android.content.Context;

import com.quatavio.android.playiptv.R;
import com.quatavio.android.playiptv.models.Channel;
import com.quatavio.android.playiptv.models.ChannelArrayListResponse;
import com.quatavio.android.playiptv.models.ChannelGroup;
import com.quatavio.android.playiptv.models.ChannelList;
import com.quatavio.android.playiptv.models.ChannelListResponse;
import com.quatavio.android.playiptv.models.Epg;
import com.quatavio.android.playiptv.models.Profile;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

public class ChannelListService {
    /**
     * Opening the file happens before the code is set to "0", so a missing file keeps -11 with the
     * exception text; the list holds only the groups, with the other lists null and both strings
     * empty.
     */
    public static ChannelListResponse GetChannelListFromFile(Context argContext, File argFile) {
        ChannelListResponse locResult = new ChannelListResponse("-11", "Unknown error", null, null);

        try {
            InputStream locInputStream = new FileInputStream(argFile);

            locResult.ResponseCode = "0";
            locResult.ResponseText = "";
            locResult.ChannelList = new ChannelList(getChannelListFromInputStream(argContext, locInputStream), null, null, null, "", "");
        } catch (Exception ex) {
            locResult.ResponseText = ex.toString();
        }

        return locResult;
    }

    public static ChannelListResponse GetChannelListFromUrl(Context argContext, String argUrl) {
        ChannelListResponse locResult = new ChannelListResponse("-22", "Unknown error",null, null);

        try {
            // Same as the file loader but reads from the URL; a failure to open keeps -22.
            InputStream locInputStream = new URL(argUrl).openStream();

            locResult.ResponseCode = "0";
            locResult.ResponseText = "";
            locResult.ChannelList = new ChannelList(getChannelListFromInputStream(argContext, locInputStream), null, null, null, "", "");
        } catch (Exception ex) {
            locResult.ResponseText = ex.toString();
        }

        return locResult;
    }

    public static ChannelListResponse GetChannelListFromUrlWithUser(Context argContext, String argUrl, String argUser, String argPass) {
        ChannelListResponse locResult = new ChannelListResponse("-33", "Unknown error",null, null);

        try {
            // argUrl takes "/get.php" directly, so it is expected without a trailing slash;
            // URLEncoder escapes the credentials, turning a space into "+" and "&" into "%26" so
            // they can't split the query.
            String locUrl = argUrl + "/get.php?username=" + URLEncoder.encode(argUser, "UTF-8") + "&password=" + URLEncoder.encode(argPass, "UTF-8") + "&type=m3u_plus";
            InputStream locInputStream = new URL(locUrl).openStream();

            locResult.ResponseCode = "0";
            locResult.ResponseText = "";
            locResult.ChannelList = new ChannelList(getChannelListFromInputStream(argContext, locInputStream), null, null, null, "", "");
        } catch (Exception ex) {
            locResult.ResponseText = ex.toString();
        }

        return locResult;
    }

    /**
     * Turns the four portal category arrays into the live, VOD, series and radio group lists of a
     * new ChannelList, with each group's channel list null. Entries whose id is "*" are dropped;
     * the first three read the name from "title", radio from "name". A missing id or name field
     * throws and keeps -44.
     */
    public static ChannelListResponse GetChannelGroupFromMac(Context argContext, JsonArray argItvGroups, JsonArray argVodGroups, JsonArray argSeriesGroups, JsonArray argRadiosGroups, String argConnectionToken, String argChannelListExpiration) {
        ChannelListResponse locResult = new ChannelListResponse("-44", "Unknown error",new ChannelList(), null);

        try {
            /* Get Group List */
            locResult.ChannelList.LiveChannelGroupList = new ArrayList<>();

            for (int i = 0; i < argItvGroups.size(); i++) {
                if (!argItvGroups.get(i).getAsJsonObject().get("id").getAsString().equals("*"))
                    locResult.ChannelList.LiveChannelGroupList.add(new ChannelGroup(argItvGroups.get(i).getAsJsonObject().get("id").getAsString(), argItvGroups.get(i).getAsJsonObject().get("title").getAsString(), null));
            }

            locResult.ChannelList.VodChannelGroupList = new ArrayList<>();

            for (int i = 0; i < argVodGroups.size(); i++) {
                if (!argVodGroups.get(i).getAsJsonObject().get("id").getAsString().equals("*"))
                    locResult.ChannelList.VodChannelGroupList.add(new ChannelGroup(argVodGroups.get(i).getAsJsonObject().get("id").getAsString(), argVodGroups.get(i).getAsJsonObject().get("title").getAsString(), null));
            }

            locResult.ChannelList.SeriesChannelGroupList = new ArrayList<>();

            for (int i = 0; i < argSeriesGroups.size(); i++) {
                if (!argSeriesGroups.get(i).getAsJsonObject().get("id").getAsString().equals("*"))
                    locResult.ChannelList.SeriesChannelGroupList.add(new ChannelGroup(argSeriesGroups.get(i).getAsJsonObject().get("id").getAsString(), argSeriesGroups.get(i).getAsJsonObject().get("title").getAsString(), null));
            }

            locResult.ChannelList.RadiosChannelGroupList = new ArrayList<>();

            // An empty radio array still yields one group, id "*" with the no-group text.
            if (argRadiosGroups.size() == 0) {
                locResult.ChannelList.RadiosChannelGroupList.add(new ChannelGroup("*", argContext.getString(R.string.no_group), null));
            } else {
                for (int i = 0; i < argRadiosGroups.size(); i++) {
                    if (!argRadiosGroups.get(i).getAsJsonObject().get("id").getAsString().equals("*"))
                        locResult.ChannelList.RadiosChannelGroupList.add(new ChannelGroup(argRadiosGroups.get(i).getAsJsonObject().get("id").getAsString(), argRadiosGroups.get(i).getAsJsonObject().get("name").getAsString(), null));
                }
            }

            locResult.ResponseCode = "0";
            locResult.ResponseText = "";
            // Token and expiration travel with the list so later calls can reuse the token.
            locResult.ChannelList.ConnectionToken = argConnectionToken;
            locResult.ChannelList.ChannelListExpiration = argChannelListExpiration;
        } catch (Exception ex) {
            locResult.ResponseText = ex.toString();
        }

        return locResult;
    }

    /**
     * Appends one Channel per portal item to argReturningChannelList and returns that same list,
     * so pages can accumulate in one list. Numbers continue from the list size: with 20 channels
     * already present the next gets 21. Optional fields absent from an item become empty strings;
     * id, cmd and name are required, and a missing one throws to the caller.
     */
    public static ArrayList<Channel> GetChannelListFromJsonArray(JsonArray argAllPageChannels, ArrayList<Channel> argReturningChannelList) {
        for (int i = 0; i < argAllPageChannels.size(); i++) {
            String locTmpLogo = "";
            String locTmpIdEpg = "";
            String locDescription = "";
            String locActors = "";
            String locAdded = "";
            String locYear = "";
            String locImdbRating = "";
            String locAge = "";
            String locScreenshotUrl = "";
            String locGenres = "";
            int[] locSeries = new int[0];

            if (argAllPageChannels.get(i).getAsJsonObject().get("logo") != null)
                locTmpLogo = argAllPageChannels.get(i).getAsJsonObject().get("logo").getAsString();

            if (argAllPageChannels.get(i).getAsJsonObject().get("xmltv_id") != null)
                locTmpIdEpg = argAllPageChannels.get(i).getAsJsonObject().get("xmltv_id").getAsString();

            if (argAllPageChannels.get(i).getAsJsonObject().get("description") != null)
                locDescription = argAllPageChannels.get(i).getAsJsonObject().get("description").getAsString();

            if (argAllPageChannels.get(i).getAsJsonObject().get("actors") != null)
                locActors = argAllPageChannels.get(i).getAsJsonObject().get("actors").getAsString();

            if (argAllPageChannels.get(i).getAsJsonObject().get("added") != null)
                locAdded = argAllPageChannels.get(i).getAsJsonObject().get("added").getAsString();

            if (argAllPageChannels.get(i).getAsJsonObject().get("year") != null)
                locYear = argAllPageChannels.get(i).getAsJsonObject().get("year").getAsString();

            if (argAllPageChannels.get(i).getAsJsonObject().get("rating_imdb") != null)
                locImdbRating = argAllPageChannels.get(i).getAsJsonObject().get("rating_imdb").getAsString();

            if (argAllPageChannels.get(i).getAsJsonObject().get("age") != null)
                locAge = argAllPageChannels.get(i).getAsJsonObject().get("age").getAsString();

            if (argAllPageChannels.get(i).getAsJsonObject().get("screenshot_uri") != null)
                locScreenshotUrl = argAllPageChannels.get(i).getAsJsonObject().get("screenshot_uri").getAsString();

            if (argAllPageChannels.get(i).getAsJsonObject().get("genres_str") != null)
                locGenres = argAllPageChannels.get(i).getAsJsonObject().get("genres_str").getAsString();

            // Only a real JSON array fills locSeries; each element's JSON text goes through
            // Integer.parseInt, so elements must be plain numbers, not quoted strings.
            if (argAllPageChannels.get(i).getAsJsonObject().get("series") != null && !argAllPageChannels.get(i).getAsJsonObject().get("series").isJsonNull() && argAllPageChannels.get(i).getAsJsonObject().get("series").isJsonArray()) {
                JsonArray locArray = argAllPageChannels.get(i).getAsJsonObject().get("series").getAsJsonArray();
                locSeries = new int[locArray.size()];

                for (int z = 0; z < locSeries.length; z++) {
                    locSeries[z] = Integer.parseInt(locArray.get(z).toString());
                }
            }

            // cmd has every "ffmpeg " removed, so "ffmpeg x" becomes "x"; the item name serves as
            // both display name and guide name.
            Channel locChannel = new Channel(
                    argReturningChannelList.size() + 1,
                    argAllPageChannels.get(i).getAsJsonObject().get("id").getAsString(),
                    argAllPageChannels.get(i).getAsJsonObject().get("cmd").getAsString().replace("ffmpeg ", ""),
                    argAllPageChannels.get(i).getAsJsonObject().get("name").getAsString(),
                    locTmpLogo,
                    locTmpIdEpg,
                    argAllPageChannels.get(i).getAsJsonObject().get("name").getAsString(),
                    locDescription,
                    locActors,
                    locAdded,
                    locYear,
                    locImdbRating,
                    locAge,
                    locScreenshotUrl,
                    locGenres,
                    locSeries);
            argReturningChannelList.add(locChannel);
        }

        return argReturningChannelList;
    }

    /**
     * Handshakes for a token, reads expire_billing_date from the account profile, then fetches the
     * live, VOD, series and radio categories in that order with the same token.
     * GetChannelGroupFromMac's response replaces the -55 one, so a failure before it keeps -55
     * with the exception text.
     */
    public static ChannelListResponse GetChannelListFromMac(Context argContext, String argUrl, String argMac) {
        ChannelListResponse locResult = new ChannelListResponse("-55", "Unknown error", null, null);

        try {
            String locToken = getMacToken(argUrl, argMac);
            String locExpiration = getFromMac(argUrl, argMac, locToken, "type=stb&action=get_profile").getAsJsonObject().get("expire_billing_date").getAsString();

            locResult = GetChannelGroupFromMac(argContext,
                    getFromMac(argUrl, argMac, locToken, "type=itv&action=get_genres").getAsJsonArray(),
                    getFromMac(argUrl, argMac, locToken, "type=vod&action=get_categories").getAsJsonArray(),
                    getFromMac(argUrl, argMac, locToken, "type=series&action=get_categories").getAsJsonArray(),
                    getFromMac(argUrl, argMac, locToken, "type=radio&action=get_genres").getAsJsonArray(),
                    locToken, locExpiration);
        } catch (Exception ex) {
            locResult.ResponseText = ex.toString();
        }

        return locResult;
    }

    /**
     * Tries the profiles of the list in order; the first that the portal accepts is handed back as
     * MacListProfile.
     */
    public static ChannelListResponse GetChannelListFromMacList(Context argContext, String argUrl) {
        ChannelListResponse locResult = new ChannelListResponse("-66", "Unknown error", null, null);

        // The URL must serve a JSON array of Profile objects, each tried with its own Url and Mac.
        // If none succeeds, the last one's failed response is returned; an empty array keeps -66.
        try (InputStreamReader locReader = new InputStreamReader(new URL(argUrl).openStream(), StandardCharsets.UTF_8)) {
            ArrayList<Profile> locProfileList = new Gson().fromJson(locReader, new TypeToken<ArrayList<Profile>>() {
            }.getType());

            for (Profile locProfile : locProfileList) {
                locResult = GetChannelListFromMac(argContext, locProfile.Url, locProfile.Mac);

                if (locResult.ResponseCode.equals("0")) {
                    locResult.MacListProfile = locProfile;
                    break;
                }
            }
        } catch (Exception ex) {
            locResult.ResponseText = ex.toString();
        }

        return locResult;
    }

    /**
     * Collects every page of one group from get_ordered_list into one list. locPageCount starts at
     * 1 so page 1 is always fetched, and each page resets it by ceiling division: 95 items at 14
     * per page gives (95 + 13) / 14 = 7 pages, and 0 items gives 0, ending after page 1.
     */
    public static ChannelArrayListResponse GetChannelListFromMacGroup(String argUrl, String argMac, ChannelList argChannelList, String argType, String argGroupId) {
        ChannelArrayListResponse locResult = new ChannelArrayListResponse("-77", "Unknown error", null);

        try {
            // The token is checked once before paging, so all pages use the same one.
            String locToken = renewMacToken(argUrl, argMac, argChannelList);
            ArrayList<Channel> locChannelList = new ArrayList<>();
            int locPageCount = 1;

            for (int locPage = 1; locPage <= locPageCount; locPage++) {
                JsonObject locPageJs = getFromMac(argUrl, argMac, locToken, "type=" + argType + "&action=get_ordered_list&genre=" + argGroupId + "&p=" + locPage).getAsJsonObject();
                // A max_page_items of 0 makes the division throw, which keeps -77 with the
                // exception text.
                int locMaxPageItems = locPageJs.get("max_page_items").getAsInt();

                locPageCount = (locPageJs.get("total_items").getAsInt() + locMaxPageItems - 1) / locMaxPageItems;
                // Channels from each page are appended to locChannelList, so numbering runs on
                // across pages.
                GetChannelListFromJsonArray(locPageJs.get("data").getAsJsonArray(), locChannelList);
            }

            locResult.ResponseCode = "0";
            locResult.ResponseText = "";
            locResult.ChannelList = locChannelList;
        } catch (Exception ex) {
            locResult.ResponseText = ex.toString();
        }

        return locResult;
    }

    /**
     * Fetches the short guide of one channel, with name, start, end and description text per
     * entry. Any failure returns the entries read so far, possibly none; the result is never null.
     */
    public static ArrayList<Epg> GetShortEpgFromMac(String argUrl, String argMac, ChannelList argChannelList, String argChannelId) {
        ArrayList<Epg> locResult = new ArrayList<>();

        try {
            JsonArray locEpgArray = getFromMac(argUrl, argMac, renewMacToken(argUrl, argMac, argChannelList), "type=itv&action=get_short_epg&ch_id=" + argChannelId).getAsJsonArray();

            for (int i = 0; i < locEpgArray.size(); i++) {
                // A missing name, t_time, t_time_to or descr field throws and stops the guide at
                // that entry.
                JsonObject locEpgJs = locEpgArray.get(i).getAsJsonObject();
                Epg locEpg = new Epg();
                locEpg.Name = locEpgJs.get("name").getAsString();
                locEpg.TimeStartStr = locEpgJs.get("t_time").getAsString();
                locEpg.TimeEndStr = locEpgJs.get("t_time_to").getAsString();
                locEpg.Description = locEpgJs.get("descr").getAsString();
                locResult.add(locEpg);
            }
        } catch (Exception ex) {
            // without a programme guide the channel still plays
        }

        return locResult;
    }

    /**
     * Refreshes the token only once the current time is past ConnectionTokenExpiration, writing it
     * into argChannelList so later calls share it. The expiration must not be null, since
     * Date.after rejects null.
     */
    private static String renewMacToken(String argUrl, String argMac, ChannelList argChannelList) throws IOException {
        if (new Date().after(argChannelList.ConnectionTokenExpiration)) {
            argChannelList.ConnectionToken = getMacToken(argUrl, argMac);
            // a new list starts a new token window
            argChannelList.ConnectionTokenExpiration = new ChannelList().ConnectionTokenExpiration;
        }

        return argChannelList.ConnectionToken;
    }

    /**
     * The handshake sends an empty token, so getFromMac sends no Authorization header for it.
     */
    private static String getMacToken(String argUrl, String argMac) throws IOException {
        return getFromMac(argUrl, argMac, "", "type=stb&action=handshake").getAsJsonObject().get("token").getAsString();
    }

    /**
     * Every portal answer is {"js": ...}; this hands back what js holds.
     */
    private static JsonElement getFromMac(String argUrl, String argMac, String argToken, String argQuery) throws IOException {
        // argUrl is joined with "/portal.php?" and the query as given, with no encoding of its
        // values.
        HttpURLConnection locConnection = (HttpURLConnection) new URL(argUrl + "/portal.php?" + argQuery).openConnection();
        // The MAC travels as a cookie on every request, the handshake included.
        locConnection.setRequestProperty("Cookie", "mac=" + argMac);

        if (!argToken.equals(""))
            locConnection.setRequestProperty("Authorization", "Bearer " + argToken);

        // An error status makes getInputStream throw an IOException to the caller; an answer
        // without "js" returns null.
        try (InputStreamReader locReader = new InputStreamReader(locConnection.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(locReader).getAsJsonObject().get("js");
        }
    }

    /**
     * Splits M3U text into entries at each "#EXTINF"; an entry's first line carries attributes and
     * name, its second the stream address. Groups keep first-seen order and channels keep file
     * order within a group; numbers are entry indexes, so they stay unique across groups. An entry
     * that fails to parse is skipped without affecting the rest.
     */
    private static ArrayList<ChannelGroup> getChannelListFromInputStream(Context argContext, InputStream argInputStream) throws IOException {
        ArrayList<ChannelGroup> locResult = new ArrayList<>();
        String fileText;

        try (argInputStream) {
            // Reads the whole stream as one token, and the try block closes the stream; an empty
            // stream makes next() throw, which the calling loader catches.
            fileText = new Scanner(argInputStream).useDelimiter("\\A").next();
        }

        String[] linesArray = fileText.split("#EXTINF");

        // The split leaves the header before the first #EXTINF at index 0, so entries start at 1.
        for (int i = 1; i < linesArray.length; i++) {
            String[] locTmpChannel;
            String locTmpGroup;
            String locTmpName;
            String locTmpCmd;
            String locTmpLogo;
            String locTmpIdEpg;
            String locTmpNameEpg;

            try {
                locTmpChannel = linesArray[i].split("\\r?\\n");
                locTmpGroup = argContext.getString(R.string.no_group);
                locTmpLogo = "";
                locTmpIdEpg = "";
                locTmpNameEpg = "";

                // Each attribute value is the text between the first pair of quotes after its
                // name: group-title="News" splits on quotes into group-title=, News, and so on,
                // and index 1 is taken. An empty group-title keeps the no-group text.
                if (locTmpChannel[0].contains("group-title"))
                    if (!locTmpChannel[0].substring(locTmpChannel[0].indexOf("group-title")).split("\"")[1].equals(""))
                        locTmpGroup = locTmpChannel[0].substring(locTmpChannel[0].indexOf("group-title")).split("\"")[1];

                if (locTmpChannel[0].contains("tvg-logo"))
                    locTmpLogo = locTmpChannel[0].substring(locTmpChannel[0].indexOf("tvg-logo")).split("\"")[1];

                if (locTmpChannel[0].contains("tvg-id"))
                    locTmpIdEpg = locTmpChannel[0].substring(locTmpChannel[0].indexOf("tvg-id")).split("\"")[1];

                if (locTmpChannel[0].contains("tvg-name"))
                    locTmpNameEpg = locTmpChannel[0].substring(locTmpChannel[0].indexOf("tvg-name")).split("\"")[1];

                // An entry with no second line throws here and is skipped. For the name, :-1
                // tvg-name="A, B",Channel One gives Channel One, because the comma inside quotes
                // is passed over.
                locTmpCmd = locTmpChannel[1].trim();
                // the name follows the first comma that is not inside an attribute's quotes
                locTmpName = locTmpChannel[0].split("^(?:[^\",]|\"[^\"]*\")*,")[1].trim();
                int[] locSeries = new int[0];

                // File entries carry no id or portal details, so those fields are empty strings.
                Channel locChannel = new Channel(
                        i,
                        "",
                        locTmpCmd,
                        locTmpName,
                        locTmpLogo,
                        locTmpIdEpg,
                        locTmpNameEpg,
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        locSeries);

                boolean locGroupExists = false;

                // Group titles are matched exactly, case included; the first match gets the
                // channel, otherwise a new group with an empty id starts with it.
                for (ChannelGroup locChannelGroup : locResult) {
                    if (locChannelGroup.GroupName.equals(locTmpGroup)) {
                        locGroupExists = true;
                        locChannelGroup.ChannelList.add(locChannel);
                        break;
                    }
                }

                if (!locGroupExists) {
                    ArrayList<Channel> locFirstChannel = new ArrayList<>();
                    locFirstChannel.add(locChannel);
                    locResult.add(new ChannelGroup("", locTmpGroup, locFirstChannel));
                }
            } catch (Exception ex) {
                // malformed entries are skipped
            }
        }

        return locResult;
    }
}
