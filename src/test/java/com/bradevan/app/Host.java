package com.bradevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android that Robolectric leaves out: the services the app starts (from the
 * screen, a notification button or a pending intent) are created, handed their intents and, once
 * they stop themselves, destroyed. Also finds the screen's views by what they show.
 */
final class Host {
    private static ServiceController<MotionService> service;
    private static int startId;

    private Host() {}

    static void run() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null || MotionService.instance == null) {
                service = Robolectric.buildService(MotionService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            stopped();
        }
        shadowOf(Looper.getMainLooper()).idle();
        stopped();
    }

    private static void stopped() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /** Lets time pass on the main looper, starting what the app asked for on the way. */
    static void pass(double seconds) {
        run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
        run();
    }

    /** Waits for work on other threads, running the main looper meanwhile. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        run();
    }

    static List<View> views(Activity activity) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        return views;
    }

    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
        }
    }

    static Button button(Activity activity, String text) {
        for (View view : views(activity)) {
            if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        }
        throw new AssertionError("no button " + text);
    }

    /** The view that follows the label that shows text. */
    @SuppressWarnings("unchecked")
    static <T extends View> T after(Activity activity, String label) {
        List<View> views = views(activity);
        for (int i = 0; i < views.size() - 1; i++) {
            View view = views.get(i);
            if (view instanceof TextView && !(view instanceof EditText) && label.contentEquals(((TextView) view).getText())) {
                return (T) views.get(i + 1);
            }
        }
        throw new AssertionError("no label " + label);
    }

    static void type(Activity activity, String label, String text) {
        Host.<EditText>after(activity, label).setText(text);
    }

    static void click(Activity activity, String text) {
        button(activity, text).performClick();
        run();
    }
}
