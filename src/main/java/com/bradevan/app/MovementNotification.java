/*
 * Builds the ongoing movement notification from one MovementNotificationState snapshot, filling a
 * compact and an expanded RemoteViews layout with the same title, stats, clock and controls. Both
 * layouts share one set of PendingIntents: tapping the body opens MainActivity, and the pause and
 * stop buttons send "PAUSE" and "STOP" actions to MotionService. The caller supplies the
 * chronometer base, where zero means the clock is not running, and the `when` timestamp.
 */
package com.bradevan.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

/** Builds the ongoing movement notification from one movement snapshot. */
final class MovementNotification {
    static Notification build(Context context, MovementNotificationState state,
            long chronometerBase, long whenMillis) {
        // The request codes 0, 1 and 2 keep the three PendingIntents distinct. FLAG_IMMUTABLE
        // satisfies the mutability flag that Android 12 and later require.
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(context, 1,
                new Intent(context, MotionService.class).setAction("STOP"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pause = PendingIntent.getService(context, 2,
                new Intent(context, MotionService.class).setAction("PAUSE"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The completion label is used when pausing is impossible, meaning the route is COMPLETE.
        // Otherwise the label shows the resume text while paused and the pause text while moving.
        String pauseDescription = !state.canPause ? "이동 완료" : state.paused ? "계속" : "일시정지";
        RemoteViews compact = new RemoteViews(context.getPackageName(), R.layout.notification_movement_small);
        compact.setTextViewText(R.id.movement_title, state.title);
        // A zero base stops the chronometer and anchors it at the current time. The views then
        // show a frozen clock near zero instead of a time measured from boot.
        long base = chronometerBase != 0 ? chronometerBase : SystemClock.elapsedRealtime();
        // The chronometer substitutes the running time for %s in clockFormat, and the compact view
        // appends its own suffix after it.
        compact.setChronometer(R.id.movement_compact_elapsed, base,
                state.clockFormat + " 경과", chronometerBase != 0);
        compact.setTextViewText(R.id.movement_compact_stats, state.speed + " · " + state.distance);
        compact.setContentDescription(R.id.movement_compact_pause, pauseDescription);
        compact.setImageViewResource(R.id.movement_compact_pause,
                state.paused ? R.drawable.ic_movement_play : R.drawable.ic_movement_pause);
        // When pausing is impossible, the compact button is disabled and dimmed to alpha 90 of 255
        // but stays visible. The expanded view instead hides its icon.
        compact.setBoolean(R.id.movement_compact_pause, "setEnabled", state.canPause);
        compact.setInt(R.id.movement_compact_pause, "setImageAlpha", state.canPause ? 255 : 90);
        compact.setOnClickPendingIntent(R.id.movement_compact_pause, pause);
        compact.setOnClickPendingIntent(R.id.movement_compact_stop, stop);

        RemoteViews big = new RemoteViews(context.getPackageName(), R.layout.notification_movement_big);
        big.setTextViewText(R.id.movement_title, state.title);
        big.setTextViewText(R.id.movement_status, state.status);
        big.setTextViewText(R.id.movement_speed, state.speed);
        big.setTextViewText(R.id.movement_distance, state.distance);
        big.setChronometer(R.id.movement_elapsed, base, state.clockFormat, chronometerBase != 0);
        big.setTextViewText(R.id.movement_progress_label, state.progressLabel);
        // The maximum of 100 matches state.progress, which is a 0–100 percentage.
        big.setProgressBar(R.id.movement_progress, 100, state.progress, false);
        // The bar is hidden outside route modes, where progressLabel holds coordinates rather than
        // a percentage.
        big.setViewVisibility(R.id.movement_progress, state.route ? View.VISIBLE : View.GONE);
        big.setTextViewText(R.id.movement_pause_text, pauseDescription);
        big.setContentDescription(R.id.movement_pause, pauseDescription);
        big.setImageViewResource(R.id.movement_pause_icon,
                state.paused ? R.drawable.ic_movement_play : R.drawable.ic_movement_pause);
        big.setBoolean(R.id.movement_pause, "setEnabled", state.canPause);
        big.setViewVisibility(R.id.movement_pause_icon, state.canPause ? View.VISIBLE : View.GONE);
        big.setOnClickPendingIntent(R.id.movement_pause, pause);
        big.setOnClickPendingIntent(R.id.movement_stop, stop);
        Bundle extras = new Bundle();
        extras.putCharSequence(Notification.EXTRA_BIG_TEXT, state.summary);
        // The "movement" channel must already exist on Android 8 and later, or the notification is
        // not shown.
        Notification.Builder builder = new Notification.Builder(context, "movement")
                .setSmallIcon(R.drawable.ic_status)
                .setColor(0xFF329EFF)
                .setContentTitle(state.title)
                .setContentText(state.summary)
                .addExtras(extras)
                .setStyle(new Notification.DecoratedCustomViewStyle())
                .setCustomContentView(compact)
                .setCustomBigContentView(big)
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setWhen(whenMillis)
                .setCategory(Notification.CATEGORY_SERVICE);
        // On Android 12 and later this shows the foreground-service notification at once, rather
        // than allowing the system's short display delay.
        if (Build.VERSION.SDK_INT >= 31) builder.setForegroundServiceBehavior(
                Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return builder.build();
    }
}
