/*
 * Describes one notification channel as an immutable value that the app can declare without
 * touching API 26 types. Instances come only from the nested Builder, whose build() passes every
 * field to the private constructor. The constructor checks the vibration pattern and, if a group
 * was set, appends the channel to that group's live channel list. Equality and hashing use the id
 * alone, so two definitions with the same id count as one channel, both in that group list and in
 * hash-based collections. NotificationChannelManager reads the getters to build the platform
 * NotificationChannel.
 */
package com.renvanix.l10s.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.util.Arrays;

/**
 * Notification Channelに関する定義を保持するクラスです。
 */
public class NotificationChannelCompat {

    /**
     * NotificationChannelManager skips create and delete calls for this id, which is the id
     * Android gives its own fallback channel.
     */
    public static final String DEFAULT_CHANNEL_ID = "miscellaneous";

    @NonNull private final String mId;
    @StringRes private final int mNameRes;
    /**
     * 0 means no description; the manager then leaves the platform channel's description unset.
     */
    @StringRes private final int mDescriptionRes;

    private final int mImportance;
    @Nullable private final Uri mSound;
    @Nullable private final NotificationChannelGroupCompat mGroup;
    private final boolean mBypassDnd;
    private final boolean mShowBadge;
    /**
     * Color resource id, not a color value; 0 turns lights off when the channel is created.
     */
    private final int mLightColor;
    /**
     * Despite the annotation, this is never null or empty once the constructor finishes.
     */
    @Nullable private final long[] mVibrationPattern;
    private final int mLockscreenVisibility;

    private NotificationChannelCompat(
            @NonNull String mId,
            @StringRes int mNameRes,
            @StringRes int mDescriptionRes,
            int mImportance,
            @Nullable Uri mSound,
            @Nullable NotificationChannelGroupCompat mGroup,
            boolean mBypassDnd,
            boolean mShowBadge,
            int mLightColor,
            @Nullable long[] mVibrationPattern,
            int mLockscreenVisibility) {

        this.mId = mId;
        this.mNameRes = mNameRes;
        this.mDescriptionRes = mDescriptionRes;
        this.mImportance = mImportance;
        this.mSound = mSound;
        this.mGroup = mGroup;
        this.mBypassDnd = mBypassDnd;
        this.mShowBadge = mShowBadge;
        this.mLightColor = mLightColor;

        // A null or empty pattern is rejected here, but build() cannot reach this because the
        // builder replaces both with {0}.
        if (mVibrationPattern == null || mVibrationPattern.length == 0) {
            throw new IllegalArgumentException();
        }
        this.mVibrationPattern = mVibrationPattern;

        this.mLockscreenVisibility = mLockscreenVisibility;

        // Registers this channel with its group during construction. contains() uses id equality,
        // so if the group already holds a channel with the same id, the list is left unchanged and
        // keeps the older definition.
        if (mGroup != null && !mGroup.getChannels().contains(this)) {
            mGroup.getChannels().add(this);
        }
    }

    @NonNull public String getId() { return mId; }
    @StringRes public int getNameRes() { return mNameRes; }
    @StringRes public int getDescriptionRes() { return mDescriptionRes; }
    public int getImportance() { return mImportance; }
    @Nullable public Uri getSound() { return mSound; }
    @Nullable public NotificationChannelGroupCompat getGroup() { return mGroup; }
    public boolean canBypassDnd() { return mBypassDnd; }
    public boolean canShowBadge() { return mShowBadge; }
    public int getLightColor() { return mLightColor; }
    @NonNull public long[] getVibrationPattern() { return mVibrationPattern; }
    public int getLockscreenVisibility() { return mLockscreenVisibility; }

