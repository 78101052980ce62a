package com.bradevan.app;

import android.content.Context;
import android.content.Intent;

/** What a stop hands the user back to when the stop setting names this app. */
final class StopNotice {
    private StopNotice() {}

    static Intent appIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }
}
