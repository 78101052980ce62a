package com.bradevan.app;

/** Points on the sphere and the few measures the movement needs: metres, bearings, map lines. */
public final class Geo {
    /** Mean earth radius in metres; one degree of latitude is then about 111.2 km. */
    static final double EARTH_RADIUS = 6_371_008.8;

    private Geo() {}

    public static final class Point {
        public final double lat;
        public final double lon;

        public Point(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }
    }

    /** Great-circle distance in metres (haversine). */
    public static double distance(Point a, Point b) {
        double dLat = Math.toRadians(b.lat - a.lat);
        double dLon = Math.toRadians(b.lon - a.lon);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.lat))
                * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(h), Math.sqrt(Math.max(0, 1 - h)));
    }

    /** Initial bearing from a towards b, in degrees [0, 360), 0 being north and 90 east. */
    public static double bearing(Point a, Point b) {
        double lat1 = Math.toRadians(a.lat), lat2 = Math.toRadians(b.lat);
        double dLon = Math.toRadians(b.lon - a.lon);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** The point reached from p after metres along the great circle that starts at the bearing. */
    public static Point move(Point p, double bearingDegrees, double metres) {
        double angle = metres / EARTH_RADIUS;
        double heading = Math.toRadians(bearingDegrees);
        double lat1 = Math.toRadians(p.lat), lon1 = Math.toRadians(p.lon);
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angle)
                + Math.cos(lat1) * Math.sin(angle) * Math.cos(heading));
        double lon2 = lon1 + Math.atan2(Math.sin(heading) * Math.sin(angle) * Math.cos(lat1),
                Math.cos(angle) - Math.sin(lat1) * Math.sin(lat2));
        return new Point(Math.toDegrees(lat2), longitude(Math.toDegrees(lon2)));
    }

    /**
     * The point at fraction of the way from a to b on the Web Mercator map, where the segment is a
     * straight line: longitude runs evenly and latitude evenly in projected y. The shorter way
     * round the antimeridian is taken.
     */
    public static Point mapSegmentPoint(Point a, Point b, double fraction) {
        double dLon = longitude(b.lon - a.lon);
        double y1 = mercator(a.lat), y2 = mercator(b.lat);
        double lat = Math.toDegrees(Math.atan(Math.sinh(y1 + (y2 - y1) * fraction)));
        return new Point(lat, longitude(a.lon + dLon * fraction));
    }

    private static double mercator(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    /** Wraps a longitude into [-180, 180). */
    private static double longitude(double lon) {
        return ((lon + 180) % 360 + 360) % 360 - 180;
    }
}
