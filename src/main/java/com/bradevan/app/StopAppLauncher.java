/*
 * Turns a preference value ("bloom", "pikmin", or anything else) into a launch intent or an icon.
 * open starts the intent's activity, bringing it to the front in a new task, and shows a short
 * toast when nothing can be launched. icon draws the target app's launcher icon into a PNG data
 * URI string.
 */
package com.bradevan.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

final class StopAppLauncher {
    static Intent intent(Context context, String preference) {
        // "bloom" targets this app itself through StopNotice.appIntent; for "pikmin", the package
        // manager returns null when that package has no launch intent.
        if ("bloom".equals(preference)) return StopNotice.appIntent(context);
        if ("pikmin".equals(preference)) return context.getPackageManager().getLaunchIntentForPackage("com.nianticlabs.pikmin");
        return null;
    }

    static boolean open(Context context, String preference) {
        Intent intent = intent(context, preference);
        // A missing intent shows a toast unless the preference is "none", so an explicit no-app
        // choice fails silently.
        if (intent == null) { if (!"none".equals(preference)) Toast.makeText(context, "\uC2E4\uD589\uD560 \uC571\uC774 \uC124\uCE58\uB418\uC5B4 \uC788\uC9C0 \uC54A\uC2B5\uB2C8\uB2E4.", Toast.LENGTH_SHORT).show(); return false; }
        // FLAG_ACTIVITY_NEW_TASK allows the start from a context that is not an activity.
        try { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)); return true; }
        catch (ActivityNotFoundException | SecurityException e) { Toast.makeText(context, "\uC571\uC744 \uC5F4 \uC218 \uC5C6\uC2B5\uB2C8\uB2E4.", Toast.LENGTH_SHORT).show(); return false; }
    }

    /** Returns a small PNG data URI from the installed app's launcher icon; empty when unavailable. */
    static String icon(Context context, String preference) {
        try {
            // Any other preference gives an empty package name and therefore an empty result.
            String packageName = "bloom".equals(preference) ? context.getPackageName()
                : "pikmin".equals(preference) ? "com.nianticlabs.pikmin" : "";
            if (packageName.isEmpty()) return "";
            Drawable drawable;
            try { drawable = context.getPackageManager().getApplicationIcon(packageName); }
            catch (PackageManager.NameNotFoundException missing) {
                // Only Pikmin has a bundled fallback icon when the app is not installed.
                if (!"pikmin".equals(preference)) return "";
                drawable = context.getDrawable(R.drawable.pikmin_icon_original);
            }
            // The drawable is scaled into a fixed 96×96 bitmap, and the bitmap is recycled after
            // compression because only the PNG bytes are kept.
            Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, 96, 96);
            drawable.draw(canvas);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            bitmap.recycle();
            // NO_WRAP keeps the Base64 text on one line, so the URI contains no line breaks; any
            // exception on the way returns an empty string, just like a missing icon.
            return "data:image/png;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
        } catch (Exception ignored) { return ""; }
    }
}
