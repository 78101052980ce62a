/*
 * Builds the whole screen in code, binds each text field to a preference key, and saves those
 * fields and the stop settings to the preferences file that MotionService also uses. A start
 * request is encoded as a URI, parked with ServiceCommandHandoff and sent to MotionService as a
 * token. Live controls act on MotionService.instance only while it reports itself active. Imported
 * files are copied by OpenFileActivity into PendingImportStore under a token, then read, applied
 * by kind and discarded. Exports are staged in PendingExportStore under a token that survives
 * recreation until the document picker answers. File, network and pruning work runs on one
 * background thread, and results come back through runOnUiThread.
 */
package com.bradevan.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The app's screen: starts every movement through MotionService and steers the running one, keeps
 * the route form and the stop settings, imports and exports route files and backups, and looks up
 * places and addresses.
 */
public final class MainActivity extends Activity {
    /**
     * Request codes that tell onActivityResult which picker answered: the multi-file import picker
     * or the create-document picker used by exports.
     */
    private static final int PICK_FILES = 1;
    private static final int CREATE_DOCUMENT = 2;
    /**
     * These three arrays are indexed by spinner position, so their order must match the item order
     * given to choice() in build(). For example, the second shapeEnd item maps to "repeat". A
     * spinner item without a matching entry here would make save() or start() index past the
     * array.
     */
    private static final String[] ENDS = {"stop", "repeat", "pingpong"};
    private static final String[] RETURNS = {"teleport", "straight", "reverse"};
    private static final String[] APPS = {"bloom", "pikmin", "none"};
    /**
     * The order is the preference order used in gpx(): route points, then track points, then
     * waypoints.
     */
    private static final List<String> POINT_TAGS = Arrays.asList("rtept", "trkpt", "wpt");

    /**
     * Bound to the main looper, so refresh and showStatus run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs every queued job in submission order: startup pruning, place search, import
     * copies and export writes. Jobs therefore never overlap, and a later job waits behind an
     * earlier slow one.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /** The text fields by their settings key; all of them are saved, and restored at create. */
    private final Map<String, EditText> form = new LinkedHashMap<>();
    private SharedPreferences settings;
    private PendingImportStore imports;
    private PendingExportStore exports;
    private SelectedAddressResolver resolver;
    private LinearLayout screen;
    private EditText query;
    private TextView address, place, status, previewLine;
    private Spinner shapeEnd, returnMode, soundStyle, vibrationStyle, stopApp;
    private CheckBox sound, vibration;
    private ImageView appIcon;
    private Button pause;
    private SeekBar seek;
    /**
     * Session id that showStatus last displayed, or null when nothing is running. The stop button
     * passes it to MotionService.stop.
     */
    private String shownSession;
    /** The coordinate whose address the screen waits for; answers for earlier ones are dropped. */
    private Geo.Point addressed;
    /**
     * Token of the staged export that waits for the create-document result. It is null when no
     * export is pending.
     */
    private String exportToken;
    /**
     * Byte limit the staged export was prepared with. saveExport passes it again to
     * PendingExportStore.copy.
     */
    private int exportLimit;
    /**
     * Set while load() writes into the widgets. setChecked and setSelection can fire the listeners
     * that call save(), and this flag makes those calls return before they store a half-loaded
     * form.
     */
    private boolean loading;

    /**
     * Reschedules itself every second. onResume posts it and onPause removes it, so status polling
     * runs only while the screen is in front.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            showStatus();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * One listener shared by every spinner. Any change is saved at once, and a change of the
     * stop-app choice also redraws its icon.
     */
    private final AdapterView.OnItemSelectedListener chosen = new AdapterView.OnItemSelectedListener() {
        @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            save();
            if (parent == stopApp) showIcon();
        }

