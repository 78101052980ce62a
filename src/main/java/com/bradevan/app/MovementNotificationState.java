/*
 * Reads one MotionEngine snapshot, together with the route name and elapsed seconds, and turns it
 * into the display strings used by MovementNotification. It also derives two keys that the nested
 * RefreshPolicy compares against what was last posted. criticalKey holds fields that repost
 * whenever they change, while displayKey adds distance and the progress label, which may change
 * only once every 10 seconds unless critical fields or the ETA change. Elapsed time is left out of
 * both keys because the chronometer advances on its own.
 */
package com.bradevan.app;

import java.util.List;
import java.util.Locale;

/** Immutable movement summary rendered by both notification views. */
final class MovementNotificationState {
    final boolean route;
    final boolean paused;
    final boolean canPause;
    final String title;
    final String status;
    final String speed;
    final String distance;
    final String elapsed;
    final String clockFormat;
    final int progress;
    final String progressLabel;
    final String summary;
    final String criticalKey;
    final String displayKey;

    MovementNotificationState(MotionEngine engine, String routeName, long elapsedSeconds) {
        // A COMPLETE run still counts as a route, so its title, progress and lap count stay
        // visible at 100%.
        route = engine.mode == MotionEngine.Mode.ROUTE
                || engine.mode == MotionEngine.Mode.COMPLETE;
        paused = engine.paused;
        canPause = engine.mode != MotionEngine.Mode.COMPLETE;
        // routeName must be non-null, because isEmpty is called on it directly.
        title = route ? (routeName.isEmpty() ? "경로 이동" : routeName) : "모의 위치";
        // Status is chosen in order: complete, then paused, then route waiting or returning, then
        // the spiral, shape and joystick modes, and finally the holding text.
        status = engine.mode == MotionEngine.Mode.COMPLETE ? "이동 완료 · 위치 유지"
                : paused ? "일시정지" : route
                ? (engine.remainingWait() > 0 ? "지점 대기" : engine.returning
                        ? "출발점으로 복귀 중" : "경로 이동 중")
                : engine.mode == MotionEngine.Mode.SPIRAL
                ? (engine.returning ? "나선 산책 복귀 중" : "나선 산책 중")
                : engine.mode == MotionEngine.Mode.SHAPE
                ? (engine.returning ? "도형 되돌아가는 중" : "도형 따라 이동 중")
                : engine.mode == MotionEngine.Mode.JOYSTICK ? "조이스틱 이동 중" : "위치 유지 중";
        // Metres per second times 3.6 gives km/h, rounded to a whole number. For example, 1.4 m/s
        // becomes 5.04, shown as "5 km/h".
        speed = String.format(Locale.KOREA, "%.0f km/h", engine.actualSpeedMps() * 3.6);
        // For example, 1234 m shows as "1.23 km". Because the threshold is tested before rounding,
        // 999.6 m shows as "1000 m".
        distance = engine.distanceMeters >= 1000
                ? String.format(Locale.KOREA, "%.2f km", engine.distanceMeters / 1000)
                : String.format(Locale.KOREA, "%.0f m", engine.distanceMeters);
        // A negative elapsed time is clamped to zero. For example, 3725 s gives 3725/3600 = 1,
        // 125/60 = 2 and 5, so the text is "01:02:05".
        long total = Math.max(0, elapsedSeconds);
        elapsed = total < 3600
                ? String.format(Locale.KOREA, "%02d:%02d", total / 60, total % 60)
                : String.format(Locale.KOREA, "%02d:%02d:%02d", total / 3600,
                        total % 3600 / 60, total % 60);
        // Over an hour the chronometer shows H:MM:SS, so "0%s" pads 1–9 hours to two digits like
        // elapsed. Crossing 1 h or 10 h changes criticalKey and forces a repost.
        clockFormat = total >= 3600 && total < 36000 ? "0%s" : "%s";
        progress = route ? progress(engine) : 0;
        // A totalLaps of 0 means unlimited laps, so the count shows as "2/∞" followed by the unit.
        String lap = engine.completedLaps + "/"
                + (engine.totalLaps == 0 ? "∞" : engine.totalLaps) + "회";
        progressLabel = route
                ? ((engine.returning ? "복귀 진행률" : engine.mode == MotionEngine.Mode.COMPLETE
                        ? "이동 완료" : "이번 회차 진행률") + " " + progress + "% · " + lap)
                : String.format(Locale.US, "%.7f, %.7f",
                        engine.position.lat, engine.position.lon);
        summary = status + " · 경과 " + elapsed + " · " + speed + " · " + distance
                + (route ? " · " + lap : "");
        // Elapsed seconds are omitted from both keys, but clockFormat is included, so the
        // chronometer's padding changes still cause a repost.
        criticalKey = title + "|" + status + "|" + speed + "|" + lap + "|" + clockFormat;
        displayKey = criticalKey + "|" + distance + "|" + progressLabel;
    }

    /**
     * For a straight return, progress is the share of the straight line from the last point back
     * to the first that has been covered. Otherwise the lengths of all segments are summed, and
     * segments up to the target count as done (those beyond it when returning), minus the distance
     * still left to the target. For example, with segments of 100 and 200 m, target 2, and the
     * engine 50 m short of it: (300 − 50) / 300 rounds to 83.
     */
    private static int progress(MotionEngine engine) {
        if (engine.mode == MotionEngine.Mode.COMPLETE) return 100;
        List<Geo.Point> route = engine.getRoute();
        if (route.size() < 2) return 0;
        // The waypoint index is clamped into the route's bounds, so route.get(target) cannot go
        // out of range.
        int target = Math.max(0, Math.min(route.size() - 1, engine.nextWaypoint()));
        double total = 0;
        double completed = 0;
        if (engine.returning && engine.getReturnMode()
                == MotionEngine.ReturnMode.STRAIGHT) {
            total = Geo.distance(route.get(route.size() - 1), route.get(0));
            completed = total - Geo.distance(engine.position, route.get(0));
        } else {
            for (int i = 1; i < route.size(); i++) {
                double part = Geo.distance(route.get(i - 1), route.get(i));
                total += part;
                if (engine.returning ? i > target : i <= target) completed += part;
            }
            completed -= Geo.distance(engine.position, route.get(target));
        }
        // A zero-length route, where every point is the same, would otherwise divide by zero.
        if (total < 1e-6) return 0;
        // Overshoot is clamped to the range 0–1. For example, a position further from the target
        // than the completed length gives a negative value, which becomes 0.
        completed = Math.max(0, Math.min(1, completed / total));
        return (int) Math.round(completed * 100);
    }

    /** Decides whether this state warrants a notification refresh. */
    static final class RefreshPolicy {
        /**
         * Nearly every change is posted, except a change only in the display fields with the same
         * critical key and no ETA change within 10 s of the last post. Suppressed calls leave the
         * stored keys alone, so the next call still compares against the last posted state. For
         * example, a distance change 3 s after a post is skipped, and the same change at 10 s is
         * posted.
         */
        private static final long MINIMUM_MS = 10_000;
        private String critical = "";
        private String display = "";
        private long lastPost;

        boolean shouldPost(MovementNotificationState state, long now, boolean etaChanged) {
            if (display.equals(state.displayKey)) return false;
            if (critical.equals(state.criticalKey) && !etaChanged
                    && now - lastPost < MINIMUM_MS) return false;
            critical = state.criticalKey;
            display = state.displayKey;
            lastPost = now;
            return true;
        }

        /**
         * Clearing the keys and the post time makes the next shouldPost call post.
         */
        void reset() {
            critical = display = "";
            lastPost = 0;
        }
    }
}
