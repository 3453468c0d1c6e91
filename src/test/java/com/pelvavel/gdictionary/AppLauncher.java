/*
 * Runs the app once, outside a test suite. main starts the stub API server on port 8335 and runs
 * the nested Run class through JUnit. It stops the server even if the run throws, prints each
 * failure's trace and exits with 0 or 1. Run builds MainActivity under Robolectric with native
 * graphics on a 360x640dp xhdpi screen. It pumps the main looper for about two seconds so that
 * background loads can post their results, prints the visible text tree and writes a PNG
 * screenshot.
 */
package com.pelvavel.gdictionary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelvavel.gdictionary.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import webapi.StubApiServer;

/**
 * Starts the app as a user would: the stub web API server on this machine, then the launcher
 * activity under Robolectric (the app's host here). Prints what the main screen shows and saves
 * a screenshot to target/main-screen.png.
 */
public class AppLauncher {

    public static void main(String[] args) throws Exception {
        // Turns off Robolectric's preinstrumented android jars; it must be set before JUnitCore
        // starts the runner.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        StubApiServer server = StubApiServer.start(8335);
        org.junit.runner.Result result;
        try {
            result = JUnitCore.runClasses(Run.class);
        } finally {
            server.stop();
        }
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // The exit code carries the JUnit result to the calling shell.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Run {
        @Test
        public void start() throws Exception {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // 40 rounds of running the main looper plus a 50 ms sleep give background threads
            // about 2 s to post work that the next round then runs.
            for (int i = 0; i < 40; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            View decor = activity.getWindow().getDecorView();
            System.out.println("== main screen ==");
            print(decor);

            int w = activity.getResources().getDisplayMetrics().widthPixels;
            int h = activity.getResources().getDisplayMetrics().heightPixels;
            // The view is measured and laid out explicitly at the display size so that draw has a
            // size to work with; at xhdpi (2x), 360x640dp is 720x1280 px.
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            // "target" is resolved against the working directory; mkdirs creates it when it is
            // absent.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        }

        private static void print(View v) {
            // An invisible or gone view is skipped together with its whole subtree.
            if (v.getVisibility() != View.VISIBLE) {
                return;
            }
            // Texts of length zero are not printed.
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                System.out.println(((TextView) v).getText());
            }
            // For a WebView, prints the last URL its Robolectric shadow recorded, tagged [web].
            if (v instanceof WebView && Shadows.shadowOf((WebView) v).getLastLoadedUrl() != null) {
                System.out.println("[web] " + Shadows.shadowOf((WebView) v).getLastLoadedUrl());
            }
            // Depth-first, so a parent's text comes before its children's.
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    print(g.getChildAt(i));
                }
            }
        }
    }
}
