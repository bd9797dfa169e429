package com.renvanix.l10s;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import com.renvanix.l10s.activity.MainActivity;
import com.renvanix.l10s.common.UtilProf;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Helpers for the tests of the quake screen: the main screen behind the gate, its texts and its sounds. */
public final class Screens {

    private Screens() {
    }

    /** MainActivity with the permissions granted and an account a test set up. */
    public static MainActivity startMain(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
        UtilProf prof = new UtilProf(app, true);
        prof.setAkey("akey-test");
        prof.setMailAddress("user@example.com");
        prof.setPassword("secret");
        return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
    }

    /** Ends the app from its stop button, as a user would; this also stops a running countdown. */
    public static void endApp(MainActivity main) {
        main.onClickStop(null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /** Records every media player the app makes. */
    public static final class Sounds implements ShadowMediaPlayer.CreateListener {
        private final List<ShadowMediaPlayer> players = new ArrayList<>();

        public Sounds() {
            ShadowMediaPlayer.setCreateListener(this);
        }

        @Override
        public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
            players.add(shadow);
        }

        public boolean played(Application app, int raw) {
            DataSource source = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw);
            for (ShadowMediaPlayer player : players) {
                ShadowMediaPlayer.State state = player.getState();
                if (source.equals(player.getDataSource()) && (state == ShadowMediaPlayer.State.STARTED
                        || state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED)) {
                    return true;
                }
            }
            return false;
        }
    }
}
