/*
 * Simulates a point moving over a map. Callers set its state with teleport, joystick, startSpiral,
 * startShape, startRoute and the seek methods, then call advance with elapsed seconds to move it.
 * HOLD and JOYSTICK keep a free position, and SPIRAL and SHAPE trace a path object by distance
 * travelled. ROUTE walks waypoints with per-segment speeds, per-point waits, instant-jump
 * segments, lap counting and one of three ways back to the first point. All methods share the
 * mutable fields below, each start method resets what the previous mode left, and preview runs the
 * same advance on a field-by-field copy to return timed samples.
 */
package com.bradevan.app;

import static com.bradevan.app.Geo.bearing;
import static com.bradevan.app.Geo.distance;
import static com.bradevan.app.Geo.mapSegmentPoint;
import static com.bradevan.app.Geo.move;

import com.bradevan.app.Geo.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MotionEngine {
    /**
     * COMPLETE is set only by advance when the lap limit is reached; isPositionMode groups the
     * four modes whose position can be set directly.
     */
    public enum Mode { HOLD, JOYSTICK, SPIRAL, SHAPE, ROUTE, COMPLETE }
    /**
     * Chooses what follows the last waypoint: TELEPORT jumps to the first point, STRAIGHT travels
     * the direct segment back, and REVERSE walks the waypoints backwards to the first.
     */
    public enum ReturnMode { TELEPORT, STRAIGHT, REVERSE }

    /**
     * Fixed start coordinate, used until a teleport, route or pattern replaces it.
     */
    public Point position = new Point(37.5445, 127.0374);
    public Mode mode = Mode.HOLD;
    /**
     * Base speed in km/h for joystick, spiral and shape motion, and for route segments when no
     * per-segment speeds were given; setSpeed keeps it a whole number from 0 to 120.
     */
    public double speedKmh = 20;
    /**
     * Heading in degrees; joystick normalizes it into [0, 360), while routes, spirals and shapes
     * update it from bearing() toward the next point.
     */
    public double bearing;
    /**
     * Accumulated meters travelled; teleport and startRoute reset it, and instant jumps and
     * teleport returns add nothing to it.
     */
    public double distanceMeters;
    public double elapsedSeconds;
    /**
     * returning marks the way back to the first point in a route, or mirrors the path's
     * returning() flag in SPIRAL and looping SHAPE.
     */
    public boolean paused, returning;
    public int completedLaps;
    /**
     * Lap limit for routes; 0 means no limit.
     */
    public int totalLaps = 1;
    /**
     * When above zero it replaces totalLaps as the limit in lapLimitReached; startRoute and
     * teleport clear it.
     */
    public long stopAfterLaps;

    /**
     * Route waypoints; speeds and instant hold one entry per segment (point i to i+1), and waits
     * holds one entry per waypoint in whole seconds.
     */
    private List<Point> route = new ArrayList<Point>();
    private double[] speeds = new double[0];
    private double[] waits = new double[0];
    private boolean[] instant = new boolean[0];
    /**
     * target is the waypoint being approached and arrived is the last one reached; instantEdge and
     * routeSpeedKmh derive the current segment index from them.
     */
    private int target, arrived;
    private ReturnMode returnMode = ReturnMode.TELEPORT;
    /**
     * True while the engine sits on waypoint arrived and advance has not yet chosen the next
     * target; the departure step in advance clears it.
     */
    private boolean departurePending;
    /**
     * True only when startRoute got explicit segment speeds; otherwise the route speed follows the
     * live speedKmh.
     */
    private boolean customSpeeds;
    private double joystickStrength;
    private double waitRemaining;
    /**
     * Speed for the STRAIGHT return leg; null lets getReturnSpeedKmh fall back.
     */
    private Double straightReturnSpeed;
    private SpiralPath spiral;
    /**
     * Distance along the spiral from its start, kept in [0, spiral.length) by the modulo in
     * advance.
     */
    private double spiralDistance;
    private ShapePath shape;
    /**
     * Distance along the shape; it wraps for looping shapes and is capped at the length for the
     * others.
     */
    private double shapeDistance;

    /**
     * Example: with totalLaps 3, stopAfterLaps 0 and count 3 the result is true; with totalLaps 0
     * it stays false for any count, which is how unlimited laps work.
     */
    private boolean lapLimitReached(int count) {
        if (stopAfterLaps > 0L) {
            return count >= stopAfterLaps;
        }
        return totalLaps > 0 && count >= totalLaps;
    }

    public boolean isPositionMode() {
        return mode == Mode.HOLD || mode == Mode.JOYSTICK || mode == Mode.SPIRAL || mode == Mode.SHAPE;
    }

    public Point shapeCenter() {
        return shape == null ? null : shape.center;
    }

    /**
     * Teleport comes first because it clears shape; the shape is assigned afterwards and travel
     * starts at distance 0 from candidate.start().
     */
    public void startShape(ShapePath candidate) {
        if (candidate == null) {
            throw new IllegalArgumentException("도형을 선택해 주세요.");
        }
        teleport(candidate.start());
        shape = candidate;
        shapeDistance = 0;
        mode = Mode.SHAPE;
    }

    public double spiralRadius() {
        return spiral == null ? 0 : spiral.radius;
    }

    public Point spiralCenter() {
        return spiral == null ? null : spiral.center;
    }

    /**
     * The path is built before teleport, so if the SpiralPath constructor throws no state has
     * changed yet; teleport then clears the old pattern before the new spiral is stored.
     */
    public void startSpiral(Point center, double maxRadiusMeters) {
        SpiralPath path = new SpiralPath(center, maxRadiusMeters);
        teleport(center);
        spiral = path;
        spiralDistance = 0;
        mode = Mode.SPIRAL;
    }

    /**
     * One point of a preview timeline; seconds is the offset from the start of the preview window.
     */
    public static final class MotionSample {
        public final double seconds;
        public final Point point;

        MotionSample(double seconds, Point point) {
            this.seconds = seconds;
            this.point = point;
        }
    }

    /**
     * Copies every field onto a fresh engine and advances that copy, so this engine's fields stay
     * as they are. The route list, arrays and path objects are shared by reference, and advance
     * reassigns fields rather than changing their contents. The result starts at offset 0 with the
     * current position, then holds the samples advance records (arrivals, wait ends, jumps), and
     * ends with the copy's position at seconds, so an end point can appear twice.
     */
    public List<MotionSample> preview(double seconds) {
        MotionEngine copy = new MotionEngine();
        copy.position = position;
        copy.mode = mode;
        copy.speedKmh = speedKmh;
        copy.bearing = bearing;
        copy.distanceMeters = distanceMeters;
        copy.elapsedSeconds = elapsedSeconds;
        copy.stopAfterLaps = stopAfterLaps;
        copy.paused = paused;
        copy.returning = returning;
        copy.completedLaps = completedLaps;
        copy.totalLaps = totalLaps;
        copy.route = route;
        copy.speeds = speeds;
        copy.waits = waits;
        copy.instant = instant;
        copy.target = target;
        copy.arrived = arrived;
        copy.returnMode = returnMode;
        copy.departurePending = departurePending;
        copy.customSpeeds = customSpeeds;
        copy.joystickStrength = joystickStrength;
        copy.waitRemaining = waitRemaining;
        copy.straightReturnSpeed = straightReturnSpeed;
        copy.spiral = spiral;
        copy.spiralDistance = spiralDistance;
        copy.shape = shape;
        copy.shapeDistance = shapeDistance;

        List<MotionSample> samples = new ArrayList<MotionSample>();
        samples.add(new MotionSample(0, position));
        copy.advance(seconds, samples);
        samples.add(new MotionSample(seconds, copy.position));
        return samples;
    }

    /**
     * Does nothing for the public advance, which passes null; only preview collects samples.
     */
    private void sample(List<MotionSample> samples, double seconds) {
        if (samples != null) {
            samples.add(new MotionSample(seconds, position));
        }
    }

    /**
     * Accepts whole numbers from 0 to 120 only: 12.5, -1, 121 and NaN all throw.
     */
    public static void validateSpeed(double speed) {
        if (!Double.isFinite(speed) || speed < 0 || speed > 120 || speed != Math.rint(speed)) {
            throw new IllegalArgumentException("속도는 0~120 km/h의 정수로 설정해 주세요.");
        }
    }

    public void setSpeed(double value) {
        validateSpeed(value);
        speedKmh = value;
    }

    /**
     * Drops into HOLD at p and clears the route, laps, counters and any spiral or shape; speedKmh,
     * bearing and returnMode are kept.
     */
    public void teleport(Point p) {
        spiral = null;
        spiralDistance = 0;
        shape = null;
        shapeDistance = 0;
        position = p;
        mode = Mode.HOLD;
        paused = false;
        returning = false;
        joystickStrength = 0;
        waitRemaining = 0;
        stopAfterLaps = 0;
        completedLaps = 0;
        totalLaps = 1;
        distanceMeters = 0;
        elapsedSeconds = 0;
        route = new ArrayList<Point>();
        speeds = new double[0];
        waits = new double[0];
        instant = new boolean[0];
        straightReturnSpeed = null;
    }

    /**
     * Allowed only in HOLD, JOYSTICK, SPIRAL and SHAPE. A spiral is rebuilt around point with its
     * old radius and restarted, and position is then set to point below. A shape is recentred and
     * the position moves to the shape's start instead of point.
     */
    public void relocate(Point point) {
        if (point == null) {
            throw new IllegalArgumentException("좌표가 누락됐습니다.");
        }
        if (!isPositionMode()) {
            throw new IllegalStateException("경로 이동을 끝낸 뒤 위치를 변경해 주세요.");
        }
        if (mode == Mode.SPIRAL) {
            spiral = new SpiralPath(point, spiral.radius);
            spiralDistance = 0;
            returning = false;
        }
        if (mode == Mode.SHAPE) {
            shape = shape.recenter(point);
            shapeDistance = 0;
            returning = false;
            position = shape.start();
            return;
        }
        position = point;
    }

    /**
     * In ROUTE a positive strength throws, and zero or a negative strength is ignored. In SPIRAL
     * and SHAPE a non-positive strength is ignored so the pattern keeps running, while a positive
     * one ends the pattern and hands over to joystick control.
     */
    public void joystick(double headingDegrees, double strength) {
        if (!Double.isFinite(headingDegrees) || !Double.isFinite(strength)) {
            throw new IllegalArgumentException("올바르지 않은 조이스틱 값입니다.");
        }
        if (mode == Mode.ROUTE) {
            if (strength > 0) {
                throw new IllegalStateException("경로 이동을 끝낸 뒤 조이스틱을 사용해 주세요.");
            }
            return;
        }
        if (mode == Mode.SPIRAL) {
            if (strength <= 0) {
                return;
            }
            spiral = null;
            spiralDistance = 0;
            returning = false;
        }
        if (mode == Mode.SHAPE) {
            if (strength <= 0) {
                return;
            }
            shape = null;
            shapeDistance = 0;
            returning = false;
        }
        // Maps any finite heading into [0, 360): -90 gives (-90 + 360) % 360 = 270, and 725 gives
        // 5.
        bearing = ((headingDegrees % 360) + 360) % 360;
        // Strength is clamped to [0, 1]; anything at or below 0 leaves the engine in HOLD.
        joystickStrength = Math.max(0, Math.min(1, strength));
        mode = joystickStrength > 0 ? Mode.JOYSTICK : Mode.HOLD;
    }

    /**
     * Does nothing outside JOYSTICK, so patterns and routes keep running.
     */
    public void releaseJoystick() {
        if (mode == Mode.JOYSTICK) {
            joystickStrength = 0;
            mode = Mode.HOLD;
        }
    }

    public double joystickDeflection() {
        return mode == Mode.JOYSTICK ? joystickStrength : 0;
    }

    /**
     * The shorter overloads chain down to the seven-argument version, passing null for missing
     * speeds, waits, return speed and instant flags; returnStraight true means STRAIGHT and false
     * means TELEPORT.
     */
    public void startRoute(List<Point> points, int laps, boolean returnStraight) {
        startRoute(points, laps, returnStraight, null, null);
    }

    public void startRoute(List<Point> points, int laps, boolean returnStraight, double[] segmentSpeeds, double[] pointWaits) {
        startRoute(points, laps, returnStraight ? ReturnMode.STRAIGHT : ReturnMode.TELEPORT, segmentSpeeds, pointWaits);
    }

    public void startRoute(List<Point> points, int laps, ReturnMode mode,
                           double[] segmentSpeeds, double[] pointWaits) {
        startRoute(points, laps, mode, segmentSpeeds, pointWaits, null);
    }

    public void startRoute(List<Point> points, int laps, ReturnMode mode, double[] segmentSpeeds, double[] pointWaits, Double returnSpeed) {
        startRoute(points, laps, mode, segmentSpeeds, pointWaits, returnSpeed, null);
    }

    /**
     * Every check runs before any field is written, so a rejected call leaves the current mode and
     * route in place. laps 0 means unlimited, since lapLimitReached never fires with totalLaps 0
     * and stopAfterLaps cleared.
     */
    public void startRoute(List<Point> points, int laps, ReturnMode mode, double[] segmentSpeeds,
                           double[] pointWaits, Double returnSpeed, boolean[] instantEdges) {
        if (returnSpeed != null) {
            validateSpeed(returnSpeed);
        }
        if (mode == null) {
            throw new IllegalArgumentException("복귀 방식을 선택해 주세요.");
        }
        if (points == null || points.size() < 2 || points.size() > 10000) {
            throw new IllegalArgumentException("지점을 2~10,000개 선택해 주세요.");
        }
        if (laps < 0 || laps > 9999) {
            throw new IllegalArgumentException("반복 횟수는 1~9,999회 또는 무한 반복으로 설정해 주세요.");
        }
        int pointCount = points.size();
        // Example: 4 points need 3 segment speeds, 4 waits and 3 instant flags.
        if ((segmentSpeeds != null && segmentSpeeds.length != pointCount - 1)
                || (pointWaits != null && pointWaits.length != pointCount)) {
            throw new IllegalArgumentException("경로의 속도·정지 시간 개수가 맞지 않습니다.");
        }
        if (instantEdges != null && instantEdges.length != pointCount - 1) {
            throw new IllegalArgumentException("경로의 즉시 이동 구간 개수가 맞지 않습니다.");
        }

        int segments = pointCount - 1;
        double[] nextSpeeds = new double[segments];
        for (int i = 0; i < segments; i++) {
            // Without explicit speeds each segment takes the current speedKmh, so that value is
            // validated here as well.
            nextSpeeds[i] = segmentSpeeds == null ? speedKmh : segmentSpeeds[i];
            validateSpeed(nextSpeeds[i]);
        }
        double[] nextWaits = new double[pointCount];
        for (int i = 0; i < pointCount; i++) {
            nextWaits[i] = (pointWaits == null) ? 0 : pointWaits[i];
            if (!Double.isFinite(nextWaits[i]) || nextWaits[i] < 0 || nextWaits[i] > 86400 ||
                    nextWaits[i] != Math.rint(nextWaits[i])) {
                throw new IllegalArgumentException("정지 시간은 0~86,400초의 정수로 설정해 주세요.");
            }
            if (points.get(i) == null) {
                throw new IllegalArgumentException("좌표가 누락됐습니다.");
            }
        }
        // Sums the segment lengths; a route whose total length is under half a meter is rejected.
        double pathLength = 0;
        for (int i = 1; i < pointCount; i++) {
            pathLength += distance(points.get(i - 1), points.get(i));
        }
        if (pathLength < 0.5) {
            throw new IllegalArgumentException("전체 경로 길이가 0.5 m 이상이어야 합니다.");
        }
        stopAfterLaps = 0;
        route = new ArrayList<Point>(points);
        speeds = nextSpeeds;
        waits = nextWaits;
        // The caller's instant flags are cloned, so later changes to that array don't affect the
        // route.
        instant = instantEdges == null ? new boolean[segments] : instantEdges.clone();
        customSpeeds = segmentSpeeds != null;
        // The engine starts on point 0 heading for point 1, with the first point's wait pending
        // before departure.
        position = route.get(0);
        target = 1;
        arrived = 0;
        departurePending = true;
        waitRemaining = waits[0];
        totalLaps = laps;
        returnMode = mode;
        straightReturnSpeed = returnSpeed;
        completedLaps = 0;
        distanceMeters = 0;
        elapsedSeconds = 0;
        returning = false;
        paused = false;
        joystickStrength = 0;
        this.mode = Mode.ROUTE;
        spiral = null;
        spiralDistance = 0;
        shape = null;
        shapeDistance = 0;
    }

    /**
     * Example: with no return speed and custom speeds {10, 30} the result is 30 km/h, the last
     * segment's speed; without custom speeds it is speedKmh.
     */
    public double getReturnSpeedKmh() {
        return (straightReturnSpeed != null) ? straightReturnSpeed :
                ((customSpeeds && speeds.length > 0) ? speeds[speeds.length - 1] : speedKmh);
    }

    /**
     * A forward leg runs from target-1 to target, so its flag is instant[target-1]; a REVERSE leg
     * runs from target+1 down to target, so it uses instant[target]. Example: heading forward to 3
     * reads instant[2], and reversing to 1 reads instant[1]. The STRAIGHT return leg is never
     * instant, and an empty array outside routes gives false.
     */
    private boolean instantEdge() {
        return !(returning && returnMode == ReturnMode.STRAIGHT)
                && instant.length > 0 && instant[returning ? target : Math.max(0, target - 1)];
    }

    /**
     * Instant segments report 0 km/h because advance jumps them without travel time; per-segment
     * speeds use the same index rule as instantEdge.
     */
    public double routeSpeedKmh() {
        if (returning && returnMode == ReturnMode.STRAIGHT) {
            return getReturnSpeedKmh();
        }
        if (instantEdge()) {
            return 0;
        }
        return customSpeeds ? speeds[returning ? target : Math.max(0, target - 1)] : speedKmh;
    }

    /**
     * Places the engine on a waypoint as if it had just arrived there, with that point's wait
     * pending. For the last waypoint, target stays on that point and the next departure in advance
     * counts a completed lap.
     */
    public void seekWaypoint(int waypoint) {
        if (mode != Mode.ROUTE) {
            throw new IllegalStateException("경로 이동 중에만 지점을 건너뛸 수 있습니다.");
        }
        if (waypoint < 0 || waypoint >= route.size()) {
            throw new IllegalArgumentException("올바른 지점을 선택해 주세요.");
        }
        position = route.get(waypoint);
        arrived = waypoint;
        target = Math.min(waypoint + 1, route.size() - 1);
        returning = false;
        paused = false;
        departurePending = true;
        waitRemaining = waits[waypoint];
    }

    /**
     * Fractions 0 and 1 fall back to seekWaypoint, so the endpoint's wait and departure logic
     * apply. Any other fraction places the engine mid-segment already under way, with no wait and
     * the bearing toward the segment end.
     */
    public void seekSegment(int segment, double fraction) {
        if (mode != Mode.ROUTE) {
            throw new IllegalStateException("경로 이동 중에만 위치를 변경할 수 있습니다.");
        }
        if (segment < 0 || segment >= route.size() - 1) {
            throw new IllegalArgumentException("올바른 구간을 선택해 주세요.");
        }
        Point point = mapSegmentPoint(route.get(segment), route.get(segment + 1), fraction);
        if (fraction == 0) {
            seekWaypoint(segment);
            return;
        }
        if (fraction == 1) {
            seekWaypoint(segment + 1);
            return;
        }
        position = point;
        arrived = segment;
        target = segment + 1;
        returning = false;
        paused = false;
        departurePending = false;
        waitRemaining = 0;
        bearing = bearing(point, route.get(segment + 1));
    }

    /**
     * Works only for STRAIGHT returns. If the engine is still on the outbound part, moving onto
     * the return leg counts the finished lap now, as advance does on leaving the last point. If
     * that lap is the final one, the move is refused because no return follows it.
     */
    public void seekReturnSegment(double fraction) {
        if (mode != Mode.ROUTE || returnMode != ReturnMode.STRAIGHT) {
            throw new IllegalStateException("직선 복귀 구간에서만 이동할 수 있습니다.");
        }
        int nextLap = completedLaps + (returning ? 0 : 1);
        if (lapLimitReached(nextLap)) {
            throw new IllegalStateException("마지막 회차에는 복귀하지 않습니다.");
        }
        position = mapSegmentPoint(route.get(route.size() - 1), route.get(0), fraction);
        completedLaps = nextLap;
        returning = true;
        paused = false;
        target = 0;
        // At fraction 1 the engine is treated as arrived at point 0 with its wait pending, and the
        // next departure turns returning off and heads for point 1; at any other fraction it is
        // travelling from the last point toward target 0.
        arrived = fraction == 1 ? 0 : route.size() - 1;
        departurePending = fraction == 1;
        waitRemaining = fraction == 1 ? waits[0] : 0;
        bearing = bearing(position, route.get(0));
    }

    /**
     * Example: 36 km/h gives 10 m/s. The result is zero while paused, in HOLD or COMPLETE, or
     * during a route wait; routes use routeSpeedKmh and other modes use speedKmh.
     */
    public double actualSpeedMps() {
        return paused || mode == Mode.COMPLETE || mode == Mode.HOLD
                || (mode == Mode.ROUTE && waitRemaining > 0) ? 0
                : (mode == Mode.ROUTE ? routeSpeedKmh() : speedKmh) / 3.6;
    }

    public int nextWaypoint() { return target; }
    public double remainingWait() { return waitRemaining; }
    /**
     * Index of the waypoint being waited at, or -1 when no wait is running.
     */
    public int waitingWaypoint() { return waitRemaining > 0 ? arrived : -1; }
    public boolean travelsBack() { return returnMode == ReturnMode.STRAIGHT; }
    public ReturnMode getReturnMode() { return returnMode; }
    public List<Point> getRoute() { return new ArrayList<Point>(route); }
    /**
     * Without custom speeds the stored array still holds the speedKmh from route start, so it is
     * refilled with the current value to match what routeSpeedKmh uses.
     */
    public double[] getSegmentSpeeds() {
        double[] copy = speeds.clone();
        if (!customSpeeds) {
            Arrays.fill(copy, speedKmh);
        }
        return copy;
    }
    public double[] getPointWaits() { return waits.clone(); }
    public boolean[] getSegmentInstant() { return instant.clone(); }

    public void advance(double seconds) {
        advance(seconds, null);
    }

    /**
     * A paused engine or a zero duration returns without counting time. Spiral, shape and joystick
     * modes move once by speed times seconds, and ROUTE runs the step loop below. HOLD and
     * COMPLETE skip every branch and the loop, so nothing changes.
     */
    private void advance(double seconds, List<MotionSample> samples) {
        if (!Double.isFinite(seconds) || seconds < 0) {
            throw new IllegalArgumentException("잘못된 시간입니다.");
        }
        if (paused || seconds == 0) {
            return;
        }
        if (mode == Mode.SPIRAL) {
            double speed = actualSpeedMps();
            if (speed <= 0) {
                // With zero speed only time passes; position and distance stay as they are.
                elapsedSeconds += seconds;
                return;
            }
            double delta = speed * seconds;
            Point previous = position;
            // Wraps the distance around the closed path. Example: length 100, at 90, delta 250
            // gives (90 + 50) % 100 = 40. The bearing below is the chord from the old point to the
            // new one.
            spiralDistance = (spiralDistance + (delta % spiral.length)) % spiral.length;
            position = spiral.pointAt(spiralDistance);
            if (delta > 0) {
                bearing = bearing(previous, position);
            }
            distanceMeters += delta;
            elapsedSeconds += seconds;
            returning = spiral.returning(spiralDistance);
            sample(samples, seconds);
            return;
        }
        if (mode == Mode.SHAPE) {
            double speed = actualSpeedMps();
            if (speed <= 0) {
                elapsedSeconds += seconds;
                return;
            }
            double delta = speed * seconds;
            Point previous = position;
            if (!shape.loops()) {
                // Non-looping shapes stop at their end: delta is capped by the remaining length,
                // while elapsed time still counts the full seconds.
                delta = Math.min(delta, shape.length - shapeDistance);
                shapeDistance += delta;
                position = shape.pointAt(shapeDistance);
                // The bearing is updated only when the point moved more than a micrometer, keeping
                // the last heading instead of one computed from two equal points.
                if (delta > 0 && distance(previous, position) > 1e-6) {
                    bearing = bearing(previous, position);
                }
                distanceMeters += delta;
                elapsedSeconds += seconds;
                // On reaching the end, with 1e-9 slack for rounding, the shape is dropped and the
                // engine holds at the shape's final point.
                if (shapeDistance >= shape.length - 1e-9) {
                    shape = null;
                    shapeDistance = 0;
                    returning = false;
                    mode = Mode.HOLD;
                }
                sample(samples, seconds);
                return;
            }
            // Looping shapes wrap by modulo like the spiral.
            shapeDistance = (shapeDistance + (delta % shape.length)) % shape.length;
            position = shape.pointAt(shapeDistance);
            if (distance(previous, position) > 1e-6) bearing = bearing(previous, position);
            distanceMeters += delta;
            elapsedSeconds += seconds;
            returning = shape.returning(shapeDistance);
            sample(samples, seconds);
            return;
        }
        if (mode == Mode.JOYSTICK) {
            // Moves in a straight line along the current bearing.
            double delta = actualSpeedMps() * seconds;
            position = move(position, bearing, delta);
            distanceMeters += delta;
            elapsedSeconds += seconds;
            sample(samples, seconds);
            return;
        }
        // Time still to spend in this call; each step below consumes part of it and passes seconds
        // - left as the sample offset.
        double left = seconds;
        // Remaining time at the last departure from the first waypoint; seeing it again means a lap took no time.
        double zeroStart = Double.NaN;
        // Caps the number of steps so zero-length segments cannot loop forever.
        int guard = 0;
        while (mode == Mode.ROUTE && guard++ < 100000) {
            // A wait absorbs time first. If the wait outlasts left, the call ends with the engine
            // still waiting; otherwise tiny leftovers are zeroed.
            if (waitRemaining > 0) {
                double rest = Math.min(waitRemaining, left);
                waitRemaining -= rest;
                left -= rest;
                elapsedSeconds += rest;
                sample(samples, seconds - left);
                if (waitRemaining > 1e-9) {
                    break;
                }
                waitRemaining = 0;
            }
            // Departure chooses the next target from the waypoint just reached.
            if (departurePending) {
                if (arrived == 0) {
                    // If left is the same as at the previous departure from point 0, the rest of
                    // the time is booked without moving and the call ends.
                    if (zeroStart == left) {
                        elapsedSeconds += left;
                        sample(samples, seconds);
                        return;
                    }
                    zeroStart = left;
                }
                departurePending = false;
                // While returning, REVERSE steps one waypoint back until point 0, then turns
                // forward to point 1; a STRAIGHT return ends here at point 0 and the next lap
                // starts toward point 1.
                if (returning) {
                    if (returnMode == ReturnMode.REVERSE) {
                        if (arrived > 0) {
                            target = arrived - 1;
                        } else {
                            returning = false;
                            target = 1;
                        }
                    } else {
                        returning = false;
                        target = 1;
                    }
                } else if (arrived == route.size() - 1) {
                    completedLaps++;
                    if (lapLimitReached(completedLaps)) {
                        mode = Mode.COMPLETE;
                        return;
                    }
                    // REVERSE heads back from point size-2. STRAIGHT travels back only when the
                    // last point is more than a micrometer from the first. A closed route, like
                    // TELEPORT, jumps to point 0 with no distance added and takes that point's
                    // wait.
                    if (returnMode == ReturnMode.REVERSE) {
                        returning = true;
                        target = route.size() - 2;
                    } else if (returnMode == ReturnMode.STRAIGHT &&
                            distance(position, route.get(0)) > 1e-6) {
                        returning = true;
                        target = 0;
                    } else {
                        position = route.get(0);
                        arrived = 0;
                        target = 1;
                        waitRemaining = waits[0];
                        departurePending = true;
                        sample(samples, seconds - left);
                        continue;
                    }
                } else {
                    // Otherwise the outbound walk moves on to the next waypoint.
                    target = arrived + 1;
                }
            }
            Point destination = route.get(target);
            double needed = distance(position, destination);
            // Instant segments jump to the destination without time or distance; two samples at
            // the same offset mark the jump in a preview.
            if (instantEdge()) {
                sample(samples, seconds - left);
                bearing = bearing(position, destination);
                position = destination;
                arrived = target;
                waitRemaining = waits[arrived];
                departurePending = true;
                sample(samples, seconds - left);
                continue;
            }
            // Coincident waypoints count as reached without travel.
            if (needed <= 1e-6) {
                position = destination;
                arrived = target;
                waitRemaining = waits[arrived];
                departurePending = true;
                sample(samples, seconds - left);
                continue;
            }
            double metersPerSecond = routeSpeedKmh() / 3.6;
            // Out of time or at zero speed the loop stops, keeping the current target for the next
            // call.
            if (left <= 1e-9 || metersPerSecond == 0) {
                break;
            }
            bearing = bearing(position, destination);
            // Example: 50 m at 36 km/h (10 m/s) needs 5 s. With 3 s left the engine moves 30 m and
            // the call ends; otherwise it arrives and the loop goes on with left - 5.
            double reach = needed / metersPerSecond;
            if (reach > left + 1e-9) {
                double delta = metersPerSecond * left;
                position = move(position, bearing, delta);
                distanceMeters += delta;
                elapsedSeconds += left;
                sample(samples, seconds);
                return;
            }
            position = destination;
            arrived = target;
            waitRemaining = waits[arrived];
            departurePending = true;
            distanceMeters += needed;
            elapsedSeconds += reach;
            // Clamped at zero because reach may exceed left by up to the 1e-9 tolerance.
            left = Math.max(0, left - reach);
            sample(samples, seconds - left);
        }
    }
}
