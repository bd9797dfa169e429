/*
 * Builds and compares push payloads: from validates a message data map, fills defaults and parses
 * numbers into an immutable PushInfo. equals compares the payload fields but not the sent time,
 * and isOtherPush uses the sent time to tell whether a matching payload counts as a new push.
 */
package com.renvanix.l10s.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.renvanix.l10s.common.UtilConvert;

import java.util.Date;
import java.util.Map;

public class PushInfo {

    public static final String TAG = PushInfo.class.getSimpleName();

    /**
     * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
     */
    public static final long SAME_PUSH_TIME = 5 * 60 * 1000;

    // プッシュ本体からのデータ
    private final String title;
    private final String message;
    private final String ch;
    private final int content;
    private final boolean isPop;
    private final int sound;

    // 送信時刻
    @SerializedName("google.sent_time")
    private final Date sentTime;

    public PushInfo(String title, String message, String ch, int content,
                    boolean isPop, int sound, Date sentTime) {
        this.title = title;
        this.message = message;
        this.ch = ch;
        this.content = content;
        this.isPop = isPop;
        this.sound = sound;
        this.sentTime = sentTime;
    }

    /**
     * 違うプッシュコンテンツかどうか
     *
     * * 仕様: 5分過ぎていたら別のプッシュと判断する。
     * @param nowTime 比較する時刻
     * @return 違うプッシュコンテンツの場合は TRUE
     */
    public boolean isOtherPush(Date nowTime) {
        // A difference of exactly 300000 ms, or a negative one when the sent time is later than
        // nowTime, still counts as the same push.
        long diff = nowTime.getTime() - sentTime.getTime();
        return diff > SAME_PUSH_TIME;
    }

    @Override
    public boolean equals(Object other) {
        // Two pushes differing only in sent time compare equal.
        if (!(other instanceof PushInfo)) return false;
        PushInfo push = (PushInfo) other;
        if (!TextUtils.equals(title, push.title)) return false;
        if (!TextUtils.equals(message, push.message)) return false;
        if (!TextUtils.equals(ch, push.ch)) return false;
        if (content != push.content) return false;
        if (isPop != push.isPop) return false;
        if (sound != push.sound) return false;
        return true;
    }

    public static PushInfo from(Map<String, String> data) {
        if(null == data) return null;

        String title = data.get("title");
        final String message = data.get("message");
        String ch = data.get("ch");
        final String contentStr = data.get("content");
        final String isPopStr = data.get("pop");
        final String soundStr = data.get("sound");
        final Long sentTime = UtilConvert.toLong(data.get("google.sent_time"));

        // 必須データの確認と既定値の補完
        if (TextUtils.isEmpty(title)) {
            title = "\u5730\u9707\u6d25\u6ce2\u306e\u4f1a";
        }
        // A missing message or content rejects the whole payload, while a missing title or channel
        // falls back to a default.
        if (TextUtils.isEmpty(message)) {
            return null;
        }
        if (TextUtils.isEmpty(ch)) {
            ch = "main";
        }
        if (TextUtils.isEmpty(contentStr)) {
            return null;
        }

        int content;
        try {
            content = Integer.parseInt(contentStr);
        } catch (NumberFormatException e) {
            return null;
        }

        // An absent pop value or exactly "true" enables it; "false", "TRUE" or any other text
        // disables it.
        boolean isPop =
                TextUtils.isEmpty(isPopStr) ||                   // => true
                        TextUtils.equals(isPopStr, "true");   // => true

        // A missing sound defaults to 3; unlike content, non-numeric sound text throws
        // NumberFormatException instead of returning null.
        int sound = TextUtils.isEmpty(soundStr) ? 3 : Integer.parseInt(soundStr);

        // Without a sent time the parse moment is used, so isOtherPush then measures from when the
        // data was read.
        return new PushInfo(title, message, ch, content, isPop, sound, null != sentTime ? new Date(sentTime) : new Date());
    }

}
