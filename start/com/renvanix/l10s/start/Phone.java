package com.renvanix.l10s.start;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.renvanix.l10s.R;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part under Robolectric, as the start command and the tests need it: the platform knows
 * the permissions the app asks for, and its media player plays the app's sounds (Robolectric decodes
 * no audio, so each sound is registered with the length of its file).
 */
public final class Phone {

    private Phone() {
    }

    public static void setUp(Context context) throws Exception {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        for (String name : info.requestedPermissions) {
            PermissionInfo permission = new PermissionInfo();
            permission.name = name;
            permission.packageName = "android";
            permission.group = "android.permission-group.UNDEFINED";
            shadowOf(pm).addPermissionInfo(permission);
        }
        for (Field field : R.raw.class.getFields()) {
            int id = field.getInt(null);
            String file = context.getResources().getString(id);
            if (file.endsWith(".wav")) {
                long bytes = 0;
                try (InputStream in = context.getResources().openRawResource(id)) {
                    while (in.read() != -1) {
                        bytes++;
                    }
                }
                // 8 kHz mono 16-bit PCM after a 44-byte header
                int millis = (int) ((bytes - 44) / 16);
                ShadowMediaPlayer.addMediaInfo(
                        DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + id),
                        new ShadowMediaPlayer.MediaInfo(millis, 0));
            }
        }
    }
}
