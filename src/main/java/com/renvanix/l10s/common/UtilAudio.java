/*
 * Changes the STREAM_MUSIC volume while remembering the level found before the first change, so
 * setOriginalVol can restore it. originalVol of -1 means nothing has been saved yet.
 */
package com.renvanix.l10s.common;

import android.content.Context;
import android.media.AudioManager;

public class UtilAudio {
    private AudioManager audioManager = null;
    private int originalVol = -1;

    public UtilAudio(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void saveOriginalVol() {
        if (audioManager != null) {
            originalVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    public void setOriginalVol() {
        if (originalVol == -1) {
            saveOriginalVol();
        }
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVol, 0);
        }
    }

    /**
     * Saves the current level only if none is saved yet, so repeated calls keep the first
     * original. Flags 0 means no volume UI is shown.
     */
    public void setVol(int vol) {
        if (originalVol == -1) {
            saveOriginalVol();
        }
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
        }
    }

    /**
     * 0 when no AudioManager was obtained.
     */
    public int getMaxVol() {
        if (audioManager == null) {
            return 0;
        }
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
}
