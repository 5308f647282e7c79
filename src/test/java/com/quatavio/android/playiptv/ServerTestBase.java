/*
 * Gives each Robolectric test a local HTTP server over a fresh temporary folder, and helpers to
 * seed saved profiles, launch activities and press buttons. startServer runs after the
 * TemporaryFolder rule has made the folder, so files written with write are served at once, and
 * stopServer frees the port after each test. The profile helpers go through ProfileService with
 * the Robolectric application, so they see the same storage that the activities read. The button
 * helpers walk the view tree depth first, and the idle helpers drain the main looper so that
 * posted work runs inside the test.
 */
package com.quatavio.android.playiptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quatavio.android.playiptv.classes.ProfileService;
import com.quatavio.android.playiptv.models.Profile;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import iptv.IptvServer;

/** Starts the IPTV server stand-in on a temporary folder and points the update check at it. */
public abstract class ServerTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected HttpServer server;
    protected String baseUrl;

    @Before
    public void startServer() throws Exception {
        // Port 0 makes the server take a free port, so repeated runs don't clash; the chosen port
        // is read back into baseUrl.
        server = IptvServer.start(folder.getRoot(), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // UpdateUrl is a static field, so every MainActivity built later in the test checks this
        // folder's apk_update directory; it is set again before each test.
        MainActivity.UpdateUrl = baseUrl + "/apk_update/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    protected File write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        // Creates any parent folders, so names such as apk_update/version.txt work; writing the
        // same name again overwrites the file in the middle of a test.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    protected static Profile save(String name, Profile.ProfileType type, String url) {
        Profile profile = new Profile();
        profile.Name = name;
        profile.Type = type;
        profile.Url = url;
        return store(profile);
    }

    protected static Profile store(Profile profile) {
        new ProfileService().SetProfile(RuntimeEnvironment.getApplication(), profile);
        return profile;
    }

    protected static ArrayList<Profile> profiles() {
        return new ProfileService().GetProfileList(RuntimeEnvironment.getApplication());
    }

    /** Starts the activity that the given one asked for, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) throws Exception {
        // If the activity started nothing, intent is null and the next line throws
        // NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // T comes only from the caller's assignment, so a wrong target type fails with
        // ClassCastException at the call site, not here.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static ChannelListActivity openProfile(String profile) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelListActivity.class).putExtra("Profile", profile);
        // setup runs create, start and resume and makes the activity visible, so its views exist
        // before the test reads them.
        return Robolectric.buildActivity(ChannelListActivity.class, intent).setup().get();
    }

    /** Buttons in the order that they stand, the nested ones included. */
    protected static ArrayList<Button> buttons(View view) {
        ArrayList<Button> result = new ArrayList<>();
        // Depth first, with children in index order. A Button is taken without looking inside it,
        // and a view that is neither a Button nor a ViewGroup adds nothing; null gives an empty
        // list.
        if (view instanceof Button)
            result.add((Button) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                result.addAll(buttons(((ViewGroup) view).getChildAt(i)));
        return result;
    }

    protected static ArrayList<String> buttonTexts(Activity activity) {
        ArrayList<String> result = new ArrayList<>();
        // Only buttons under verticalButtonList count, so buttons elsewhere in the window are left
        // out.
        for (Button button : buttons(activity.findViewById(R.id.verticalButtonList)))
            result.add(button.getText().toString());
        return result;
    }

    protected static void click(Activity activity, String text) {
        // Searches the whole window, so only the first button in tree order with exactly this text
        // is clicked.
        for (Button button : buttons(activity.getWindow().getDecorView())) {
            if (button.getText().toString().equals(text)) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    protected static void clickDialog(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until what a background task posted has arrived. */
    protected static void idleUntil(BooleanSupplier condition) throws Exception {
        // Polls at most 500 times with 10 ms sleeps, about five seconds. It returns without error
        // if the condition never holds, so the caller must assert afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
