/*
 * The app is started the way a launcher would start it, and what it shows is saved. Phone.setUp
 * prepares permissions and sounds, Server.start runs the push server, and the activity named in
 * the package's launch intent is set up before the main looper is drained. The activity window and
 * every dialog still showing are drawn centred into one bitmap the size of the activity window.
 * Their visible texts are written one per line after the launcher class name, and the server is
 * stopped last.
 */
package com.renvanix.l10s.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvanix.l10s.server.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: plays the phone under Robolectric, starts the stand-in server, opens the app from
 * its launcher intent and writes what the screen shows to target/start (screen.txt and screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.setUp(app);
        Server server = Server.start();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launch component is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Draining the looper runs the posted tasks, so any dialogs opened right after setup are
        // showing before windows are gathered.
        shadowOf(Looper.getMainLooper()).idle();

        List<View> windows = new ArrayList<>();
        windows.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also holds dialogs shown earlier and dismissed since, so only those
            // still showing are drawn.
            if (dialog.isShowing()) {
                windows.add(dialog.getWindow().getDecorView());
            }
        }

        File dir = new File("target/start");
        // The path is relative to the working directory; mkdirs' result is ignored, and a failure
        // surfaces when the files are opened.
        dir.mkdirs();
        View screen = windows.get(0);
        // The bitmap takes the activity window's size; dialogs are drawn over it in the order they
        // were gathered.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        try (PrintWriter text = new PrintWriter(new File(dir, "screen.txt"), "UTF-8")) {
            text.println(launcher.getName());
            for (View window : windows) {
                canvas.save();
                // Centres each window, so a 600×400 dialog on a 1080×1920 screen is shifted by
                // (240, 760); save and restore undo the shift for the next window.
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
                texts(window, text);
            }
        }
        try (FileOutputStream png = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("The screen is in " + dir.getAbsolutePath() + "/screen.txt and screen.png");
        server.stop();
    }

    /**
     * Walks the view tree depth-first, skipping any view that is not VISIBLE along with its whole
     * subtree, and prints each non-empty TextView text in layout order.
     */
    private static void texts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