    @Override
    public boolean equals(Object obj) {
        // Compares ids only and ignores every other setting, which keeps equals consistent with
        // hashCode.
        return (obj instanceof NotificationChannelCompat) && mId.equals(((NotificationChannelCompat)obj).mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    /**
     * このクラスの情報を整形して返します。
     */
    @Override @NonNull
    public String toString() {
        return "NotificationChannelCompat{" +
                "mId='" + mId + '\'' +
                ", mNameRes=" + mNameRes +
                ", mDescriptionRes=" + mDescriptionRes +
                ", mImportance=" + mImportance +
                ", mSound=" + mSound +
                ", mGroup=" + mGroup +
                ", mBypassDnd=" + mBypassDnd +
                ", mShowBadge=" + mShowBadge +
                ", mLightColor=" + mLightColor +
                ", mVibrationPattern=" + Arrays.toString(mVibrationPattern) +
                ", mLockscreenVisibility=" + mLockscreenVisibility +
                '}';
    }

    /**
     * Collects settings with these defaults: unspecified importance; no sound, group, light or
     * description; badge and DND bypass off; a {0} vibration pattern; and public lock-screen
     * visibility.
     */
    public static class Builder {

        @NonNull private final String mId;
        @StringRes private final int mNameRes;
        @StringRes private int mDescriptionRes;

        private int mImportance = NotificationManager.IMPORTANCE_UNSPECIFIED;

        @Nullable private Uri mSound;
        @Nullable private NotificationChannelGroupCompat mGroup = null;
        private boolean mBypassDnd;
        private boolean mShowBadge;

        @ColorRes
        private int mLightColor = 0;

        @NonNull
        private long[] mVibrationPattern = new long[] { 0 };
        private int mLockscreenVisibility = Notification.VISIBILITY_PUBLIC;

        public Builder(@NonNull String id, @StringRes int nameRes) {
            mId = id;
            mNameRes = nameRes;
        }

        @NonNull public Builder description(@StringRes int descriptionRes) {
            mDescriptionRes = descriptionRes;
            return this;
        }

        @NonNull public Builder importance(int importance) {
            mImportance = importance;
            return this;
        }

        @NonNull public Builder sound(@Nullable Uri sound) {
            mSound = sound;
            return this;
        }

        /**
         * Only stores the group reference; the channel is added to the group's list later, inside
         * build().
         */
        @NonNull public Builder group(@NonNull NotificationChannelGroupCompat group) {
            mGroup = group;
            return this;
        }

        @NonNull public Builder bypassDnd(boolean bypassDnd) {
            mBypassDnd = bypassDnd;
            return this;
        }

        @NonNull public Builder badge(boolean showBadge) {
            mShowBadge = showBadge;
            return this;
        }

        /**
         * Accepts only the three Notification visibility constants. Any other value throws
         * IllegalArgumentException and leaves the previous setting in place.
         */
        @NonNull public Builder lockScreenVisibility(int lockscreenVisibility) {
            if (lockscreenVisibility == Notification.VISIBILITY_PRIVATE ||
                    lockscreenVisibility == Notification.VISIBILITY_PUBLIC ||
                    lockscreenVisibility == Notification.VISIBILITY_SECRET) {
                mLockscreenVisibility = lockscreenVisibility;
            } else {
                throw new IllegalArgumentException();
            }

            return this;
        }

        /**
         * Null or empty resets to the {0} default instead of failing, which keeps the
         * constructor's check from firing.
         */
        @NonNull public Builder vibration(@Nullable long[] vibration) {
            if (vibration == null || vibration.length == 0) {
                mVibrationPattern = new long[] { 0 };
            } else {
                mVibrationPattern = vibration;
            }

            return this;
        }

        @NonNull public Builder light(@ColorRes int lightColor) {
            mLightColor = lightColor;
            return this;
        }

        /**
         * Each call creates a new instance and, when a group is set, appends it to that group
         * unless a channel with an equal id is already there.
         */
        public NotificationChannelCompat build() {
            return new NotificationChannelCompat(
                    mId, mNameRes, mDescriptionRes, mImportance, mSound, mGroup, mBypassDnd, mShowBadge,
                    mLightColor, mVibrationPattern, mLockscreenVisibility
            );
        }

    }
}
