/*
 * Forwards the broadcast's "token" extra to MotionService.onStopAlarm, but only when a service
 * instance exists and reports itself active; otherwise the broadcast is ignored.
 */
package com.bradevan.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class StopAlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        MotionService service = MotionService.instance;
        if (service != null && service.isActive()) service.onStopAlarm(intent.getStringExtra("token"));
    }
}
