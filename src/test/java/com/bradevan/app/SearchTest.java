/*
 * Drives place search and the address line through MainActivity. Search requests go over HTTPS to
 * SearchServer, which is started before each test. Reverse geocoding goes through a Geocoder
 * shadow whose answers the test releases in the order it chooses.
 */
package com.bradevan.app;

import static org.junit.Assert.assertEquals;
import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Place search and the address line, with the search stand-in from stubs/ under the real host name. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SearchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity screen;

    @Before public void start() throws Exception {
        // start() returns at once when the server is already running, so calling it before every
        // test reuses one server.
        SearchServer.start();
        screen = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    private String shown(String label) {
        return Host.<TextView>after(screen, label).getText().toString();
    }

    @Test public void searchPutsTheFoundPlaceOnTheScreen() throws Exception {
        Host.type(screen, "장소 이름", "해운대");
        Host.click(screen, "장소 검색");
        // The found place's name appears in the view right after the search button. The search
        // finishes off the main thread, hence the wait before checking.
        TextView place = (TextView) Host.views(screen).get(Host.views(screen).indexOf(Host.button(screen, "장소 검색")) + 1);
        Host.await(() -> place.length() > 0);
        assertEquals("해운대해수욕장", place.getText().toString());
        assertEquals("35.158698, 129.160384", shown(MovementTest.COORDINATE));

        // A query that matches no place gives a toast and keeps the coordinate from the previous
        // search.
        Host.type(screen, "장소 이름", "없는 곳");
        Host.click(screen, "장소 검색");
        Host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("검색 결과가 없어요.", ShadowToast.getTextOfLatestToast());
        assertEquals("35.158698, 129.160384", shown(MovementTest.COORDINATE));
    }

    /** Robolectric's Geocoder with one known address a coordinate, answered when the test says, newest first. */
    @Implements(Geocoder.class)
    public static class KnownAddress {
        /**
         * Pending answers. add(0, …) puts each new one first, so running the list answers the
         * latest request before the earlier ones.
         */
        static final List<Runnable> ANSWERS = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected void getFromLocation(double latitude, double longitude, int results, Geocoder.GeocodeListener listener) {
            Address known = new Address(Locale.KOREAN);
            // Latitudes above 37.6 get one address and others get another, so the answers to the
            // two coordinates below can be told apart.
            known.setAddressLine(0, latitude > 37.6 ? "서울특별시 노원구 상계동" : "서울특별시 성동구 뚝섬로 273");
            ANSWERS.add(0, () -> listener.onGeocode(Collections.singletonList(known)));
        }
    }

    @Test @Config(shadows = KnownAddress.class)
    public void addressLineFollowsTheChosenCoordinate() {
        Host.type(screen, MovementTest.COORDINATE, "37.5443, 127.0374");
        Host.click(screen, "위치 유지");
        // The first coordinate's answer comes after the second one's and must not replace it.
        Host.type(screen, MovementTest.COORDINATE, "37.65, 127.06");
        Host.click(screen, "좌표로 이동");
        // This answers 37.65, 127.06 first and 37.5443, 127.0374 second. The line after the
        // coordinate field must still show the address for the later coordinate.
        KnownAddress.ANSWERS.forEach(Runnable::run);
        Host.run();
        assertEquals("서울특별시 노원구 상계동",
                ((TextView) Host.views(screen).get(Host.views(screen).indexOf(Host.after(screen, MovementTest.COORDINATE)) + 1)).getText().toString());
    }
}
