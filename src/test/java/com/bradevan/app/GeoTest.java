/*
 * Checks the Geo measures against worked values (distance, bearing, moving along a bearing,
 * map-segment interpolation across the antimeridian) and the order in which AddressText.pick tries
 * its candidates.
 */
package com.bradevan.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** The measures every movement rests on, and the address line's choice. */
public class GeoTest {
    @Test public void distancesBearingsMovesAndMapLinesAgree() {
        Geo.Point origin = new Geo.Point(0, 0);
        // One degree on a sphere of radius 6,371 km is 6,371,000 × π / 180 ≈ 111,194.9 m, so the
        // one-metre tolerance pins that radius.
        assertEquals(111_195, Geo.distance(origin, new Geo.Point(1, 0)), 1);
        assertEquals(90, Geo.bearing(origin, new Geo.Point(0, 1)), 1e-9);
        assertEquals(270, Geo.bearing(origin, new Geo.Point(0, -1)), 1e-9);

        Geo.Point seoul = new Geo.Point(37.5445, 127.0374);
        Geo.Point moved = Geo.move(seoul, 123.4, 5_000);
        assertEquals(5_000, Geo.distance(seoul, moved), 1e-6);
        assertEquals(123.4, Geo.bearing(seoul, moved), 1e-3);
        Geo.Point across = Geo.move(new Geo.Point(10, 179.99), 90, 10_000);
        // 10 km east at latitude 10 is about 0.0913° of longitude (10,000 / (111,195 × cos 10°)),
        // so 180.0813 must wrap to -179.9187.
        assertEquals(-179.9187, across.lon, 1e-4);

        Geo.Point middle = Geo.mapSegmentPoint(new Geo.Point(0, 179), new Geo.Point(0, -179), 0.5);
        assertEquals(-180, middle.lon, 1e-9);
        // The Mercator y of 60° is ln tan 75° ≈ 1.317, and half of it, 0.658, maps back to
        // 2·atan(e^0.658) − 90° ≈ 35.26°.
        Geo.Point north = Geo.mapSegmentPoint(new Geo.Point(0, 0), new Geo.Point(60, 0), 0.5);
        // Halfway on the map lies north of halfway in latitude.
        assertEquals(35.26, north.lat, 0.01);
    }

    @Test public void addressLineIsTheFirstCandidateThatGivesText() {
        assertEquals("", AddressText.pick(Collections.emptyList()));
        assertEquals("서울특별시 성동구 뚝섬로 273", AddressText.pick(Arrays.asList(
                new AddressText.Candidate(" ", null, null, null, null, null, null),
                new AddressText.Candidate("서울특별시 성동구 뚝섬로 273", "KR", "대한민국", "서울특별시", null, null, null))));
        assertEquals("KR 서울특별시 성동구 성수동", AddressText.pick(Collections.singletonList(
                new AddressText.Candidate(null, "KR", "", "서울특별시", "성동구", "성동구", "성수동"))));
    }
}
