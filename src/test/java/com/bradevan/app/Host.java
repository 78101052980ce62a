package com.bradevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * Plays the part of Android that Robolectric leaves out: the services the app starts (from the
 * screen, a notification button or a pending intent) are created, handed their intents and, once
 * they stop themselves, destroyed.
 */
final class Host {
    private static ServiceController<MotionService> service;
    private static int startId;

    private Host() {}

    static void run() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService()) != null) {
            if (service == null || MotionService.instance == null) {
                service = Robolectric.buildService(MotionService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper, starting what the app asked for on the way. */
    static void wait(int seconds) {
        run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        run();
    }
}
