package com.app.realtimetracker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.rtt.senddata.SendSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.WebServer;

/**
 * The README's start command (not part of the test run): the host's part of starting the app.
 * Robolectric creates App_Application as Android does; this starts the web server replacement,
 * gives the device its network, opens the launcher activity Activity_Splash, lets the start path
 * reach the main screen, prints the texts shown there and saves a screenshot of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A fixed port, unlike the tests, so it must be free on the host.
        WebServer webServer = new WebServer(8088);
        webServer.start();
        App_Application app = (App_Application) RuntimeEnvironment.getApplication();
        SendSetup.setOnline(app, true);

        Robolectric.buildActivity(Activity_Splash.class).setup();
        Intent main = null;
        // Up to 200 rounds of 50 ms, about 10 s, for the splash to start the main screen.
        for (int i = 0; i < 200 && main == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            main = shadowOf(app).getNextStartedActivity();
            Thread.sleep(50);
        }
        Activity_RealTimeTracker activity = Robolectric.buildActivity(Activity_RealTimeTracker.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("Main screen texts:");
        printTexts(root);
        // The decor view has its size only after setup and idle; NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        webServer.stop();
    }

    private static void printTexts(View view) {
        // Only visible, non-empty texts are printed.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
