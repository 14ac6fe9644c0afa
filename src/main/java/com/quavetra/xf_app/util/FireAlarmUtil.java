/*
 * Keeps at most one MediaPlayer. Each play first stops and releases the one before it, and both
 * methods are synchronized, so calls from different threads do not overlap.
 */
package com.quavetra.xf_app.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

/**
 * Plays the phone's alarm tone in a loop until stopPlayFireAlarm.
 */
public class FireAlarmUtil {
    private static MediaPlayer sPlayer;

    public static synchronized void playFireAlarm(Context context) {
        stopPlayFireAlarm();
        sPlayer = MediaPlayer.create(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        // create returns null when the alarm tone cannot be prepared; then nothing plays and
        // sPlayer stays null.
        if (sPlayer != null) {
            sPlayer.setLooping(true);
            sPlayer.start();
        }
    }

    public static synchronized void stopPlayFireAlarm() {
        if (sPlayer != null) {
            sPlayer.stop();
            sPlayer.release();
            sPlayer = null;
        }
    }
}
