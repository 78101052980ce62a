/*
 * Copies an incoming stream into token.part under a UUID chosen here, moves it to token.import and
 * returns the token, which open turns back into the File and discard or pruneOlderThan delete.
 * Each save has its own maxBytes, and an optional Budget charges several saves against one shared
 * allowance.
 */
package com.bradevan.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/** Streams incoming data into a private directory under a random token, with a size cap. */
final class PendingImportStore {
    private static final String SUFFIX = ".import";
    private static final String PARTIAL = ".part";
    private final File directory;

    PendingImportStore(File directory) { this.directory = directory; }

    static boolean validToken(String token) {
        return token != null && token.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    }

    private File file(String token, String suffix) {
        if (!validToken(token)) throw new IllegalArgumentException("Invalid import token");
        return new File(directory, token + suffix);
    }

    /**
     * The token is returned only after a full, in-limit copy has been renamed; on failure no token
     * is handed out and the part file is removed.
     */
    String save(InputStream input, int maxBytes, String overflowMessage, Budget budget) throws IOException {
        if (input == null) throw new IOException("파일을 읽지 못했어요.");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("파일을 읽을 저장 공간이 없습니다.");
        String token = UUID.randomUUID().toString();
        File temporary = file(token, PARTIAL);
        File destination = file(token, SUFFIX);
        try {
            try (OutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[8192];
                long total = 0L;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    // The per-file cap is tested before the budget is charged, so the chunk that
                    // breaks maxBytes is not taken from the budget; bytes charged for earlier
                    // chunks are not given back.
                    if (total > maxBytes) throw new LimitException(overflowMessage);
                    if (budget != null) budget.take(count);
                    output.write(buffer, 0, count);
                }
            }
            Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary.toPath());
        }
        return token;
    }

    /**
     * Returns null rather than throwing for a malformed token or a missing file.
     */
    File open(String token) {
        if (!validToken(token)) return null;
        File file = file(token, SUFFIX);
        return file.isFile() ? file : null;
    }

    void discard(String token) {
        if (!validToken(token)) return;
        try {
            Files.deleteIfExists(file(token, SUFFIX).toPath());
            Files.deleteIfExists(file(token, PARTIAL).toPath());
        } catch (IOException ignored) { }
    }

    void pruneOlderThan(long cutoff) {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            // The suffix test guarantees a dot, so lastIndexOf is never -1 here; a failed delete
            // is ignored.
            if ((name.endsWith(SUFFIX) || name.endsWith(PARTIAL))
                    && validToken(name.substring(0, name.lastIndexOf('.'))) && file.isFile()
                    && file.lastModified() < cutoff) file.delete();
        }
    }

    static final class LimitException extends IOException {
        LimitException(String message) { super(message); }
    }

    /** Byte allowance that can be shared across several saves; running out fails with the given message. */
    static final class Budget {
        private long remaining;
        private final String message;

        Budget(long remaining, String message) {
            this.remaining = remaining;
            this.message = message;
        }

        /**
         * Subtracts before checking, so the balance stays negative and every later take throws;
         * e.g. 100 remaining, take(150) leaves -50 and throws.
         */
        void take(int bytes) throws LimitException {
            remaining -= bytes;
            if (remaining < 0) throw new LimitException(message);
        }
    }
}
