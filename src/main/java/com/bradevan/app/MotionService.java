/*
 * Runs one movement session at a time as a foreground location service. onStartCommand turns a
 * launch URL obtained through ServiceCommandHandoff into an engine start. A main-looper tick then
 * advances MotionEngine by the real elapsed time, publishes the engine position as a GPS
 * test-provider location and lets RefreshPolicy decide whether to repost the notification. A
 * non-null sessionId marks an active session: start adds the test provider only when no session
 * was running, and end removes it, cancels the tick, the stop alarm and the notification, and
 * stops the service. A session stops through the STOP or PAUSE actions, through stop() with the id
 * the screen saw, or through onStopAlarm with the current alarm token.
 */
package com.bradevan.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Runs one movement session in the foreground: advances the engine every second, publishes its
 * position as the GPS test provider's mock location and keeps the movement notification current.
 */
public final class MotionService extends Service {
    /** Settings the screen saves and a scheduled stop reads. */
    static final String PREFS = "settings";
    /**
     * Keys read from PREFS in onStopAlarm; a missing value means sound and vibration on, each with
     * style 0.
     */
    static final String STOP_SOUND = "stopSound";
    static final String STOP_SOUND_STYLE = "stopSoundStyle";
    static final String STOP_VIBRATION = "stopVibration";
    static final String STOP_VIBRATION_STYLE = "stopVibrationStyle";
    static final String STOP_APP = "stopApp";
    /**
     * Channel created in onCreate at low importance; every post here uses the single
     * NOTIFICATION_ID, so each one replaces the last.
     */
    private static final String CHANNEL = "movement";
    private static final int NOTIFICATION_ID = 1;
    /**
     * The test provider is registered under the GPS provider's name, so the mock positions are
     * served as that provider's fixes.
     */
    private static final String GPS = LocationManager.GPS_PROVIDER;

    /** Set while the service exists. */
    static MotionService instance;

