/*
 * Launches MainActivity through the launcher intent, fills its labelled fields and clicks its
 * buttons through Host, and lets simulated time pass on the main looper. It then checks what
 * MotionService produces: the fix read back from the GPS provider, the engine's mode, position and
 * counters, the notification and its buttons, toasts, sounds and vibration. Every test reaches the
 * running service through the static MotionService.instance, which is null once the service has
 * stopped itself and Host has destroyed it. Worked distances use 20 km/h, the speed the screen
 * starts with, which is 20 / 3.6 ≈ 5.56 m each second.
 */
package com.bradevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The screen, launched as the launcher does, drives MotionService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProviderShadow.class)
public class MovementTest {
    /**
     * These are the label texts as the screen shows them. Host.after returns the view placed right
     * after the matching label, so a changed label breaks every lookup that uses these.
     */
    static final String COORDINATE = "좌표 (위도, 경도)";
    static final String POINTS = "지점: 한 줄에 하나, 위도,경도[,대기 초[,다음 구간 km/h[,다음 구간 즉시 이동 0/1]]]";
    /**
     * Start and reference point of most routes; north() and the bearings in the shape test are
     * measured from it.
     */
    static final Geo.Point ORIGIN = new Geo.Point(37.5, 127.0);

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = app.getSystemService(LocationManager.class);
    private ActivityController<MainActivity> controller;
    private MainActivity screen;

