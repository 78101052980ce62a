/*
 * Plays one stop alert as sound, vibration or both, and cancels both five seconds later through a
 * main-looper handler. play calls close first, so an instance holds at most one player and one
 * vibrator at a time. The static `preview` holds the one instance used for previews, and each
 * preview call replaces it.
 */
package com.bradevan.app;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

/** Short stop alert sound and vibration, cut off after five seconds. */
final class StopFeedback {
    /**
     * preview and stopPreview replace and clear this field, so one preview ends before the next
     * starts.
     */
    private static StopFeedback preview;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Vibrator vibrator;

    /**
     * Waveform timings in milliseconds, alternating off and on from a zero delay: style 1 gives
     * two 100 ms pulses 140 ms apart, style 2 one 400 ms pulse, and any other style one 120 ms
     * pulse.
     */
    static long[] pattern(int style) {
        if (style == 1) return new long[] {0, 100, 140, 100};
        if (style == 2) return new long[] {0, 400};
        return new long[] {0, 120};
    }

    static void preview(Context context, String channel, int style) {
        // A preview uses a single channel, and the same style number applies to whichever channel
        // is chosen.
        if (style < 0 || style > 2 || (!"sound".equals(channel) && !"vibration".equals(channel))) throw new IllegalArgumentException("\uC54C\uB9BC \uC2A4\uD0C0\uC77C\uC744 \uC120\uD0DD\uD574 \uC8FC\uC138\uC694.");
        stopPreview();
        preview = new StopFeedback();
        preview.play(context, "sound".equals(channel), style, "vibration".equals(channel), style);
    }

    static void stopPreview() { if (preview != null) { preview.close(); preview = null; } }

    void play(Context context, boolean sound, int soundStyle, boolean vibration, int vibrationStyle) {
        close();
        Context app = context.getApplicationContext();
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        // Nothing plays when the interruption filter is not ALL or the ringer is silent, and the
        // method then returns before posting the cutoff.
        if (notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL || audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) return;
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

        // Sound also needs the normal ringer mode and a nonzero notification volume, so vibrate
        // mode produces only the vibration.
        if (sound && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0) {
            int resource = soundStyle == 1 ? R.raw.stop_chime : soundStyle == 2 ? R.raw.stop_soft : R.raw.stop_bell;
            try {
                player = MediaPlayer.create(app, resource, attributes, 0);
                // The completion listener releases the finished player but clears the field only
                // if it still holds that same player, so a newer player is not lost.
                if (player != null) { player.setOnCompletionListener(finished -> { if (player == finished) player = null; finished.release(); }); player.start(); }
            } catch (RuntimeException e) { if (player != null) { player.release(); player = null; } }
        }
        if (vibration) {
            vibrator = app.getSystemService(Vibrator.class);
            // A repeat index of -1 plays the waveform once.
            if (vibrator != null && vibrator.hasVibrator()) vibrator.vibrate(VibrationEffect.createWaveform(pattern(vibrationStyle), -1), attributes);
        }
        // The five-second cutoff; close also removes this pending callback.
        handler.postDelayed(this::close, 5000);
    }

    void close() {
        // Removing every callback first cancels a cutoff still pending from an earlier play.
        handler.removeCallbacksAndMessages(null);
        if (player != null) { player.release(); player = null; }
        if (vibrator != null) { vibrator.cancel(); vibrator = null; }
    }
}