    /**
     * Holds position, mode, speed, pause and elapsed time; in this class only start, the tick and
     * command change it.
     */
    final MotionEngine engine = new MotionEngine();
    /** The notification snapshot last built, which the screen also shows. */
    MovementNotificationState state;
    /**
     * Bound to the main looper, so the tick runs on the same thread as onStartCommand and never
     * interleaves with a start or stop.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MovementNotificationState.RefreshPolicy policy =
            new MovementNotificationState.RefreshPolicy();
    private final StopFeedback feedback = new StopFeedback();
    /**
     * Null whenever no session runs; isActive, end and refresh all test this.
     */
    private String sessionId;
    private String routeName = "";
    private String alarmToken;
    /**
     * elapsedRealtime in milliseconds at the previous tick or start.
     */
    private long lastTick;
    /**
     * Wall-clock start time, passed to the notification builder.
     */
    private long startedAt;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            long now = SystemClock.elapsedRealtime();
            // Advances by the measured gap rather than a fixed second, so a late tick still covers
            // the right distance: a tick 1 250 ms after the last advances the engine by 1.25 s.
            engine.advance((now - lastTick) / 1000.0);
            lastTick = now;
            publish();
            refresh(false);
            // The chain reposts itself until end, onDestroy or a new start removes it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        // Creating a channel that already exists does not add a second one, so this is harmless on
        // every onCreate.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "이동 알림", NotificationManager.IMPORTANCE_LOW));
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through to the start branch, where start refuses the missing launch
        // URL.
        String action = intent == null ? null : intent.getAction();
        if ("STOP".equals(action)) {
            end();
        } else if ("PAUSE".equals(action)) {
            // With no session, PAUSE ends the service instead of toggling an idle engine.
            if (isActive()) command(this::togglePause); else end();
        } else {
            // A start through startForegroundService must reach the foreground even when refused.
            foreground();
            try {
                // The extra is exchanged through ServiceCommandHandoff.take for the launch URL
                // that start parses; a null result makes start throw.
                start(ServiceCommandHandoff.take(
                        intent == null ? null : intent.getStringExtra(ServiceCommandHandoff.EXTRA)));
            } catch (IllegalArgumentException | IllegalStateException refused) {
                Toast.makeText(this, refused.getMessage(), Toast.LENGTH_LONG).show();
                // A refused request keeps a running session going; only a service with no session
                // is torn down again.
                if (!isActive()) end();
            }
        }
        // If the process is killed the service is not recreated, so a session never resumes
        // without a new start.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        handler.removeCallbacks(tick);
        if (instance == this) instance = null;
        super.onDestroy();
    }

    boolean isActive() { return sessionId != null; }

    String sessionId() { return sessionId; }

    /**
     * Starts the request that a launch URL carries. Every value is read and checked by the engine
     * before it changes, so a refused request leaves the running motion as it was.
     */
    private void start(String launchUrl) {
        if (launchUrl == null) throw new IllegalArgumentException("시작 요청을 찾지 못했어요.");
        Uri request = Uri.parse(launchUrl);
        String mode = request.getQueryParameter("mode");
        // Missing query values fall back to the engine's current values: with no speed parameter
        // the running speed is kept, so a request may change only the mode.
        double speed = number(request.getQueryParameter("speed"), engine.speedKmh);
        // Checked before any engine call, because setSpeed runs only after the mode has already
        // been applied.
        MotionEngine.validateSpeed(speed);
        Geo.Point at = new Geo.Point(number(request.getQueryParameter("lat"), engine.position.lat),
                number(request.getQueryParameter("lon"), engine.position.lon));
        // Both lists are parsed before the mode branch, so a malformed pair throws while the
        // engine is still untouched.
        List<Geo.Point> points = points(request.getQueryParameter("points"));
        boolean[] instant = flags(request.getQueryParameter("instant"));
        if ("hold".equals(mode)) {
            engine.teleport(at);
        } else if ("spiral".equals(mode)) {
            engine.startSpiral(at, number(request.getQueryParameter("radius"), 0));
        } else if ("shape".equals(mode)) {
            engine.startShape(new ShapePath(at, points, instant,
                    ShapePath.End.parse(request.getQueryParameter("end"))));
        } else if ("route".equals(mode)) {
            String returnSpeed = request.getQueryParameter("returnSpeed");
            String back = request.getQueryParameter("return");
            // A fractional laps value is truncated, so "2.7" gives 2 laps; an unknown return name
            // makes valueOf throw IllegalArgumentException, which onStartCommand reports.
            engine.startRoute(points, (int) number(request.getQueryParameter("laps"), 1),
                    back == null ? null : MotionEngine.ReturnMode.valueOf(back.toUpperCase(Locale.ROOT)),
                    numbers(request.getQueryParameter("speeds")),
                    numbers(request.getQueryParameter("waits")),
                    returnSpeed == null || returnSpeed.isEmpty() ? null : number(returnSpeed, 0),
                    instant);
        } else {
            throw new IllegalArgumentException("지원하지 않는 이동 방식입니다.");
        }
        engine.setSpeed(speed);
        String name = request.getQueryParameter("name");
        routeName = name == null ? "" : name;
        // Checked before the id is replaced, so a start that replaces a running session keeps the
        // provider that is already added.
        boolean fresh = sessionId == null;
        // Every start gets a new id, even one that replaces a session, so the id the screen kept
        // from the earlier start is outdated.
        sessionId = UUID.randomUUID().toString();
        startedAt = System.currentTimeMillis();
        // Reset so the first tick advances about one second, not the time since an earlier
        // session's last tick.
        lastTick = SystemClock.elapsedRealtime();
        if (fresh) addProvider();
        // Minutes are truncated, so "1.5" schedules a 1-minute stop; blank or 0 only cancels the
        // previous alarm.
        schedule((long) number(request.getQueryParameter("stopMinutes"), 0));
        publish();
        // A new session starts with a fresh refresh policy, and its first notification is posted
        // at once.
        policy.reset();
        refresh(true);
        // Removing first keeps a restart from running two tick chains side by side.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
    }

    /** Runs a live change on the engine and shows its result at once. */
    void command(Runnable change) {
        change.run();
        publish();
        refresh(true);
    }

    void togglePause() {
        // A completed motion stays unpaused.
        if (engine.mode != MotionEngine.Mode.COMPLETE) engine.paused = !engine.paused;
    }

    /** A stop from the screen, which names the session it saw. */
    void stop(String expectedSessionId) {
        MotionSessionGuard.requireStop(sessionId, expectedSessionId);
        end();
    }

    /** A scheduled stop: only the alarm of the running session counts. */
    void onStopAlarm(String token) {
        // A stale alarm, or one arriving after end cleared the token, is ignored.
        if (token == null || !token.equals(alarmToken)) return;
        SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
        feedback.play(this, settings.getBoolean(STOP_SOUND, true), settings.getInt(STOP_SOUND_STYLE, 0),
                settings.getBoolean(STOP_VIBRATION, true), settings.getInt(STOP_VIBRATION_STYLE, 0));
        StopAppLauncher.open(this, settings.getString(STOP_APP, "bloom"));
        end();
    }

    /** Ends the session: mock location, alarm, notification and the service itself go away. */
    private void end() {
        handler.removeCallbacks(tick);
        // The provider exists only during a session; without one, removal is skipped.
        if (sessionId != null) {
            try {
                getSystemService(LocationManager.class).removeTestProvider(GPS);
            } catch (RuntimeException ignored) {
                // The provider was never added or is already gone.
            }
        }
        // Cleared before the alarm and notification go away, so a refresh running later posts
        // nothing.
        sessionId = null;
        schedule(0);
        stopForeground(STOP_FOREGROUND_REMOVE);
        getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
        stopSelf();
    }

    private void addProvider() {
        LocationManager locations = getSystemService(LocationManager.class);
        try {
            // The flags declare no network, satellite, cell or cost requirement, and support for
            // altitude, speed and bearing, which publish sets.
            locations.addTestProvider(GPS, false, false, false, false, true, true, true,
                    Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
            locations.setTestProviderEnabled(GPS, true);
        } catch (SecurityException | IllegalArgumentException e) {
            Toast.makeText(this, "개발자 옵션에서 이 앱을 모의 위치 앱으로 선택해 주세요.",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void publish() {
        Location location = new Location(GPS);
        location.setLatitude(engine.position.lat);
        location.setLongitude(engine.position.lon);
        location.setBearing((float) engine.bearing);
        location.setSpeed((float) engine.actualSpeedMps());
        // A location without accuracy, time or elapsed-realtime time is incomplete and
        // setTestProviderLocation rejects it, so all three are set.
        location.setAccuracy(3f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        try {
            getSystemService(LocationManager.class).setTestProviderLocation(GPS, location);
        } catch (SecurityException | IllegalArgumentException notMockApp) {
            // addProvider has told the user; the movement itself goes on.
        }
    }

    /** A fresh alarm token per schedule, so an older session's alarm can never stop this one. */
    private void schedule(long minutes) {
        AlarmManager alarms = getSystemService(AlarmManager.class);
        // PendingIntent matching ignores extras, so the cancel hits any alarm this service set,
        // whatever token it carried.
        if (alarmToken != null) alarms.cancel(alarm(alarmToken));
        alarmToken = null;
        if (minutes <= 0) return;
        alarmToken = UUID.randomUUID().toString();
        // Measured on elapsed realtime, so wall-clock changes do not move it: 30 minutes fires 1
        // 800 000 ms from now, waking the device and allowed in idle mode.
        alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + minutes * 60_000L, alarm(alarmToken));
    }

    private PendingIntent alarm(String token) {
        // FLAG_UPDATE_CURRENT replaces the token extra on the one shared PendingIntent.
        return PendingIntent.getBroadcast(this, 0,
                new Intent(this, StopAlarmReceiver.class).putExtra("token", token),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Builds the notification from the state last taken. */
    private Notification notification() {
        // Only modes that count elapsed time keep the clock running.
        boolean running = !engine.paused && engine.mode != MotionEngine.Mode.COMPLETE
                && engine.mode != MotionEngine.Mode.HOLD;
        // With 90.5 s elapsed the base is now − 90 500 ms, which puts the clock's start back in
        // elapsed-realtime terms; a paused, held or complete motion passes 0.
        long base = running
                ? SystemClock.elapsedRealtime() - (long) (engine.elapsedSeconds * 1000) : 0;
        return MovementNotification.build(this, state, base, startedAt);
    }

    private void snapshot() {
        // Elapsed time is truncated to whole seconds, so 90.9 s is stored as 90.
        state = new MovementNotificationState(engine, routeName, (long) engine.elapsedSeconds);
    }

    private void foreground() {
        snapshot();
        Notification shown = notification();
        // On API 29 and later, a foreground service must declare the location type in order to
        // deliver locations.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, shown, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, shown);
        }
    }

    private void refresh(boolean changed) {
        // No session means nothing to show, so a late refresh cannot bring back a cancelled
        // notification.
        if (sessionId == null) return;
        snapshot();
        // The notification is built only when the policy posts it.
        if (policy.shouldPost(state, SystemClock.elapsedRealtime(), changed)) {
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification());
        }
    }

    /** A number from the request or the screen; blank gives the fallback. */
    static double number(String text, double fallback) {
        // Blank gives the fallback and "abc" throws IllegalArgumentException, which onStartCommand
        // turns into a toast.
        if (text == null || text.trim().isEmpty()) return fallback;
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("숫자를 확인해 주세요: " + text.trim());
        }
    }

    private static double[] numbers(String list) {
        if (list == null || list.isEmpty()) return null;
        // The -1 limit keeps empty items, so "5,,7" gives [5, 0, 7] and "5," gives [5, 0].
        String[] parts = list.split(",", -1);
        double[] values = new double[parts.length];
        for (int i = 0; i < parts.length; i++) values[i] = number(parts[i], 0);
        return values;
    }

    private static boolean[] flags(String list) {
        double[] values = numbers(list);
        if (values == null) return null;
        boolean[] flags = new boolean[values.length];
        // Any non-zero number counts as set: "1,0,2" gives true, false, true.
        for (int i = 0; i < values.length; i++) flags[i] = values[i] != 0;
        return flags;
    }

    /** "lat, lon" as typed on the screen or sent in a request. */
    static Geo.Point point(String text) {
        String[] parts = text == null ? new String[0] : text.split(",", -1);
        // "37.5," splits into two parts but the empty second one is refused, as is a three-part
        // "1,2,3".
        if (parts.length != 2 || parts[0].trim().isEmpty() || parts[1].trim().isEmpty()) {
            throw new IllegalArgumentException("좌표를 '위도, 경도'로 입력해 주세요.");
        }
        return new Geo.Point(number(parts[0], 0), number(parts[1], 0));
    }

    /** "lat,lon;lat,lon;…" */
    private static List<Geo.Point> points(String list) {
        List<Geo.Point> points = new ArrayList<>();
        if (list == null || list.isEmpty()) return points;
        // A trailing ";" leaves an empty pair, which point refuses, so the whole request is
        // rejected.
        for (String pair : list.split(";", -1)) points.add(point(pair));
        return points;
    }
}
