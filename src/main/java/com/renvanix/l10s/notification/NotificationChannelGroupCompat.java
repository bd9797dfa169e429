/*
 * Describes a channel group by id and name resource and keeps a mutable list of its channels. The
 * list is seeded from the constructor arguments and grows with each NotificationChannelCompat
 * built with this group.
 */
package com.renvanix.l10s.notification;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Notification Channelを分類するGroupに関する定義を保持するクラスです。
 */
public class NotificationChannelGroupCompat {

    @NonNull private final String mId;
    @StringRes private final int mNameRes;
    @NonNull private final List<NotificationChannelCompat> mChannelList;

    public NotificationChannelGroupCompat(@NonNull String id,
                                          @StringRes int nameRes,
                                          @NonNull NotificationChannelCompat... channels) {
        mId = id;
        mNameRes = nameRes;

        mChannelList = new ArrayList<>();
        Collections.addAll(mChannelList, channels);
    }

    @NonNull public String getId() { return mId; }
    @StringRes public int getNameRes() { return mNameRes; }
    /**
     * Returns the live list, not a copy; channel constructors add to it directly.
     */
    @NonNull public List<NotificationChannelCompat> getChannels() { return mChannelList; }

}
