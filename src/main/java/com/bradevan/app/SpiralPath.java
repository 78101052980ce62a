/*
 * Describes an out-and-back walk in three legs. The walk first goes outward from the center along
 * an Archimedean spiral until it reaches `radius`. It then follows a half circle at that radius,
 * and finally returns inward along the spiral rotated by π, ending at the center. The constructor
 * computes the arc length of each leg. pointAt uses the distance to choose a leg, turns it into an
 * angle and a radius, and hands those to Geo.move.
 */
package com.bradevan.app;

/** Archimedean spiral trajectory whose total arc length is explicitly defined. */
public final class SpiralPath {
    /**
     * PITCH is also the smallest radius the constructor accepts.
     */
    public static final double PITCH = 30.0;

    /** Radial growth per radian, so one full turn advances PITCH metres. */
    private static final double SPIRAL_GROWTH = PITCH / (2 * Math.PI);

    public final Geo.Point center;
    public final double radius;
    public final double outwardLength;
    public final double turnLength;
    public final double length;

    private final double maxAngle;

    public SpiralPath(Geo.Point center, double radius) {
        if (center == null || !Double.isFinite(radius) || radius < PITCH || radius > 10000.0) {
            throw new IllegalArgumentException("\uCD5C\uB300 \uBC18\uACBD\uC740 30~10,000 m\uB85C \uC124\uC815\uD574 \uC8FC\uC138\uC694.");
        }
        this.center = center;
        this.radius = radius;
        // The angle at which r = SPIRAL_GROWTH·θ reaches `radius`; for example, radius 30 gives
        // 2π, one full turn.
        maxAngle = radius / SPIRAL_GROWTH;
        outwardLength = arc(maxAngle);
        // The turn leg is half the circumference at the full radius.
        turnLength = Math.PI * radius;
        length = outwardLength * 2 + turnLength;
    }

    /**
     * Closed-form arc length of r = SPIRAL_GROWTH·θ from 0 to theta: (θ√(θ²+1) +
     * ln(θ+√(θ²+1)))·growth/2, where the logarithm is asinh θ.
     */
    private static double arc(double theta) {
        double root = Math.sqrt(theta * theta + 1);
        return 0.5 * (theta * root + Math.log(theta + root)) * SPIRAL_GROWTH;
    }

    private double angleAt(double metres) {
        if (metres <= 0) return 0;
        if (metres >= outwardLength) return maxAngle;
        double low = 0, high = maxAngle;
        // The initial guess inverts the large-angle approximation arc ≈ growth·θ²/2.
        double theta = Math.min(maxAngle, Math.sqrt((2 * metres) / SPIRAL_GROWTH));
        for (int step = 0; step < 18; step++) {
            double value = arc(theta);
            double error = value - metres;
            if (Math.abs(error) < 1e-7) break;
            if (error > 0) high = theta; else low = theta;
            // Newton step using d(arc)/dθ = growth·√(θ²+1). `low` and `high` bracket the root, and
            // any step that leaves the bracket falls back to bisection, so the result stays within
            // [0, maxAngle] after at most 18 steps.
            double derivative = SPIRAL_GROWTH * Math.sqrt(theta * theta + 1);
            theta -= error / derivative;
            if (!(theta > low && theta < high)) theta = (low + high) * 0.5;
        }
        return theta;
    }

    public boolean returning(double metres) { return metres >= outwardLength; }

    public Geo.Point pointAt(double metres) {
        if (!Double.isFinite(metres)) throw new IllegalArgumentException("\uC62C\uBC14\uB974\uC9C0 \uC54A\uC740 \uC0B0\uCC45 \uAC70\uB9AC\uC785\uB2C8\uB2E4.");
        if (metres <= 0 || metres >= length) return center;
        double theta;
        double currentRadius;
        if (metres <= outwardLength) {
            theta = angleAt(metres);
            currentRadius = theta * SPIRAL_GROWTH;
        } else if (metres < outwardLength + turnLength) {
            currentRadius = radius;
            // Along the half circle the angle falls by metres/radius, so it ends at maxAngle − π.
            theta = maxAngle - (metres - outwardLength) / radius;
        } else {
            // The inward leg reuses the outward solution for the distance left to the end, shifted
            // by π. At the join, where remaining equals outwardLength, this gives maxAngle − π,
            // which matches the end of the turn.
            double remaining = length - metres;
            theta = angleAt(remaining);
            currentRadius = theta * SPIRAL_GROWTH;
            theta -= Math.PI;
        }
        // Converts theta from radians to degrees for the bearing.
        return Geo.move(center, Math.toDegrees(theta), Math.min(radius, currentRadius));
    }
}