        @Override public void onNothingSelected(AdapterView<?> parent) { }
    };

    /**
     * The order matters here. The stores and settings must exist first, build() must create the
     * widgets before load() fills them, and the incoming import must be applied last so the route
     * it sets replaces the restored form.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences(MotionService.PREFS, MODE_PRIVATE);
        imports = new PendingImportStore(new File(getNoBackupFilesDir(), "pending-imports"));
        exports = new PendingExportStore(new File(getNoBackupFilesDir(), "pending-exports"));
        resolver = new SelectedAddressResolver(this);
        // An export whose document picker is still open keeps its content across recreation.
        if (savedInstanceState != null) {
            exportToken = savedInstanceState.getString("exportToken");
            exportLimit = savedInstanceState.getInt("exportLimit");
        }
        // 86,400,000 ms is 24 × 60 × 60 × 1000, so staged files older than one day count as stale.
        long stale = System.currentTimeMillis() - 86_400_000L;
        // The export whose picker may still be open after recreation is excluded from pruning.
        // Otherwise its content could be deleted before saveExport copies it.
        Set<String> keep = exportToken == null ? Collections.emptySet() : Collections.singleton(exportToken);
        io.execute(() -> {
            imports.pruneOlderThan(stale);
            try {
                exports.pruneStale(stale, keep);
            } catch (IOException ignored) {
                // A copy that cannot be deleted now is tried again at the next start.
            }
        });
        build();
        load();
        askPermissions();
        // On recreation the launching intent has already been applied and its staged file
        // discarded, so it is not applied again.
        if (savedInstanceState == null) importFrom(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent instead of the one that first created
        // the activity.
        setIntent(intent);
        importFrom(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        // Posted without delay, so the status is correct as soon as the screen returns.
        handler.post(refresh);
    }

    @Override protected void onPause() {
        handler.removeCallbacks(refresh);
        // Saving on pause stores the edits before the service reads the preferences at a scheduled
        // stop or the process is ended.
        save();
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("exportToken", exportToken);
        outState.putInt("exportLimit", exportLimit);
    }

    @Override protected void onDestroy() {
        StopFeedback.stopPreview();
        resolver.close();
        // Already queued jobs still run after shutdown, but new submissions are refused.
        io.shutdown();
        super.onDestroy();
    }

    /**
     * Views are added to screen in call order, so the order of calls below is the order on screen.
     * field() also registers each input under its preference key.
     */
    private void build() {
        screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setPadding(dp(12), dp(12), dp(12), dp(12));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(screen);
        setContentView(scroll);

        field("coordinate", "좌표 (위도, 경도)", InputType.TYPE_CLASS_TEXT);
        address = label("");
        label("장소 이름");
        query = new EditText(this);
        screen.addView(query);
        row(button("장소 검색", v -> search()));
        place = label("");
        field("speed", "속도 (km/h)", InputType.TYPE_CLASS_NUMBER);
        field("stopMinutes", "N분 뒤 정지 (0 = 사용 안 함)", InputType.TYPE_CLASS_NUMBER);
        row(button("위치 유지", v -> start("hold")), button("나선 산책", v -> start("spiral")));
        field("radius", "나선 최대 반경 (m)", InputType.TYPE_CLASS_NUMBER);
        shapeEnd = choice("도형 끝에서", "멈춤", "반복", "왕복");
        row(button("도형 따라 이동", v -> start("shape")));

        label("경로 (도형은 같은 지점을 윤곽으로 씁니다)");
        field("routeName", "경로 이름", InputType.TYPE_CLASS_TEXT);
        field("points", "지점: 한 줄에 하나, 위도,경도[,대기 초[,다음 구간 km/h[,다음 구간 즉시 이동 0/1]]]",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        field("laps", "반복 횟수 (0 = 무제한)", InputType.TYPE_CLASS_NUMBER);
        returnMode = choice("복귀 방식", "순간 이동", "직선 복귀", "역방향 복귀");
        field("returnSpeed", "복귀 속도 (km/h, 비우면 마지막 구간 속도)", InputType.TYPE_CLASS_NUMBER);
        row(button("경로 이동", v -> start("route")));

        label("조이스틱");
        // A 180 dp round pad whose touches go to steer(). Its measured size in pixels gives the
        // centre and radius used there.
        View pad = new View(this);
        ShapeDrawable disc = new ShapeDrawable(new OvalShape());
        disc.getPaint().setColor(0xFF90A4AE);
        pad.setBackground(disc);
        pad.setOnTouchListener(this::steer);
        screen.addView(pad, new LinearLayout.LayoutParams(dp(180), dp(180)));

        label("진행 중인 이동");
        status = label("");
        // Kept in a field so showStatus can switch its label between pause and resume.
        pause = button("일시정지", v -> live(s -> s.command(s::togglePause)));
        row(button("속도 변경", v -> live(s -> {
                    // The speed is parsed on the UI thread before the command is queued, so a
                    // parse error reaches live() and is shown instead of reaching the engine.
                    double speed = MotionService.number(text("speed"), s.engine.speedKmh);
                    s.command(() -> s.engine.setSpeed(speed));
                })), pause,
                button("좌표로 이동", v -> live(s -> {
                    // If the coordinate does not parse, the exception ends the lambda before any
                    // command is sent or an address is looked up.
                    Geo.Point at = MotionService.point(text("coordinate"));
                    s.command(() -> s.engine.relocate(at));
                    showAddress(at);
                })));
        label("경로 위치 이동");
        seek = new SeekBar(this);
        // A maximum of 1000 makes progress / 1000.0 a share from 0 to 1 in steps of 0.1 %.
        seek.setMax(1000);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) { }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            // The seek is sent only when the finger lifts, so dragging does not queue one command
            // per step.
            @Override public void onStopTrackingTouch(SeekBar bar) {
                live(s -> s.command(() -> seek(s.engine, bar.getProgress() / 1000.0)));
            }
        });
        screen.addView(seek);
        // The lap target is set inside the queued command from the engine's current count. With 2
        // laps completed, the target becomes 3, so the movement stops when the lap in progress
        // ends.
        row(button("이번 회차 후 정지", v -> live(s -> s.command(
                () -> s.engine.stopAfterLaps = s.engine.completedLaps + 1))),
                button("정지", v -> live(s -> s.stop(shownSession))));
        previewLine = label("");

        label("정지 알림");
        sound = check("정지 알림음");
        soundStyle = choice("알림음 종류", "벨", "차임", "부드러운 소리");
        row(button("알림음 미리듣기", v -> preview("sound", soundStyle)));
        vibration = check("정지 진동");
        vibrationStyle = choice("진동 종류", "짧게", "두 번", "길게");
        row(button("진동 미리보기", v -> preview("vibration", vibrationStyle)));
        stopApp = choice("정지 후 열 앱", "이 앱", "피크민", "열지 않음");
        appIcon = new ImageView(this);
        screen.addView(appIcon, new LinearLayout.LayoutParams(dp(48), dp(48)));

        label("파일");
        // Any file type, several at once. The result comes back to onActivityResult as PICK_FILES.
        row(button("파일 가져오기", v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_FILES)));
        row(button("GPX 내보내기", v -> export(OpenedFile.ROUTES)),
                button("농사경로 내보내기", v -> export(OpenedFile.FARMS)),
                button("백업 내보내기", v -> export(OpenedFile.BACKUP)));
    }

    private TextView label(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        screen.addView(view);
        return view;
    }

    /**
     * The label comes first and then the input. The key becomes both the form map key and the
     * preference key, and the map keeps insertion order, so save and load walk the fields in
     * screen order.
     */
    private void field(String key, String label, int inputType) {
        label(label);
        EditText input = new EditText(this);
        input.setInputType(inputType);
        screen.addView(input);
        form.put(key, input);
    }

    private Button button(String text, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(click);
        return button;
    }

    /**
     * A width of 0 with weight 1 gives every view in the row an equal share of the width.
     */
    private void row(View... views) {
        LinearLayout row = new LinearLayout(this);
        for (View view : views) {
            row.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        screen.addView(row);
    }

    private Spinner choice(String label, String... items) {
        label(label);
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items));
        spinner.setOnItemSelectedListener(chosen);
        screen.addView(spinner);
        return spinner;
    }

    private CheckBox check(String text) {
        CheckBox box = new CheckBox(this);
        box.setText(text);
        box.setOnCheckedChangeListener((view, checked) -> save());
        screen.addView(box);
        return box;
    }

    /**
     * Converts density-independent units to pixels. For example, at density 2.75, dp(12) rounds
     * 33.0 to 33 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Trimmed text of the field registered under key in build().
     */
    private String text(String key) {
        return form.get(key).getText().toString().trim();
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Locale.US keeps a point as the decimal separator, so a comma can only be the separator
     * between the two numbers. For example, 37.5665, 126.978 becomes "37.566500, 126.978000".
     */
    private static String coordinate(Geo.Point point) {
        return String.format(Locale.US, "%.6f, %.6f", point.lat, point.lon);
    }

    /**
     * Asks only for permissions not yet granted. The notification permission is requested only
     * from API 33, where it became a runtime permission. When nothing is missing, no request is
     * made.
     */
    private void askPermissions() {
        List<String> wanted = new ArrayList<>(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION));
        if (Build.VERSION.SDK_INT >= 33) wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        wanted.removeIf(permission -> checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        if (!wanted.isEmpty()) requestPermissions(wanted.toArray(new String[0]), 0);
    }

    /** Saves the form and the stop settings, which MotionService reads at a scheduled stop. */
    private void save() {
        // Listener calls during load() are ignored here.
        if (loading) return;
        SharedPreferences.Editor edit = settings.edit();
        for (Map.Entry<String, EditText> field : form.entrySet()) {
            // The raw untrimmed text is stored, so load() restores exactly what was typed.
            edit.putString(field.getKey(), field.getValue().getText().toString());
        }
        // Spinners are stored as positions, except the stop app, which is stored by its APPS name
        // so load() can look it up with indexOf.
        edit.putInt("shapeEnd", shapeEnd.getSelectedItemPosition())
                .putInt("returnMode", returnMode.getSelectedItemPosition())
                .putBoolean(MotionService.STOP_SOUND, sound.isChecked())
                .putInt(MotionService.STOP_SOUND_STYLE, soundStyle.getSelectedItemPosition())
                .putBoolean(MotionService.STOP_VIBRATION, vibration.isChecked())
                .putInt(MotionService.STOP_VIBRATION_STYLE, vibrationStyle.getSelectedItemPosition())
                .putString(MotionService.STOP_APP, APPS[stopApp.getSelectedItemPosition()])
                .apply();
    }

    /**
     * Each field takes its saved value. When none is saved, it falls back to the defaults of a
     * fresh MotionEngine, to "1" for laps, or to "".
     */
    private void load() {
        loading = true;
        MotionEngine defaults = new MotionEngine();
        Map<String, String> initial = new HashMap<>();
        initial.put("coordinate", coordinate(defaults.position));
        // The cast truncates the default speed. For example, 4.8 would show as "4".
        initial.put("speed", String.valueOf((int) defaults.speedKmh));
        initial.put("laps", "1");
        for (Map.Entry<String, EditText> field : form.entrySet()) {
            field.getValue().setText(settings.getString(field.getKey(), initial.getOrDefault(field.getKey(), "")));
        }
        select(shapeEnd, settings.getInt("shapeEnd", 0));
        select(returnMode, settings.getInt("returnMode", 0));
        sound.setChecked(settings.getBoolean(MotionService.STOP_SOUND, true));
        select(soundStyle, settings.getInt(MotionService.STOP_SOUND_STYLE, 0));
        vibration.setChecked(settings.getBoolean(MotionService.STOP_VIBRATION, true));
        select(vibrationStyle, settings.getInt(MotionService.STOP_VIBRATION_STYLE, 0));
        // A saved name missing from APPS gives indexOf -1, which select() clamps to the first
        // item.
        select(stopApp, Arrays.asList(APPS).indexOf(settings.getString(MotionService.STOP_APP, "bloom")));
        loading = false;
        // Called after loading is cleared, so the icon always matches the restored stop-app
        // choice.
        showIcon();
    }

    /**
     * Clamps into the spinner's range. For example, position 7 on a 3-item spinner becomes 2, and
     * -1 becomes 0.
     */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(Math.max(0, Math.min(spinner.getCount() - 1, position)));
    }

    private void showIcon() {
        String data = StopAppLauncher.icon(this, APPS[stopApp.getSelectedItemPosition()]);
        // The icon arrives as text. Only the part after the first comma is Base64-decoded, and
        // without a comma indexOf gives -1 and the whole string is decoded. An empty string leaves
        // the view without an image.
        byte[] png = data.isEmpty() ? new byte[0]
                : Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
        appIcon.setImageBitmap(png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length));
    }

    /**
     * A style or channel that StopFeedback rejects is shown as a toast.
     */
    private void preview(String channel, Spinner style) {
        try {
            StopFeedback.preview(this, channel, style.getSelectedItemPosition());
        } catch (IllegalArgumentException e) {
            toast(e.getMessage());
        }
    }

    /** Hands a start request to MotionService; what it refuses it shows itself. */
    private void start(String mode) {
        // Saved first, so the stop settings the service reads later match what is on screen.
        save();
        try {
            Geo.Point at = MotionService.point(text("coordinate"));
            // Uri.Builder encodes each value. Fields are sent as typed, including empty ones, and
            // the service is left to validate them.
            Uri.Builder url = new Uri.Builder().scheme("bradevan").authority("start")
                    .appendQueryParameter("mode", mode)
                    .appendQueryParameter("lat", String.valueOf(at.lat))
                    .appendQueryParameter("lon", String.valueOf(at.lon))
                    .appendQueryParameter("speed", text("speed"))
                    .appendQueryParameter("stopMinutes", text("stopMinutes"));
            if ("spiral".equals(mode)) url.appendQueryParameter("radius", text("radius"));
            if ("shape".equals(mode)) {
                waypoints(url, false);
                url.appendQueryParameter("end", ENDS[shapeEnd.getSelectedItemPosition()]);
            }
            if ("route".equals(mode)) {
                waypoints(url, true);
                url.appendQueryParameter("name", text("routeName"))
                        .appendQueryParameter("laps", text("laps"))
                        .appendQueryParameter("return", RETURNS[returnMode.getSelectedItemPosition()])
                        .appendQueryParameter("returnSpeed", text("returnSpeed"));
            }
            // Only the short token travels in the intent, while the full request URI is kept by
            // ServiceCommandHandoff.
            String token = ServiceCommandHandoff.put(url.build().toString());
            startForegroundService(new Intent(this, MotionService.class)
                    .putExtra(ServiceCommandHandoff.EXTRA, token));
            showAddress(at);
        } catch (IllegalArgumentException e) {
            toast(e.getMessage());
        }
    }

    private List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (String line : text("points").split("\n")) if (!line.trim().isEmpty()) lines.add(line.trim());
        return lines;
    }

    /**
     * Splits the points field, one waypoint a line as lat,lon[,wait s[,speed km/h to next[,instant
     * to next 0/1]]], into the request's points, waits, speeds and instant lists. A list is sent
     * only when some line gives it; a line that leaves its speed out takes the general speed.
     */
    private void waypoints(Uri.Builder url, boolean route) {
        // Example with the lines "1,2,5,10" and "3,4": points becomes "1,2;3,4", waits becomes
        // ["5","0"], speeds becomes ["10"] and instant becomes ["0"]. Timed and paced are true and
        // jumps is false, so a route request gets waits=5,0 and speeds=10 and no instant list.
        List<String> points = new ArrayList<>(), waits = new ArrayList<>(),
                speeds = new ArrayList<>(), instant = new ArrayList<>();
        boolean timed = false, paced = false, jumps = false;
        List<String> lines = lines();
        for (int i = 0; i < lines.size(); i++) {
            // The pattern absorbs spaces around commas, and the -1 limit keeps trailing empty
            // fields. For example, "1,2," yields three parts: the empty third part takes the
            // default wait of 0, yet it still marks the list as given.
            String[] parts = lines.get(i).split("\\s*,\\s*", -1);
            // A line without a comma is sent as "value," with an empty longitude, and the service
            // is left to reject it.
            points.add(parts[0] + "," + (parts.length > 1 ? parts[1] : ""));
            waits.add(part(parts, 2, "0"));
            timed |= parts.length > 2;
            // The last waypoint has no following segment, so the speed and instant lists end up
            // one entry shorter than the points list.
            if (i == lines.size() - 1) break;
            speeds.add(part(parts, 3, text("speed")));
            paced |= parts.length > 3;
            instant.add(part(parts, 4, "0"));
            jumps |= parts.length > 4;
        }
        url.appendQueryParameter("points", TextUtils.join(";", points));
        // Instant jumps are sent for shapes as well, while waits and speeds are sent only for
        // routes.
        if (jumps) url.appendQueryParameter("instant", TextUtils.join(",", instant));
        if (timed && route) url.appendQueryParameter("waits", TextUtils.join(",", waits));
        if (paced && route) url.appendQueryParameter("speeds", TextUtils.join(",", speeds));
    }

    private static String part(String[] parts, int index, String fallback) {
        return parts.length > index && !parts[index].isEmpty() ? parts[index] : fallback;
    }

    /** Runs a live control on the running movement; what the engine refuses is shown. */
    private void live(Consumer<MotionService> control) {
        // Refuses with a toast when no service instance exists or it is idle. Afterwards the
        // status is refreshed right away instead of waiting for the next tick.
        MotionService service = MotionService.instance;
        if (service == null || !service.isActive()) {
            toast("진행 중인 이동이 없어요.");
            return;
        }
        try {
            control.accept(service);
        } catch (IllegalArgumentException | IllegalStateException e) {
            toast(e.getMessage());
        }
        showStatus();
    }

    /** The touch's offset from the pad's centre gives the heading (up is north) and strength. */
    private boolean steer(View pad, MotionEvent event) {
        int action = event.getActionMasked();
        // Lifting or cancelling the touch releases the joystick. Every other action, including
        // moves, updates it.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            live(s -> s.command(s.engine::releaseJoystick));
            return true;
        }
        double dx = event.getX() - pad.getWidth() / 2.0, dy = event.getY() - pad.getHeight() / 2.0;
        // Screen y grows downward, so -dy points north. A touch straight above the centre (dx 0,
        // dy -90) gives atan2(0, 90) = 0°, and one to the right (dx 90, dy 0) gives 90°.
        double heading = Math.toDegrees(Math.atan2(dx, -dy));
        // Distance from the centre divided by the pad's half-size. The rim of the disc gives 1.0,
        // and a touch in a corner of the square view can reach about 1.41.
        double strength = Math.hypot(dx, dy) / (Math.min(pad.getWidth(), pad.getHeight()) / 2.0);
        live(s -> s.command(() -> s.engine.joystick(heading, strength)));
        return true;
    }

    /**
     * Maps a share of the whole way, the forward route and then the straight return leg when there
     * is one, to a waypoint, a point inside a segment or a point on the return leg.
     */
    static void seek(MotionEngine engine, double share) {
        // Example with legs of 300 m and 100 m and a 200 m return, 600 m in all. A share of 0.75
        // gives 450 m, which is past the 400 m forward, so seekReturnSegment(0.25) is called. A
        // share of 0.5 gives 300 m, which uses up leg 0 exactly, leaving 0 m in leg 1, so
        // seekWaypoint(1) is called.
        List<Geo.Point> route = engine.getRoute();
        double[] legs = new double[Math.max(0, route.size() - 1)];
        double forward = 0;
        for (int i = 0; i < legs.length; i++) {
            legs[i] = Geo.distance(route.get(i), route.get(i + 1));
            forward += legs[i];
        }
        // The return leg counts only when the engine travels back and there are at least two
        // points.
        double back = engine.travelsBack() && route.size() > 1
                ? Geo.distance(route.get(route.size() - 1), route.get(0)) : 0;
        double at = share * (forward + back);
        // A zero-length return, with the last point on the first, never takes this branch, which
        // also avoids dividing by zero.
        if (at > forward && back > 0) {
            engine.seekReturnSegment((at - forward) / back);
            return;
        }
        for (int i = 0; i < legs.length; i++) {
            if (at < legs[i]) {
                if (at <= 0) engine.seekWaypoint(i); else engine.seekSegment(i, at / legs[i]);
                return;
            }
            at -= legs[i];
        }
        // Reached when the share covers the whole forward way, for example a share of 1 without a
        // return leg. An empty route falls back to waypoint 0.
        engine.seekWaypoint(Math.max(0, route.size() - 1));
    }

    private void showStatus() {
        MotionService service = MotionService.instance;
        boolean active = service != null && service.isActive();
        // Updated on every tick, so the stop button always names the session currently on screen.
        shownSession = active ? service.sessionId() : null;
        if (!active) {
            status.setText("진행 중인 이동이 없어요.");
            previewLine.setText("");
            return;
        }
        MotionEngine engine = service.engine;
        status.setText(service.state.status + " · " + coordinate(engine.position)
                + " · 세션 " + service.sessionId());
        pause.setText(engine.paused ? "계속" : "일시정지");
        // Samples the next 60 seconds. Its last sample is shown as the expected position.
        List<MotionEngine.MotionSample> samples = engine.preview(60);
        previewLine.setText("60초 뒤 예상 위치: " + coordinate(samples.get(samples.size() - 1).point));
    }

    private void showAddress(Geo.Point at) {
        address.setText("");
        // Answers are matched by object identity, so a newer request drops an older answer even
        // when both have the same numbers.
        addressed = at;
        resolver.resolve(at.lat, at.lon, line -> {
            if (addressed == at) address.setText(line);
        });
    }

    private void search() {
        // Asks the public OpenStreetMap search for at most one result. The query is URL-encoded,
        // and the request runs on the io thread.
        String url = "https://nominatim.openstreetmap.org/search?format=jsonv2&limit=1&q="
                + Uri.encode(query.getText().toString().trim());
        io.execute(() -> {
            String failure;
            try {
                JSONArray results = new JSONArray(SearchTransport.read(url));
                if (results.length() > 0) {
                    JSONObject first = results.getJSONObject(0);
                    Geo.Point at = new Geo.Point(first.getDouble("lat"), first.getDouble("lon"));
                    // Uses the short name when there is one, and otherwise the full display name.
                    String name = first.optString("name").isEmpty()
                            ? first.optString("display_name") : first.optString("name");
                    runOnUiThread(() -> {
                        form.get("coordinate").setText(coordinate(at));
                        place.setText(name);
                        showAddress(at);
                        save();
                    });
                    // Returning here skips the failure toast below.
                    return;
                }
                failure = "검색 결과가 없어요.";
            } catch (IOException e) {
                failure = e.getMessage();
            } catch (JSONException e) {
                failure = "검색 결과를 읽지 못했어요.";
            }
            // Copied into an effectively final local so the lambda can capture it.
            String message = failure;
            runOnUiThread(() -> toast(message));
        });
    }

    private void importFrom(Intent intent) {
        // Only intents carrying the open-import action are handled. Their extras give the kind,
        // the original file name and the staging token.
        if (intent == null || !OpenFileActivity.ACTION_OPEN_IMPORT.equals(intent.getAction())) return;
        applyImport(intent.getStringExtra(OpenFileActivity.EXTRA_KIND),
                intent.getStringExtra(OpenFileActivity.EXTRA_NAME),
                intent.getStringExtra(OpenFileActivity.EXTRA_TOKEN));
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every create-document result goes to saveExport, including a cancel with a null target,
        // so the staged copy is always discarded.
        if (requestCode == CREATE_DOCUMENT) {
            saveExport(resultCode == RESULT_OK && data != null ? data.getData() : null);
            return;
        }
        if (requestCode != PICK_FILES || resultCode != RESULT_OK || data == null) return;
        List<Uri> picked = new ArrayList<>();
        // Several picked files arrive as ClipData, and a single file arrives only as getData.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) picked.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) {
            picked.add(data.getData());
        }
        // One allowance for the whole pick, so several files together stay within the backup limit.
        PendingImportStore.Budget budget = new PendingImportStore.Budget(OpenedFile.BACKUP_LIMIT,
                "한 번에 20 MB까지 가져올 수 있어요.");
        io.execute(() -> {
            for (Uri uri : picked) {
                try {
                    // Returns kind, name and token in that order. Each file is applied as soon as
                    // it is copied, in pick order, and one failing file does not stop the rest.
                    String[] copied = OpenFileActivity.copy(getContentResolver(), uri, imports, budget);
                    runOnUiThread(() -> applyImport(copied[0], copied[1], copied[2]));
                } catch (Exception e) {
                    String message = OpenFileActivity.failure(e);
                    runOnUiThread(() -> toast(message));
                }
            }
        });
    }

    /** Reads an import waiting under token, applies it by its kind and discards it. */
    private void applyImport(String kind, String name, String token) {
        // The staged file is discarded in finally, whether applying succeeds, fails to parse or is
        // not found.
        try {
            File file = imports.open(token);
            if (file == null) throw new IOException("가져올 파일을 찾지 못했어요.");
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // Any kind other than backup or farms is treated as GPX.
            toast(OpenedFile.BACKUP.equals(kind) ? restore(content)
                    : OpenedFile.FARMS.equals(kind) ? farm(content) : gpx(content, name));
        } catch (IOException e) {
            toast(e.getMessage());
        } catch (JSONException | XmlPullParserException | RuntimeException e) {
            toast("파일 내용을 읽지 못했어요.");
        } finally {
            imports.discard(token);
        }
    }

    /** Route points in document order: rtept, else trkpt, else wpt; the first name outside them. */
    private String gpx(String content, String fileName) throws IOException, XmlPullParserException {
        // Points are kept per tag, so a file mixing tags still uses a single kind.
        Map<String, List<String>> found = new HashMap<>();
        String name = null;
        // True inside a point element, so the point's own name is not taken as the route name.
        boolean inPoint = false;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(content));
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String tag = parser.getName();
            if (event == XmlPullParser.START_TAG && POINT_TAGS.contains(tag)) {
                found.computeIfAbsent(tag, key -> new ArrayList<>()).add(
                        Double.parseDouble(parser.getAttributeValue(null, "lat")) + ","
                                + Double.parseDouble(parser.getAttributeValue(null, "lon")));
                inPoint = true;
            } else if (event == XmlPullParser.END_TAG && POINT_TAGS.contains(tag)) {
                inPoint = false;
            } else if (event == XmlPullParser.START_TAG && "name".equals(tag) && !inPoint && name == null) {
                name = parser.nextText().trim();
            }
        }
        // Only the first present list is used. For example, a file with both waypoints and track
        // points imports just the track points, and all track segments are joined into one list.
        List<String> points = found.getOrDefault("rtept", found.getOrDefault("trkpt", found.get("wpt")));
        if (points == null) throw new IllegalArgumentException("no points");
        // Without a name, the file name minus a case-insensitive .gpx ending is used, so
        // "Walk.GPX" becomes "Walk".
        String title = name != null && !name.isEmpty() ? name
                : (fileName == null ? "" : fileName.replaceFirst("(?i)\\.gpx$", ""));
        setRoute(title, points);
        return "경로를 가져왔어요: " + title + " (" + points.size() + "개 지점)";
    }

    private String farm(String content) throws JSONException {
        JSONObject farm = new JSONObject(content);
        // Content without the expected format marker is rejected before anything changes.
        if (!"BloomGPS.farms".equals(farm.optString("format"))) throw new JSONException("format");
        JSONArray lines = farm.getJSONArray("points");
        List<String> points = new ArrayList<>();
        // Point lines are taken as written, so their waits and speeds come back into the form as
        // they were exported.
        for (int i = 0; i < lines.length(); i++) points.add(lines.getString(i));
        setRoute(farm.optString("name"), points);
        return "농사경로를 가져왔어요: " + farm.optString("name") + " (" + points.size() + "개 지점)";
    }

    /** Every saved setting and the route form; nothing changes unless the whole file reads. */
    private String restore(String content) throws JSONException {
        // Parsing and the format check come before the editor is opened. Keys missing from the
        // backup keep their current values, because nothing is cleared.
        JSONObject backup = new JSONObject(content);
        if (!"BloomGPS.backup".equals(backup.optString("format"))) throw new JSONException("format");
        JSONObject saved = backup.getJSONObject("settings");
        SharedPreferences.Editor edit = settings.edit();
        for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = saved.get(key);
            // Booleans and ints keep their type. Any other value, such as a long or a double, is
            // stored as its string form.
            if (value instanceof Boolean) edit.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) edit.putInt(key, (Integer) value);
            else edit.putString(key, String.valueOf(value));
        }
        // load() then refills every widget from the restored preferences.
        edit.apply();
        load();
        return "백업을 복원했어요.";
    }

    private void setRoute(String name, List<String> points) {
        // Writes straight into the form and saves, so an import replaces the current route.
        form.get("routeName").setText(name);
        form.get("points").setText(TextUtils.join("\n", points));
        save();
    }

    /** Prepares the content under a new token, then lets the user pick the document for it. */
    private void export(String kind) {
        // Saved first, so a backup includes what is on screen and route exports read the current
        // text.
        save();
        try {
            boolean backup = OpenedFile.BACKUP.equals(kind);
            String content = backup ? backup() : OpenedFile.FARMS.equals(kind) ? farmFile() : gpxFile();
            // Backups get their own byte limit, while routes and farm routes share the file limit.
            int limit = backup ? PendingExportStore.MAX_BACKUP_BYTES : OpenedFile.FILE_LIMIT;
            String token = PendingExportStore.newToken();
            // An earlier staged export is discarded only after the new one is staged. If staging
            // fails, exportToken still names the earlier one.
            exports.prepare(token, content, limit);
            if (exportToken != null) exports.discard(exportToken);
            exportToken = token;
            exportLimit = limit;
            // The GPX export gets its own MIME type, and the others are plain byte streams. The
            // suggested title comes from OpenedFile.importName, with the route name left out for
            // backups.
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(OpenedFile.ROUTES.equals(kind) ? "application/gpx+xml" : "application/octet-stream")
                    .putExtra(Intent.EXTRA_TITLE, OpenedFile.importName(kind, backup ? null : text("routeName"))),
                    CREATE_DOCUMENT);
        } catch (IOException | IllegalArgumentException e) {
            toast(e.getMessage());
        } catch (JSONException e) {
            toast("파일을 준비하지 못했어요.");
        }
    }

    private String gpxFile() {
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<gpx version=\"1.1\" creator=\"BradeVan\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
                .append("<rte><name>").append(TextUtils.htmlEncode(text("routeName"))).append("</name>\n");
        for (String line : lines()) {
            // Only the first two fields of each line are used, so waits and speeds are dropped
            // from GPX. A line without a comma is passed whole to the coordinate parser, and an
            // unparsable line aborts the export.
            String[] parts = line.split(",", 3);
            Geo.Point point = MotionService.point(parts.length < 2 ? line : parts[0] + "," + parts[1]);
            // Plain decimals, as GPX wants: a double near 0 would otherwise print as 5.0E-4.
            gpx.append("<rtept lat=\"").append(BigDecimal.valueOf(point.lat).toPlainString())
                    .append("\" lon=\"").append(BigDecimal.valueOf(point.lon).toPlainString()).append("\"/>\n");
        }
        return gpx.append("</rte>\n</gpx>\n").toString();
    }

    private String farmFile() throws JSONException {
        // Points are written as whole lines, so their waits, speeds and instant flags are kept.
        return new JSONObject().put("format", "BloomGPS.farms").put("name", text("routeName"))
                .put("points", new JSONArray(lines())).toString(2);
    }

    private String backup() throws JSONException {
        JSONObject saved = new JSONObject();
        // Every preference in the shared file is included, values written by the service among
        // them.
        for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) saved.put(entry.getKey(), entry.getValue());
        return new JSONObject().put("format", "BloomGPS.backup").put("settings", saved).toString(2);
    }

    /** Copies the prepared export into the picked document; the prepared copy goes either way. */
    private void saveExport(Uri target) {
        // The token is cleared before anything else, so a repeated or late result finds nothing to
        // save.
        String token = exportToken;
        int limit = exportLimit;
        // The picker has answered by now, so pruning may remove this copy from here on.
        exportToken = null;
        if (token == null) return;
        io.execute(() -> {
            String message = null;
            if (target != null) {
                // Try-with-resources closes the target stream even when the copy fails.
                try (OutputStream out = getContentResolver().openOutputStream(target)) {
                    if (out == null) throw new IOException("파일을 저장하지 못했어요.");
                    exports.copy(token, limit, out);
                    message = "파일을 저장했어요.";
                } catch (IOException e) {
                    message = e.getMessage();
                } catch (RuntimeException e) {
                    // Failures other than IOException from the content provider get a generic
                    // message.
                    message = "파일을 저장하지 못했어요.";
                }
            }
            try {
                // The staged copy is removed whether or not the save worked.
                exports.discard(token);
            } catch (IOException ignored) {
                // pruneStale removes it at a later start.
            }
            String told = message;
            // A cancelled picker leaves message null, so no toast is shown.
            if (told != null) runOnUiThread(() -> toast(told));
        });
    }
}
