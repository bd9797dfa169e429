/*
 * Holds two shared channel presets built once through NotificationChannelCompat.Builder; both
 * leave description, sound, group and light at the builder defaults.
 */
package com.renvanix.l10s.notification;

import android.app.NotificationManager;

import com.renvanix.l10s.R;

public class Notification {

    public static final NotificationChannelCompat DEFAULT =
            new NotificationChannelCompat.Builder("default", R.string.notification_name_default)
                    .badge(true)
                    .vibration(new long[]{0, 200, 100, 200, 100, 200})
                    .lockScreenVisibility(android.app.Notification.VISIBILITY_PUBLIC)
                    .importance(NotificationManager.IMPORTANCE_LOW)
                    .build();

    /**
     * No vibration() call here, so this channel keeps the builder's single-element {0} pattern.
     */
    public static final NotificationChannelCompat BG_SERVICE =
            new NotificationChannelCompat.Builder("socket", R.string.notification_name_socket)
                    .badge(false)
                    .importance(NotificationManager.IMPORTANCE_MIN)
                    .build();

}
