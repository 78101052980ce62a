/*
 * Turns a latitude and longitude into one address line through the platform Geocoder and delivers
 * it to the caller's callback on the main thread. Results are cached by rounded coordinate, and
 * whichever of the geocoder result, its error or an 8-second timeout is posted first is the only
 * one delivered.
 */
package com.bradevan.app;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Resolves a coordinate into an address line without putting blocking geocoding on the UI thread. */
final class SelectedAddressResolver {
    static final int RESULTS = 5;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Access-ordered map that drops its least recently used entry once it holds more than 32.
     */
    private final Map<String, String> cache = new LinkedHashMap<String, String>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) { return size() > 32; }
    };
    private boolean closed;

    SelectedAddressResolver(Context context) { this.context = context.getApplicationContext(); }

    void resolve(double latitude, double longitude, Consumer<String> callback) {
        // Invalid coordinates or a closed resolver return without ever calling callback.
        if (closed || !Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) return;
        // Rounds to six decimals, so 37.5665, 126.978 becomes "37.566500,126.978000".
        String key = String.format(Locale.ROOT, "%.6f,%.6f", latitude, longitude);
        // A hit calls back at once on the calling thread, not through main.
        if (cache.containsKey(key)) { callback.accept(cache.get(key)); return; }
        AtomicBoolean delivered = new AtomicBoolean();
        // delivered lets one posted result through; empty lines are not cached, so a failed lookup
        // is tried again next time.
        Consumer<String> finish = address -> main.post(() -> {
            if (closed || !delivered.compareAndSet(false, true)) return;
            if (!address.isEmpty()) cache.put(key, address);
            callback.accept(address);
        });
        Runnable timeout = () -> finish.accept("");
        main.postDelayed(timeout, 8_000L);
        if (!Geocoder.isPresent()) { finish.accept(""); return; }
        Geocoder geocoder = new Geocoder(context, Locale.KOREAN);
        try {
            // API 33 and up takes a listener; older levels block, so the call runs on the single
            // worker thread.
            if (Build.VERSION.SDK_INT >= 33) {
                geocoder.getFromLocation(latitude, longitude, RESULTS, new Geocoder.GeocodeListener() {
                    @Override public void onGeocode(List<Address> addresses) { finish.accept(line(addresses)); }
                    @Override public void onError(String errorMessage) { finish.accept(""); }
                });
            } else {
                worker.execute(() -> {
                    try { finish.accept(line(geocoder.getFromLocation(latitude, longitude, RESULTS))); }
                    catch (Exception failed) { finish.accept(""); }
                });
            }
        } catch (RuntimeException failed) { finish.accept(""); }
    }

    static String line(List<Address> addresses) {
        if (addresses == null || addresses.isEmpty()) return "";
        List<AddressText.Candidate> candidates = new ArrayList<>();
        for (Address source : addresses) if (source != null) {
            // Uses the first address line when there is one, otherwise null, beside the structured
            // fields given to AddressText.pick.
            candidates.add(new AddressText.Candidate(source.getMaxAddressLineIndex() >= 0 ? source.getAddressLine(0) : null,
                    source.getCountryCode(), source.getCountryName(), source.getAdminArea(), source.getSubAdminArea(),
                    source.getLocality(), source.getSubLocality()));
        }
        return AddressText.pick(candidates);
    }

    /**
     * Removing main callbacks drops pending timeouts and queued results, and shutdownNow
     * interrupts a running lookup.
     */
    void close() { closed = true; main.removeCallbacksAndMessages(null); worker.shutdownNow(); cache.clear(); }
}
