/*
 * Launches the app for viewing rather than checking it: it serves stubs/data on the fixed port
 * 8089, points the update URL there, starts MainActivity from the package's launcher intent and
 * draws its window into target/screen.png. The server is stopped in finally, so the port is freed
 * even when launching or drawing throws.
 */
package com.quatavio.android.playiptv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import iptv.IptvServer;

/**
 * The README's start: the IPTV server stand-in on stubs/data (port 8089) as the update server,
 * then MainActivity launched as the launcher does; the screen goes to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        HttpServer server = IptvServer.start(new File("stubs/data"), 8089);
        MainActivity.UpdateUrl = "http://127.0.0.1:8089/apk_update/";
        try {
            // The launcher intent gives the activity the same action and category it has when
            // started from the home screen.
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

            View screen = main.getWindow().getDecorView();
            // NATIVE graphics mode makes draw produce real pixels, and the decor view has its size
            // once setup has laid it out.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The target folder must already exist, or FileOutputStream throws.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop(0);
        }
    }
}
