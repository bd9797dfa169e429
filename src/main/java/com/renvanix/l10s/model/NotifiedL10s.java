/*
 * Immutable record of an alert that was already received: its receipt time in epoch milliseconds,
 * its notification id and its expected epicenter name.
 */
package com.renvanix.l10s.model;

public class NotifiedL10s implements Comparable<NotifiedL10s> {

    @SuppressWarnings({"UnusedDeclaration"})
    private static final String TAG = NotifiedL10s.class.getSimpleName();

    private final long receivedTime;
    private final String ndid;
    private final String quakeCenter;

    /**
     * 受信済み緊急地震速報を表す NotifiedL10s のインスタンスを生成します。
     * @param receivedTime 受信時刻（1970年1月1日からの経過ミリ秒）
     * @param ndid 通知ID
     * @param quakeCenter 予測される震源地
     */
    public NotifiedL10s(long receivedTime, String ndid, String quakeCenter) {
        this.receivedTime = receivedTime;
        this.ndid = ndid;
        this.quakeCenter = quakeCenter;
    }

    public String getNdid() {
        return ndid;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public String getAreaName() {
        return quakeCenter;
    }

    @Override
    public int compareTo(NotifiedL10s another) {
        // Orders by receipt time, oldest first, using comparisons rather than subtracting the
        // longs, which could overflow when narrowed to the int result.
        if(this.receivedTime > another.receivedTime) return 1;
        if(this.receivedTime < another.receivedTime) return -1;
        return 0;
    }
}
