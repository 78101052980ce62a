/*
 * Drives MainActivity under Robolectric and prints its screen as text, one line per leaf view in
 * layout order. When a search name is given, it finds the place-name label by its text, types into
 * the next leaf, clicks the leaf after that and polls until the following leaf shows text or a
 * toast appears. The search step relies on the field, button and result being the three leaves
 * right after the label.
 */
package com.bradevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README), not a test: starts the search stand-in, opens the activity that
 * the manifest's launcher intent names under Robolectric, and prints what its screen shows. With
 * -Dsearch=NAME the place is searched on the screen first.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStart {
    @Test public void start() throws Exception {
        // Started before the activity is built.
        SearchServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("launcher intent opens " + launch.getComponent().getClassName());
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        List<View> views = new ArrayList<>();
        flatten(screen.getWindow().getDecorView(), views);
        String search = System.getProperty("search", "");
        if (!search.isEmpty()) {
            for (int i = 0; i < views.size(); i++) {
                // contentEquals compares the CharSequence from getText without converting it
                // first.
                if (views.get(i) instanceof TextView && "장소 이름".contentEquals(((TextView) views.get(i)).getText())) {
                    ((EditText) views.get(i + 1)).setText(search);
                    ((Button) views.get(i + 2)).performClick();
                    TextView place = (TextView) views.get(i + 3);
                    // At most 100 rounds of 50 ms, about five seconds; the loop ends early on a
                    // result or a toast.
                    for (int wait = 0; wait < 100 && place.length() == 0 && ShadowToast.getLatestToast() == null; wait++) {
                        Thread.sleep(50);
                        // Idling runs work posted to the main looper, so a result handed back
                        // there can reach the screen.
                        shadowOf(Looper.getMainLooper()).idle();
                    }
                }
            }
            if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (View view : views) System.out.println(describe(view));
    }

    private static void flatten(View view, List<View> views) {
        // A Spinner is kept as a leaf so its item views are not listed; describe prints the
        // selected item instead.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) flatten(((ViewGroup) view).getChildAt(i), views);
        } else {
            views.add(view);
        }
    }

    /**
     * EditText, CheckBox and Button all extend TextView, and CheckBox extends Button, so the
     * subclasses are tested first.
     */
    private static String describe(View view) {
        if (view instanceof Spinner) return "  [" + ((Spinner) view).getSelectedItem() + " ▾]";
        if (view instanceof EditText) return "  [" + ((EditText) view).getText() + "]";
        if (view instanceof CheckBox) return (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) view).getText();
        if (view instanceof Button) return "(" + ((Button) view).getText() + ")";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        return "<" + view.getClass().getSimpleName() + ">";
    }
}
