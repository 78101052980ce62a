/*
 * Exercises MainActivity and OpenFileActivity under Robolectric along the paths a user takes with
 * files: a file viewed or shared from another app, export through a create-document picker, and a
 * multi-file pick. Fixture files are written into a TemporaryFolder. Results are checked through
 * form text read after labels with Host, through toasts, and through the pending-imports and
 * pending-exports folders ending empty. handOn returns the intent that OpenFileActivity starts, or
 * null when it only shows a toast, so a test can feed that intent to MainActivity as a launch or
 * new intent.
 */
package com.bradevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Files opened from other apps or picked on the screen, and exports. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * One named waypoint plus a named route of three points, the first of them named; the import
     * tests expect only the three route points and the route name.
     */
    private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\"><metadata><time>2026</time></metadata>"
            + "<wpt lat=\"1\" lon=\"1\"><name>쉼터</name></wpt><rte><name>한강 산책</name>"
            + "<rtept lat=\"37.51\" lon=\"127.01\"><name>출발</name></rtept><rtept lat=\"37.52\" lon=\"127.02\"/>"
            + "<rtept lat=\"37.53\" lon=\"127.03\"/></rte></gpx>";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Field initializers run for each test instance, so every test gets a fresh launcher-built
     * screen.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
            app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    private final MainActivity screen = controller.get();

    private File file(String name, String content) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** What OpenFileActivity hands on for an intent from another app; null when it refuses. */
    private Intent handOn(Intent intent) throws Exception {
        // Cleared so that a toast or started activity left by an earlier step cannot end the wait.
        ShadowToast.reset();
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(OpenFileActivity.class, intent).setup();
        // The wait ends on whichever comes first: a started activity or a toast.
        Host.await(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        // Robolectric returns null when nothing was started, which is the refusal case.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent view(File file) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        // Fails if the manifest stops routing a viewed file to OpenFileActivity.
        assertEquals(OpenFileActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return view;
    }

    private static String text(Activity activity, String label) {
        return Host.<TextView>after(activity, label).getText().toString();
    }

    /**
     * Checks one export end to end: exactly one file is staged in pending-exports before the
     * picker answers, the result URI receives the content, the saved toast appears, and the staged
     * file is gone.
     */
    private File exported(String button, String expectedName) throws Exception {
        Host.click(screen, button);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals(expectedName, picker.getStringExtra(Intent.EXTRA_TITLE));
        File pending = new File(app.getNoBackupFilesDir(), "pending-exports");
        assertEquals(1, pending.list().length);
        File target = folder.newFile(expectedName);
        ShadowToast.reset();
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        Host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("파일을 저장했어요.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pending.list().length);
        return target;
    }

    @Test public void gpxOpenedFromAnotherAppFillsTheRouteForm() throws Exception {
        MainActivity opened = Robolectric.buildActivity(MainActivity.class,
                handOn(view(file("walk.gpx", GPX)))).setup().get();

        assertEquals("한강 산책", text(opened, "경로 이름"));
        // Route points appear one "lat,lon" line per point, in route order.
        assertEquals("37.51,127.01\n37.52,127.02\n37.53,127.03", text(opened, MovementTest.POINTS));
        assertEquals("경로를 가져왔어요: 한강 산책 (3개 지점)", ShadowToast.getTextOfLatestToast());
        // The import leaves no file behind in pending-imports.
        assertEquals(0, new File(app.getNoBackupFilesDir(), "pending-imports").list().length);
    }

    @Test public void filesThatCannotBeImportedChangeNothing() throws Exception {
        Intent shared = new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("notes.txt", "hello")));
        // A .txt shared with a generic type is refused before MainActivity is started.
        assertNull(handOn(shared));
        assertEquals("Bloom GPS에서 가져올 수 있는 파일이 아니에요. (.BradeVan, .BloomGPSb, .gpx)",
                ShadowToast.getTextOfLatestToast());

        // Saved so the end of the test can prove that neither failed import touched the route.
        String route = text(screen, MovementTest.POINTS);
        // Truncated JSON with an accepted extension reaches the screen but fails to parse.
        controller.newIntent(handOn(view(file("broken.BradeVan", "{\"format\": \"BloomGPS.farms\", \"points\": ["))));
        assertEquals("파일 내용을 읽지 못했어요.", ShadowToast.getTextOfLatestToast());
        // An import intent whose token finds no staged file.
        controller.newIntent(new Intent(OpenFileActivity.ACTION_OPEN_IMPORT)
                .putExtra(OpenFileActivity.EXTRA_KIND, OpenedFile.ROUTES)
                .putExtra(OpenFileActivity.EXTRA_TOKEN, "00000000-0000-0000-0000-000000000000"));
        assertEquals("가져올 파일을 찾지 못했어요.", ShadowToast.getTextOfLatestToast());
        assertEquals(route, text(screen, MovementTest.POINTS));
    }

    @Test public void exportedFilesOpenAgainToTheSameRouteAndSettings() throws Exception {
        // The last point lies next to the prime meridian, where a plain double prints as -5.0E-4.
        String points = "37.51,127.01,5,30\n37.52,127.02,0,40,1\n51.47,-0.0005";
        // Non-default settings, so the backup restore below can be told apart from the defaults.
        Host.type(screen, "경로 이름", "농장 A");
        Host.type(screen, MovementTest.POINTS, points);
        Host.<Spinner>after(screen, "알림음 종류").setSelection(2);
        Host.<CheckBox>after(screen, "정지 알림").setChecked(false);

        File farm = exported("농사경로 내보내기", "농장 A.BradeVan");
        File backup = exported("백업 내보내기", "BradeVan_백업.BloomGPSb");
        File gpx = exported("GPX 내보내기", "농장 A.gpx");
        // GPX export writes five decimals, so -0.0005 appears as -0.00050 and not in exponent
        // form.
        assertTrue(new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8).contains("lat=\"51.47\" lon=\"-0.00050\""));

        // The form is reset so each re-import has to bring its values back.
        Host.type(screen, "경로 이름", "");
        Host.type(screen, MovementTest.POINTS, "");
        Host.<Spinner>after(screen, "알림음 종류").setSelection(0);
        Host.<CheckBox>after(screen, "정지 알림").setChecked(true);
        controller.newIntent(handOn(view(gpx)));
        // GPX import keeps only latitude and longitude, drops the speed and wait columns, and
        // prints the last longitude as a plain double.
        assertEquals("37.51,127.01\n37.52,127.02\n51.47,-5.0E-4", text(screen, MovementTest.POINTS));
        controller.newIntent(handOn(view(farm)));
        assertEquals("농장 A", text(screen, "경로 이름"));
        // The farm file restores the point text exactly, extra columns included.
        assertEquals(points, text(screen, MovementTest.POINTS));

        Host.type(screen, MovementTest.POINTS, "");
        // The backup still imports when it is viewed with a generic MIME type.
        controller.newIntent(handOn(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(backup), "application/octet-stream")));
        assertEquals("백업을 복원했어요.", ShadowToast.getTextOfLatestToast());
        assertEquals(points, text(screen, MovementTest.POINTS));
        assertEquals(2, Host.<Spinner>after(screen, "알림음 종류").getSelectedItemPosition());
        assertFalse(Host.<CheckBox>after(screen, "정지 알림").isChecked());
    }

    @Test public void pickingTwoFilesOnTheScreenImportsBoth() throws Exception {
        // The backup sets a vibration style, a route name and laps; the GPX picked after it
        // replaces the route name, while laps and vibration style stay.
        File backup = file("settings.BloomGPSb", "{\"format\": \"BloomGPS.backup\", \"settings\": "
                + "{\"stopVibrationStyle\": 1, \"routeName\": \"옛 경로\", \"laps\": \"3\"}}");
        Host.click(screen, "파일 가져오기");
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The backup comes first in the clip and the GPX second.
        ClipData picked = ClipData.newRawUri("", Uri.fromFile(backup));
        picked.addItem(new ClipData.Item(Uri.fromFile(file("walk.gpx", GPX))));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, result);
        // The route points from the GPX mark the end of both imports.
        Host.await(() -> "37.51,127.01\n37.52,127.02\n37.53,127.03".equals(text(screen, MovementTest.POINTS)));

        assertEquals("한강 산책", text(screen, "경로 이름"));
        assertEquals("3", text(screen, "반복 횟수 (0 = 무제한)"));
        assertEquals(1, Host.<Spinner>after(screen, "진동 종류").getSelectedItemPosition());
    }
}