    /**
     * setup() takes the activity through creation to a resumed, visible state, so its views exist
     * before each test types into them.
     */
    @Before public void launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        screen = controller.get();
    }

    /**
     * Sends STOP only to a session that is still running, and Host.run then delivers it and
     * destroys the service once it stops itself, as the notification-button test shows, so the
     * next test starts without an instance.
     */
    @After public void end() {
        if (MotionService.instance != null && MotionService.instance.isActive()) {
            app.startService(new Intent(app, MotionService.class).setAction("STOP"));
        }
        Host.run();
    }

    /**
     * Builds one row of the points field: "lat,lon" followed by rest, which begins with its own
     * comma. For example, line(ORIGIN, ",5,36") gives 37.5,127.0,5,36: a 5 s wait, then 36 km/h
     * for the next segment.
     */
    private static String line(Geo.Point point, String rest) {
        return point.lat + "," + point.lon + rest;
    }

    /**
     * A point the given number of metres due north of ORIGIN (bearing 0).
     */
    private static Geo.Point north(double metres) {
        return Geo.move(ORIGIN, 0, metres);
    }

    private Location published() {
        return locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * The app's notification has id 1; this is null when it was never posted or has been
     * cancelled.
     */
    private Notification shown() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private String shownText() {
        Notification notification = shown();
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Turns the notification volume up and records every sound the app plays. */
    private List<Object> soundsPlayed() {
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        List<Object> sounds = new ArrayList<>();
        // Each data source the app hands to a MediaPlayer passes through this provider, so the
        // list grows by one per sound. MediaInfo(300, 0) makes each sound 300 ms long with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        return sounds;
    }

    /**
     * Reads the running service's engine; this throws NullPointerException when no service exists.
     */
    private MotionEngine engine() {
        return MotionService.instance.engine;
    }

    /**
     * Puts ORIGIN in the coordinate field and the given rows, one per line, in the points field;
     * with no rows the points field is left empty.
     */
    private void route(String... lines) {
        Host.type(screen, COORDINATE, line(ORIGIN, ""));
        Host.type(screen, POINTS, String.join("\n", lines));
    }

    /**
     * Before any session, every listed control is enabled, and the coordinate field shows its
     * starting point with six decimals.
     */
    @Test public void launcherIntentOpensTheScreenWithEveryControl() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        for (String control : new String[] {"위치 유지", "나선 산책", "도형 따라 이동", "경로 이동", "속도 변경",
                "일시정지", "좌표로 이동", "이번 회차 후 정지", "정지", "알림음 미리듣기", "진동 미리보기",
                "파일 가져오기", "GPX 내보내기", "농사경로 내보내기", "백업 내보내기", "장소 검색"}) {
            assertTrue(Host.button(screen, control).isEnabled());
        }
        assertEquals("37.544500, 127.037400", Host.<TextView>after(screen, COORDINATE).getText().toString());
    }

    @Test public void holdPublishesTheTypedCoordinateFromTheForeground() {
        Host.type(screen, COORDINATE, "35.1587, 129.1604");
        Host.click(screen, "위치 유지");
        // After three simulated seconds, the published fix equals the typed coordinate, and the
        // status line names both that coordinate and the session id.
        Host.pass(3);

        assertEquals(35.1587, published().getLatitude(), 1e-9);
        assertEquals(129.1604, published().getLongitude(), 1e-9);
        assertNotNull(shadowOf(MotionService.instance).getLastForegroundNotification());
        assertTrue(shownText().startsWith("위치 유지 중"));
        assertTrue(Host.<TextView>after(screen, "진행 중인 이동").getText().toString()
                .contains("35.158700, 129.160400 · 세션 " + MotionService.instance.sessionId()));
    }

    @Test public void notificationLayoutsInflateAndBindThroughTheResourceIds() {
        // The route is 1,000 m at 36 km/h (10 m/s). At the 10 s repost the walker is 100 m in, so
        // progress reads 10 % and the compact line reads "36 km/h · 100 m".
        route(line(ORIGIN, ",0,36"), line(north(1000), ""));
        Host.type(screen, "경로 이름", "산책길");
        Host.click(screen, "경로 이동");
        // Progress alone reposts at most every 10 s (RefreshPolicy).
        Host.pass(12);

        Notification notification = shown();
        // RemoteViews.apply inflates the layout and runs its bound setters, so these lookups check
        // the layout ids and the values bound to them together.
        View big = notification.bigContentView.apply(app, new FrameLayout(app));
        assertEquals("산책길", ((TextView) big.findViewById(R.id.movement_title)).getText().toString());
        assertEquals("경로 이동 중", ((TextView) big.findViewById(R.id.movement_status)).getText().toString());
        assertEquals("36 km/h", ((TextView) big.findViewById(R.id.movement_speed)).getText().toString());
        assertEquals(10, ((ProgressBar) big.findViewById(R.id.movement_progress)).getProgress());
        assertEquals(View.VISIBLE, big.findViewById(R.id.movement_progress).getVisibility());
        assertEquals("일시정지", ((TextView) big.findViewById(R.id.movement_pause_text)).getText().toString());
        assertNotNull(((ImageView) big.findViewById(R.id.movement_pause_icon)).getDrawable());
        View compact = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("36 km/h · 100 m",
                ((TextView) compact.findViewById(R.id.movement_compact_stats)).getText().toString());
        assertEquals("정지", ((TextView) compact.findViewById(R.id.movement_compact_stop)).getText().toString());
    }

    @Test public void padSteersAndLiftingItHolds() {
        Host.type(screen, COORDINATE, line(ORIGIN, ""));
        Host.click(screen, "위치 유지");
        View pad = Host.after(screen, "조이스틱");
        float middle = pad.getWidth() / 2f;
        // The top edge of the pad: north at full strength.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, middle, 0, 0));
        // Three seconds north at 20 km/h is 3 × 20 / 3.6 ≈ 16.67 m, with the bearing exactly 0.
        Host.pass(3);
        assertEquals(MotionEngine.Mode.JOYSTICK, engine().mode);
        assertEquals(0, engine().bearing, 1e-6);
        assertEquals(3 * 20 / 3.6, Geo.distance(ORIGIN, engine().position), 0.01);
        assertTrue(published().getLatitude() > ORIGIN.lat);

        // Lifting the finger switches the engine to HOLD where it stood, and the published
        // latitude stays on that point while time passes.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, middle, 0, 0));
        Geo.Point released = engine().position;
        Host.pass(3);
        assertEquals(MotionEngine.Mode.HOLD, engine().mode);
        assertEquals(released.lat, published().getLatitude(), 1e-12);
    }

    @Test public void spiralWalksAroundTheCentreWithinItsRadius() {
        Host.type(screen, COORDINATE, line(ORIGIN, ""));
        // After 20 s at 20 km/h the walker has covered 20 × 20 / 3.6 ≈ 111.1 m of path. Even so,
        // it stays more than 10 m and no more than 100 m from the centre.
        Host.type(screen, "나선 최대 반경 (m)", "100");
        Host.click(screen, "나선 산책");
        Host.pass(20);

        double out = Geo.distance(ORIGIN, new Geo.Point(published().getLatitude(), published().getLongitude()));
        assertTrue(out > 10 && out <= 100);
        assertEquals(20 * 20 / 3.6, engine().distanceMeters, 0.01);
        assertTrue(shownText().startsWith("나선 산책 중"));
    }

    @Test public void shapeFollowsItsOutlineAndMovingThePositionRecentresIt() {
        // The three corners lie 50 m from ORIGIN at 315°, 45° and 135°. Starting publishes the
        // first corner before any time passes, and 4 s at 20 km/h (≈ 22.2 m) carry the walker more
        // than 20 m from it.
        Geo.Point corner = Geo.move(ORIGIN, 315, 50);
        route(line(corner, ""), line(Geo.move(ORIGIN, 45, 50), ""), line(Geo.move(ORIGIN, 135, 50), ""));
        Host.<Spinner>after(screen, "도형 끝에서").setSelection(2);
        Host.click(screen, "도형 따라 이동");
        assertEquals(corner.lat, published().getLatitude(), 1e-9);
        Host.pass(4);
        assertTrue(Geo.distance(corner, engine().position) > 20);

        Geo.Point elsewhere = new Geo.Point(37.6, 127.1);
        Host.type(screen, COORDINATE, line(elsewhere, ""));
        // Moving the position makes the typed point the new centre and puts the walker back on the
        // first corner's offset, 50 m at 315°, instead of where it had walked to. The published
        // fix follows at once, with no time passing.
        Host.click(screen, "좌표로 이동");
        assertEquals(elsewhere.lat, engine().shapeCenter().lat, 1e-12);
        assertEquals(50, Geo.distance(elsewhere, engine().position), 0.01);
        assertEquals(315, Geo.bearing(elsewhere, engine().position), 0.01);
        assertEquals(engine().position.lat, published().getLatitude(), 1e-12);
    }

    @Test public void routeWaitsThenFollowsSegmentSpeedsAndInstantSegments() {
        // Wait 5 s at the start, 36 km/h (10 m/s) for 100 m, then an instant jump 100 m on.
        route(line(ORIGIN, ",5,36"), line(north(100), ",0,,1"), line(north(200), ""));
        Host.click(screen, "경로 이동");
        // At 3 s the 5 s wait is still running, so the fix is still ORIGIN.
        Host.pass(3);
        assertEquals(ORIGIN.lat, published().getLatitude(), 1e-9);
        assertTrue(shownText().startsWith("지점 대기"));

        // At 8 s the walker has moved for 3 s at 10 m/s, which is 30 m, and the fix reports that
        // speed in m/s.
        Host.pass(5);
        assertEquals(30, Geo.distance(ORIGIN, engine().position), 0.01);
        assertEquals(10, published().getSpeed(), 1e-3);

        // The 100 m segment ends at 5 + 10 = 15 s. The instant segment then jumps to the last
        // point, and distanceMeters counts only the 100 m walked.
        Host.pass(8);
        assertEquals(MotionEngine.Mode.COMPLETE, engine().mode);
        assertEquals(north(200).lat, published().getLatitude(), 1e-9);
        assertEquals(100, engine().distanceMeters, 1e-6);
        assertTrue(shownText().startsWith("이동 완료 · 위치 유지"));
    }

    @Test public void liveControlsChangeTheRunningRoute() {
        route(line(ORIGIN, ""), line(north(200), ""));
        // Sets 36 km/h with unlimited repeats and the second return mode, whose straight return
        // leg makes each lap 400 m.
        Host.type(screen, "속도 (km/h)", "36");
        Host.type(screen, "반복 횟수 (0 = 무제한)", "0");
        Host.<Spinner>after(screen, "복귀 방식").setSelection(1);
        Host.click(screen, "경로 이동");
        Host.pass(2);

        // After 2 s at 10 m/s the walker is 20 m out. Once the speed changes to 72 km/h (20 m/s),
        // one more second adds 20 m, giving 40 m.
        Host.type(screen, "속도 (km/h)", "72");
        Host.click(screen, "속도 변경");
        Host.pass(1);
        assertEquals(40, Geo.distance(ORIGIN, engine().position), 0.01);

        Host.click(screen, "일시정지");
        // Paused time adds neither distance nor elapsed time, so elapsedSeconds stays 2 + 1 = 3.
        // The button then reads 계속, and one second at 20 m/s reaches 60 m.
        Host.pass(5);
        assertEquals(40, Geo.distance(ORIGIN, engine().position), 0.01);
        assertEquals(3, engine().elapsedSeconds, 1e-6);
        Host.click(screen, "계속");
        Host.pass(1);
        assertEquals(60, Geo.distance(ORIGIN, engine().position), 0.01);

        // The bar spans the 200 m route and the 200 m straight return leg.
        SeekBar bar = Host.after(screen, "경로 위치 이동");
        SeekBar.OnSeekBarChangeListener seeker = shadowOf(bar).getOnSeekBarChangeListener();
        // Bar values scale so that 250, 500 and 750 land at 100, 200 and 300 m of the 400 m lap.
        // 300 m lies on the return leg, 100 m back from the far end, and completedLaps reads 1
        // after that seek.
        bar.setProgress(250);
        seeker.onStopTrackingTouch(bar);
        assertEquals(100, Geo.distance(ORIGIN, engine().position), 0.01);
        assertFalse(engine().returning);
        bar.setProgress(750);
        seeker.onStopTrackingTouch(bar);
        assertTrue(engine().returning);
        assertEquals(100, Geo.distance(ORIGIN, engine().position), 0.01);
        assertEquals(1, engine().completedLaps);
        bar.setProgress(500);
        seeker.onStopTrackingTouch(bar);
        assertEquals(north(200).lat, engine().position.lat, 1e-9);
        // preview(60) returns the expected samples over the next 60 s. Its last point must match
        // the text in the view right after the 정지 button, with six decimals in US format.
        List<MotionEngine.MotionSample> ahead = engine().preview(60);
        Geo.Point expected = ahead.get(ahead.size() - 1).point;
        assertEquals(String.format(java.util.Locale.US, "60초 뒤 예상 위치: %.6f, %.6f", expected.lat, expected.lon),
                Host.<TextView>after(screen, "정지").getText().toString());

        bar.setProgress(0);
        seeker.onStopTrackingTouch(bar);
        // Starting again from 0 and asking to stop after the current lap ends the run in COMPLETE
        // within 15 s, with two laps counted.
        Host.click(screen, "이번 회차 후 정지");
        Host.pass(15);
        assertEquals(MotionEngine.Mode.COMPLETE, engine().mode);
        assertEquals(2, engine().completedLaps);
    }

    @Test public void refusedStartsShowTheEngineMessageAndChangeNothing() {
        // With no points the start is refused with the engine's message; no service is created and
        // nothing is posted.
        route();
        Host.click(screen, "경로 이동");
        assertEquals("지점을 2~10,000개 선택해 주세요.", ShadowToast.getTextOfLatestToast());
        assertNull(MotionService.instance);
        assertNull(shown());

        Host.type(screen, COORDINATE, "36.0, 128.0");
        Host.click(screen, "위치 유지");
        String session = MotionService.instance.sessionId();
        // 121 km/h is outside 0–120, so the second start is refused. The running session keeps its
        // id, its published point and its 20 km/h.
        Host.type(screen, "속도 (km/h)", "121");
        Host.type(screen, COORDINATE, "36.5, 128.5");
        Host.click(screen, "위치 유지");
        assertEquals("속도는 0~120 km/h의 정수로 설정해 주세요.", ShadowToast.getTextOfLatestToast());
        assertEquals(session, MotionService.instance.sessionId());
        assertEquals(36.0, published().getLatitude(), 1e-9);
        assertEquals(20, engine().speedKmh, 0);
    }

    @Test public void stopsFromTheScreenOnlyForTheSessionItShowed() {
        Host.click(screen, "위치 유지");
        Host.pass(1);
        // A second start replaces the session before the screen shows it.
        Host.click(screen, "위치 유지");
        // The stop names the session the screen last showed, which the second start has replaced,
        // so it is refused and the service keeps running.
        Host.click(screen, "정지");
        assertEquals("모의 위치가 변경되었어요. 상태를 확인한 뒤 다시 시도해 주세요.", ShadowToast.getTextOfLatestToast());
        assertTrue(MotionService.instance.isActive());

        // After a pass the screen shows the new session. Stopping it then removes the service and
        // the notification and leaves the GPS provider disabled.
        Host.pass(1);
        Host.click(screen, "정지");
        assertNull(MotionService.instance);
        assertFalse(locations.isProviderEnabled(LocationManager.GPS_PROVIDER));
        assertNull(shown());
    }

    @Test public void notificationButtonsPauseResumeAndStop() throws Exception {
        route(line(ORIGIN, ""), line(north(1000), ""));
        Host.click(screen, "경로 이동");
        Host.pass(2);
        // With FLAG_NO_CREATE, getService returns only a PendingIntent that already exists for
        // that request code and intent, so these sends reuse the ones built for the notification:
        // 2 for pause and 1 for stop.
        PendingIntent pause = PendingIntent.getService(app, 2,
                new Intent(app, MotionService.class).setAction("PAUSE"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        pause.send();
        Host.pass(4);
        // Paused after 2 s, the text keeps 00:02 and the walker stays 2 × 20 / 3.6 ≈ 11.1 m out
        // through the next 4 s. A second PAUSE resumes, and one more second brings the elapsed
        // time to 3.
        assertTrue(shownText().startsWith("일시정지 · 경과 00:02"));
        assertEquals(2 * 20 / 3.6, Geo.distance(ORIGIN, engine().position), 0.01);
        pause.send();
        Host.pass(1);
        assertEquals(3, engine().elapsedSeconds, 1e-6);

        PendingIntent.getService(app, 1, new Intent(app, MotionService.class).setAction("STOP"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE).send();
        Host.run();
        assertNull(MotionService.instance);
        assertNull(shown());
        assertFalse(locations.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    @Test public void scheduledStopPlaysTheAlertOpensTheChosenAppAndEnds() {
        List<Object> sounds = soundsPlayed();
        // Alarms set through AlarmManager are run by the main looper when simulated time reaches
        // them, so the one-minute stop fires inside Host.pass.
        ShadowAlarmManager.setAutoSchedule(true);
        Host.<Spinner>after(screen, "진동 종류").setSelection(2);
        Host.type(screen, "N분 뒤 정지 (0 = 사용 안 함)", "1");
        Host.click(screen, "위치 유지");
        // Clears the activities started so far, so the check at the end sees only the one opened
        // when the session stops.
        shadowOf(app).clearNextStartedActivities();

        // A stop broadcast with the token "another" leaves the session running. At 59 s it is
        // still active, and no sound has played.
        app.sendBroadcast(new Intent(app, StopAlarmReceiver.class).putExtra("token", "another"));
        Host.pass(59);
        assertTrue(MotionService.instance.isActive());
        assertTrue(sounds.isEmpty());

        // By 61 s the one-minute stop has fired. It played one sound and vibrated with 400 ms as
        // the second pattern value, it opened MainActivity for the default app choice, and it left
        // no alarm scheduled.
        Host.pass(2);
        assertNull(MotionService.instance);
        assertEquals(1, sounds.size());
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertEquals(400, shadowOf(vibrator).getPattern()[1]);
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test public void stopSettingsPreviewAndStayAfterRecreation() {
        // Previewing sound type 2 plays one sound, and previewing vibration type 1 gives a pattern
        // whose fourth value is 100 ms.
        List<Object> sounds = soundsPlayed();
        Host.<Spinner>after(screen, "알림음 종류").setSelection(2);
        Host.click(screen, "알림음 미리듣기");
        assertEquals(1, sounds.size());
        Host.<Spinner>after(screen, "진동 종류").setSelection(1);
        Host.click(screen, "진동 미리보기");
        assertEquals(100, shadowOf(app.getSystemService(Vibrator.class)).getPattern()[3]);

        Spinner app = Host.after(screen, "정지 후 열 앱");
        // Choosing an app shows its icon in the last view whose class is exactly ImageView, so
        // subclasses are skipped in the search.
        app.setSelection(1);
        Host.run();
        ImageView icon = (ImageView) Host.views(screen).stream().filter(view -> view.getClass() == ImageView.class)
                .reduce((first, second) -> second).get();
        assertNotNull(icon.getDrawable());
        Host.<CheckBox>after(screen, "정지 알림").setChecked(false);
        route(line(ORIGIN, ",3"), line(north(50), ""));
        Host.type(screen, "경로 이름", "아침 산책");

        // recreate() destroys and rebuilds the activity, so every value checked below must come
        // back from the state the screen stored.
        screen = controller.recreate().get();
        Host.run();
        assertEquals(2, Host.<Spinner>after(screen, "알림음 종류").getSelectedItemPosition());
        assertEquals(1, Host.<Spinner>after(screen, "진동 종류").getSelectedItemPosition());
        assertEquals(1, Host.<Spinner>after(screen, "정지 후 열 앱").getSelectedItemPosition());
        assertFalse(Host.<CheckBox>after(screen, "정지 알림").isChecked());
        assertEquals("아침 산책", Host.<TextView>after(screen, "경로 이름").getText().toString());
        assertEquals(line(ORIGIN, ",3") + "\n" + line(north(50), ""),
                Host.<TextView>after(screen, POINTS).getText().toString());
    }
}
