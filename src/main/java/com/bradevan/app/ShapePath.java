/*
 * Builds a walkable path from an outline of points around a center, and maps a distance along that
 * path to a geographic point. The constructor checks the outline, then expands it into `points`
 * according to the End mode: PINGPONG mirrors it back, and REPEAT closes it to the first point. It
 * also fills `cumulative` with running distances, in which segments flagged instant count as zero.
 * pointAt binary-searches `cumulative` and interpolates within one segment. recenter builds a new
 * instance in which each outline point keeps its bearing and distance from the center.
 */
package com.bradevan.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ShapePath {
    public enum End {
        STOP, REPEAT, PINGPONG;

        /**
         * Accepts only the exact lowercase names "stop", "repeat" and "pingpong"; any other value,
         * null included, throws IllegalArgumentException.
         */
        static End parse(String value) {
            if ("stop".equals(value)) return STOP;
            if ("repeat".equals(value)) return REPEAT;
            if (!"pingpong".equals(value)) throw new IllegalArgumentException("\uB3C4\uCC29 \uD6C4 \uB3D9\uC791\uC744 \uC120\uD0DD\uD574 \uC8FC\uC138\uC694.");
            return PINGPONG;
        }
    }

    public final Geo.Point center;
    public final double length;
    public final double forwardLength;
    public final End end;

    /**
     * `points` and `cumulative` are parallel arrays: cumulative[i] is the distance from points[0]
     * to points[i], and cumulative[0] stays 0.
     */
    private final Geo.Point[] points;
    private final double[] cumulative;
    /**
     * Keeps the unexpanded input so that recenter can rebuild the path from it.
     */
    private final List<Geo.Point> outline;
    private final boolean[] outlineInstant;

    public ShapePath(Geo.Point center, List<Geo.Point> outline, boolean[] outlineInstant, End end) {
        if (center == null || end == null) throw new IllegalArgumentException("\uB3C4\uD615\uC758 \uAC00\uC6B4\uB370\uB97C \uC120\uD0DD\uD574 \uC8FC\uC138\uC694.");
        if (outline == null || outline.size() < 2 || outline.size() > 10000) throw new IllegalArgumentException("\uB3C4\uD615 \uC9C0\uC810\uC740 2~10,000\uAC1C\uC5EC\uC57C \uD569\uB2C8\uB2E4.");
        // instant[i] flags the segment from outline point i to point i+1, so there must be one
        // flag fewer than points; a null array means no segment is instant.
        boolean[] instant = outlineInstant == null ? new boolean[outline.size() - 1] : outlineInstant;
        if (instant.length != outline.size() - 1) throw new IllegalArgumentException("\uB3C4\uD615\uC758 \uC21C\uAC04\uC774\uB3D9 \uAD6C\uAC04 \uAC1C\uC218\uAC00 \uB9DE\uC9C0 \uC54A\uC2B5\uB2C8\uB2E4.");
        for (Geo.Point point : outline) if (point == null || !Double.isFinite(point.lat) || !Double.isFinite(point.lon)) throw new IllegalArgumentException("\uC88C\uD45C\uAC00 \uB204\uB77D\uB410\uC2B5\uB2C8\uB2E4.");
        this.center = center;
        this.end = end;
        this.outline = Collections.unmodifiableList(new ArrayList<>(outline));
        this.outlineInstant = instant.clone();
        List<Geo.Point> path = new ArrayList<>(outline);
        List<Boolean> pathInstant = new ArrayList<>();
        for (boolean value : instant) pathInstant.add(value);
        if (end == End.PINGPONG) {
            // Appends the outline in reverse without repeating its last point, and each mirrored
            // segment reuses the flag of its forward twin. For example, outline A,B,C with flags
            // f0,f1 becomes A,B,C,B,A with flags f0,f1,f1,f0.
            for (int index = outline.size() - 2; index >= 0; index--) {
                path.add(outline.get(index));
                pathInstant.add(instant[index]);
            }
        } else if (end == End.REPEAT && Geo.distance(outline.get(outline.size() - 1), outline.get(0)) > 0.5) {
            path.add(outline.get(0));
            pathInstant.add(true);
        }
        points = path.toArray(new Geo.Point[0]);
        cumulative = new double[points.length];
        double forward = 0;
        for (int index = 1; index < points.length; index++) {
            double gap = pathInstant.get(index - 1) ? 0.0 : Geo.distance(points[index - 1], points[index]);
            cumulative[index] = cumulative[index - 1] + gap;
            // Index outline.size()-1 is the last forward point, so `forward` records the length
            // before any mirrored part.
            if (index == outline.size() - 1) forward = cumulative[index];
        }
        length = cumulative[points.length - 1];
        forwardLength = end == End.PINGPONG ? forward : length;
        // The negated comparison also rejects a NaN length.
        if (!(forwardLength >= 0.5)) throw new IllegalArgumentException("\uB3C4\uD615 \uAE38\uC774\uAC00 0.5 m \uC774\uC0C1\uC774\uC5B4\uC57C \uD569\uB2C8\uB2E4.");
    }

    public ShapePath recenter(Geo.Point newCenter) {
        if (newCenter == null) throw new IllegalArgumentException("\uC88C\uD45C\uAC00 \uB204\uB77D\uB410\uC2B5\uB2C8\uB2E4.");
        List<Geo.Point> moved = new ArrayList<>(outline.size());
        for (Geo.Point point : outline) {
            // A point within 1e-6 of the old center has no usable bearing, so it lands exactly on
            // the new center.
            double distance = Geo.distance(center, point);
            moved.add(distance < 1e-6 ? newCenter : Geo.move(newCenter, Geo.bearing(center, point), distance));
        }
        return new ShapePath(newCenter, moved, outlineInstant, end);
    }

    public Geo.Point start() { return points[0]; }
    public boolean loops() { return end != End.STOP; }
    /**
     * For PINGPONG, a distance past forwardLength lies on the mirrored return half.
     */
    public boolean returning(double metresFromForwardStart) { return end == End.PINGPONG && metresFromForwardStart > forwardLength; }

    /** Map-projected parametrization: this distance maps to this geographic point. */
    public Geo.Point pointAt(double metres) {
        if (!Double.isFinite(metres)) throw new IllegalArgumentException("\uC62C\uBC14\uB974\uC9C0 \uC54A\uC740 \uB3C4\uD615 \uAC70\uB9AC\uC785\uB2C8\uB2E4.");
        if (metres <= 0) return points[0];
        if (metres >= length) return points[points.length - 1];
        int low = 0, high = points.length - 1;
        while (low < high) {
            // Rounding the midpoint up ensures that `low = mid` always moves, so the loop ends at
            // the last index whose cumulative value is at most `metres`. For example, with
            // cumulative {0,10,10,25} and metres 12, it gives low 2 and interpolates 2/15 of the
            // way along segment 2–3.
            int mid = (low + high + 1) >>> 1;
            if (cumulative[mid] <= metres) low = mid; else high = mid - 1;
        }
        if (low >= points.length - 1) return points[points.length - 1];
        double spanStart = cumulative[low], spanEnd = cumulative[low + 1];
        // A zero-length span, whether instant or between coincident points, returns the segment's
        // end point instead of dividing by zero.
        if (spanEnd <= spanStart) return points[low + 1];
        Geo.Point a = points[low], b = points[low + 1];
        return Geo.mapSegmentPoint(a, b, (metres - spanStart) / (spanEnd - spanStart));
    }
}
