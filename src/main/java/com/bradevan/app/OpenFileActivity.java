/*
 * Handles VIEW and SEND intents by taking the shared URI, copying it on a background thread into a
 * PendingImportStore under the no-backup directory, classifying it with OpenedFile, and then
 * relaunching MainActivity with kind, name and token extras. Once MainActivity starts, the stored
 * copy's token belongs to it. If copying, classifying or launching fails, the copy is discarded
 * and a toast explains why. copy and failure are static and take the resolver, store and budget as
 * arguments.
 */
package com.bradevan.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads an external Bloom file into private storage before opening the main UI. */
public final class OpenFileActivity extends Activity {
    static final String ACTION_OPEN_IMPORT = "com.bradevan.app.action.OPEN_IMPORT";
    static final String EXTRA_KIND = "openImportKind";
    static final String EXTRA_NAME = "openImportName";
    static final String EXTRA_TOKEN = "openImportToken";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance finishes at once, so recreating the activity never starts a second
        // copy of the same file.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        Uri source = incoming(getIntent());
        if (source == null) {
            done("가져올 파일을 찾지 못했어요.");
            return;
        }

        PendingImportStore store = new PendingImportStore(
                new File(getNoBackupFilesDir(), "pending-imports"));
        // The copy and file read run off the main thread. Results and errors come back through
        // runOnUiThread, because startActivity and Toast run there.
        new Thread(() -> {
            try {
                String[] copied = copy(getContentResolver(), source, store, null);
                runOnUiThread(() -> {
                    // NEW_TASK with CLEAR_TOP and SINGLE_TOP reuses an existing MainActivity at
                    // the top of its task, delivering the import through onNewIntent instead of
                    // stacking a new instance.
                    Intent launch = new Intent(this, MainActivity.class)
                            .setAction(ACTION_OPEN_IMPORT)
                            .putExtra(EXTRA_KIND, copied[0])
                            .putExtra(EXTRA_NAME, copied[1])
                            .putExtra(EXTRA_TOKEN, copied[2])
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(launch);
                        finish();
                    } catch (RuntimeException e) {
                        store.discard(copied[2]);
                        done("Bloom GPS를 열지 못했어요. 다시 시도해 주세요.");
                    }
                });
            } catch (Exception e) {
                String message = failure(e);
                runOnUiThread(() -> done(message));
            }
        }, "BloomOpenFile").start();
    }

    /**
     * Copies source into store and returns its kind, import name and token. A budget can span
     * several copies; null means only the size limits apply.
     */
    static String[] copy(ContentResolver resolver, Uri source, PendingImportStore store,
            PendingImportStore.Budget budget) throws IOException {
        // token stays null until save succeeds, so the catch block discards only a copy that
        // really exists.
        String token = null;
        try {
            String name = displayName(resolver, source);
            try (InputStream input = resolver.openInputStream(source)) {
                if (input == null) throw new IOException("파일을 읽지 못했어요.");
                // The kind is not known yet, so the copy is capped at the largest limit, which is
                // for backups. The kind-specific limit is checked at the size check below. For
                // example, a 5 MB .gpx passes here but is then rejected against the 2 MB file
                // limit.
                token = store.save(input, OpenedFile.BACKUP_LIMIT,
                        OpenedFile.limitMessage(OpenedFile.BACKUP), budget);
            }

            String kind;
            File copied = store.open(token);
            // The header is sniffed from the private copy because the source stream has already
            // been consumed. An empty file returns -1, which is clamped to 0 so kindFromContent
            // returns null.
            byte[] head = new byte[OpenedFile.HEAD_BYTES];
            int read;
            try (InputStream input = new FileInputStream(copied)) {
                read = Math.max(0, input.read(head));
            }
            // The extension decides the kind, and content sniffing is used only when the name
            // carries none of the three known extensions.
            kind = OpenedFile.kind(name, head, read);
            if (kind == null) throw new IOException(
                    "Bloom GPS에서 가져올 수 있는 파일이 아니에요. "
                            + "(.BradeVan, .BloomGPSb, .gpx)");
            if (copied.length() > OpenedFile.limit(kind)) {
                throw new IOException(OpenedFile.limitMessage(kind));
            }
            // The order of kind, import name and token matches how onCreate reads copied[0..2]
            // into the launch extras.
            return new String[] {kind, OpenedFile.importName(kind, name), token};
        } catch (IOException | RuntimeException e) {
            // The copy is discarded and the same exception is rethrown, so failure can still turn
            // it into text.
            if (token != null) store.discard(token);
            throw e;
        }
    }

    /** The text shown for a failed copy. */
    static String failure(Exception e) {
        // A SecurityException typically means the sender's URI grant did not let this app read the
        // file.
        if (e instanceof SecurityException) {
            return "파일을 읽을 권한이 없어요. 파일을 저장한 뒤 다시 열어 주세요.";
        }
        // The IOExceptions thrown in copy carry user-facing text shown as is.
        return e.getMessage() != null ? e.getMessage() : "파일을 읽지 못했어요.";
    }

    private static Uri incoming(Intent intent) {
        if (intent == null) return null;
        // VIEW carries the file as intent data. SEND carries it in EXTRA_STREAM, which uses the
        // typed getter on API 33 and later.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) return intent.getData();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri stream;
            if (Build.VERSION.SDK_INT >= 33) {
                stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            } else {
                stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
            if (stream != null) return stream;
            // Some senders attach the file only through ClipData, so the first item's URI is the
            // fallback.
            if (intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
                return intent.getClipData().getItemAt(0).getUri();
            }
        }
        return null;
    }

    private static String displayName(ContentResolver resolver, Uri uri) {
        // file: URIs have no provider to query, so the last path segment serves as the name.
        if ("file".equals(uri.getScheme())) return uri.getLastPathSegment();
        try (Cursor cursor = resolver.query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
            // Fall through to the provider-defined path segment.
        }
        // This is also reached when the cursor is null, empty or has a null name.
        return uri.getLastPathSegment();
    }

    private void done(String message) {
        // The application context lets the toast outlive this activity, which finishes immediately
        // after.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        finish();
    }
}
