/*
 * Registers and removes notification channels and groups with the system. from() builds a manager
 * whose delegate is chosen once by SDK level. On Android O and later, the delegate maps
 * NotificationChannelCompat and NotificationChannelGroupCompat onto platform channel and group
 * objects through NotificationManager, resolving names, descriptions and light colors from the
 * context's resources. Below O, every call does nothing and queries return empty arrays. The
 * public methods forward unchanged to that delegate.
 */
package com.renvanix.l10s.notification;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;

public class NotificationChannelManager {

    /**
     * Chosen in the constructor and never replaced, so a manager keeps one behavior for its whole
     * lifetime.
     */
    private final Delegate mDelegate;

    private NotificationChannelManager(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mDelegate = new Api26Delegate(context);
        } else {
            mDelegate = new DummyDelegate();
        }
    }

    @NonNull
    public String[] getNotificationChannelIds() {
        return mDelegate.getNotificationChannelIds();
    }

    @NonNull
    public String[] getNotificationChannelGroupIds() {
        return mDelegate.getNotificationChannelGroupIds();
    }

    public void createNotificationChannel(@NonNull NotificationChannelCompat channel) {
        mDelegate.createNotificationChannel(channel);
    }

    /**
     * Creates only the group itself; the channels in its list are not registered here, so each
     * needs createNotificationChannel, with the group created first.
     */
    public void createNotificationGroup(@NonNull NotificationChannelGroupCompat group) {
        mDelegate.createNotificationChannelGroup(group);
    }

    public void deleteNotificationChannel(@NonNull String channelId) {
        mDelegate.deleteNotificationChannel(channelId);
    }

    public void deleteNotificationChannelGroup(@NonNull String groupId) {
        mDelegate.deleteNotificationChannelGroup(groupId);
    }

    @NonNull
    public static NotificationChannelManager from(@NonNull Context context) {
        return new NotificationChannelManager(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private class Api26Delegate implements Delegate {

        private final NotificationManager mNotificationManager;
        private final Resources mResources;
        private final Resources.Theme mTheme;

        /**
         * Captures these three from the context once; every later string and color lookup goes
         * through them.
         */
        Api26Delegate(Context context) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mResources = context.getResources();
            mTheme = context.getTheme();
        }

        @Override @NonNull
        public String[] getNotificationChannelIds() {
            // Collects the ids of every channel the platform reports for this app, in the order
            // returned.
            List<String> channelIdList = new ArrayList<>();

            for (NotificationChannel channel : mNotificationManager.getNotificationChannels()) {
                channelIdList.add(channel.getId());
            }

            return channelIdList.toArray(new String[channelIdList.size()]);
        }

        @Override @NonNull
        public String[] getNotificationChannelGroupIds() {
            List<String> groupIdList = new ArrayList<>();

            for (NotificationChannelGroup group : mNotificationManager.getNotificationChannelGroups()) {
                groupIdList.add(group.getId());
            }

            return groupIdList.toArray(new String[groupIdList.size()]);
        }

        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public void createNotificationChannel(NotificationChannelCompat channel) {
            // A null channel or one using the fallback id is ignored, so the platform's own
            // default channel is never redefined here.
            if (channel == null || TextUtils.equals(NotificationChannelCompat.DEFAULT_CHANNEL_ID, channel.getId())) {
                return;
            }

            // The name resource is resolved to a string now, so the platform stores the text
            // rather than the resource id.
            NotificationChannel nc = new NotificationChannel(
                    channel.getId(), mResources.getString(channel.getNameRes()), channel.getImportance()
            );

            if (channel.getGroup() != null) {
                nc.setGroup(channel.getGroup().getId());
            }

            if (channel.getDescriptionRes() != 0) {
                nc.setDescription(mResources.getString(channel.getDescriptionRes()));
            }

            // A channel sound needs AudioAttributes; these mark it as notification audio with a
            // music content type.
            if (channel.getSound() != null) {
                nc.setSound(channel.getSound(),
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build()
                );
            }

            // Every built channel carries at least the {0} pattern, so vibration is switched on
            // with whatever pattern the definition holds.
            if (channel.getVibrationPattern() != null) {
                nc.setVibrationPattern(channel.getVibrationPattern());
                nc.enableVibration(true);
            } else {
                nc.enableVibration(false);
            }

            // The light color is held as a color resource id
            if (channel.getLightColor() != 0) {
                int color = ResourcesCompat.getColor(mResources, channel.getLightColor(), mTheme);

                nc.setLightColor(color);
                nc.enableLights(true);
            } else {
                nc.enableLights(false);
            }

            // These three are copied as they are; the builder has already limited lock-screen
            // visibility to the three Notification constants.
            nc.setShowBadge(channel.canShowBadge());
            nc.setBypassDnd(channel.canBypassDnd());
            nc.setLockscreenVisibility(channel.getLockscreenVisibility());

            mNotificationManager.createNotificationChannel(nc);
        }

        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public void createNotificationChannelGroup(@NonNull NotificationChannelGroupCompat group) {
            // The group name is resolved from its string resource; the group's channel list is not
            // used.
            NotificationChannelGroup ng = new NotificationChannelGroup(
                    group.getId(), mResources.getString(group.getNameRes())
            );

            mNotificationManager.createNotificationChannelGroup(ng);
        }

        @Override
        public void deleteNotificationChannel(@NonNull String channelId) {
            // Empty ids and the fallback channel id are ignored instead of being passed to the
            // platform.
            if (TextUtils.isEmpty(channelId) || TextUtils.equals(NotificationChannelCompat.DEFAULT_CHANNEL_ID, channelId)) {
                return;
            }

            mNotificationManager.deleteNotificationChannel(channelId);
        }

        @Override
        public void deleteNotificationChannelGroup(@NonNull String groupId) {
            // Empty ids are ignored; any other id goes straight to NotificationManager.
            if (TextUtils.isEmpty(groupId)) {
                return;
            }

            mNotificationManager.deleteNotificationChannelGroup(groupId);
        }
    }

    /**
     * Used below Android O, where channels do not exist: create and delete do nothing and both
     * queries return empty arrays, so callers need no version checks.
     */
    private class DummyDelegate implements Delegate {

        @NonNull
        public String[] getNotificationChannelIds() { return new String[0]; }

        @NonNull
        public String[] getNotificationChannelGroupIds() { return new String[0]; }

        public void createNotificationChannel(@NonNull NotificationChannelCompat channel) { }

        public void createNotificationChannelGroup(@NonNull NotificationChannelGroupCompat group) { }

        public void deleteNotificationChannel(@NonNull String channelId) { }

        public void deleteNotificationChannelGroup(@NonNull String groupId) { }

    }

    /**
     * The operations each SDK-specific implementation provides; the outer class forwards every
     * public method to one of them.
     */
    private interface Delegate {
        @NonNull
        String[] getNotificationChannelIds();

        @NonNull
        String[] getNotificationChannelGroupIds();

        void createNotificationChannel(@NonNull NotificationChannelCompat channel);

        void createNotificationChannelGroup(@NonNull NotificationChannelGroupCompat channelGroup);

        void deleteNotificationChannel(@NonNull String channelId);

        void deleteNotificationChannelGroup(@NonNull String groupId);

    }

}
