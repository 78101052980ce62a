/*
 * Stages text for export as UTF-8 files named by a UUID token in one directory. prepare writes the
 * content to a token.part file under a byte cap, syncs it and renames it to token.utf8. copy then
 * streams that file to a caller's stream, and discard or pruneStale remove it. Every path goes
 * through the token check in file, so only names built from a well-formed lowercase UUID are
 * opened or deleted.
 */
package com.bradevan.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps pending export content in a private directory under a random token
 * until it is copied out or discarded. All IO here is blocking.
 */
final class PendingExportStore {
    private static final String UTF8_SUFFIX = ".utf8";
    private static final String PART_SUFFIX = ".part";
    /**
     * Cap that SizeLimitException recognises to pick the backup-specific message; any other cap
     * gets the general one.
     */
    static final int MAX_BACKUP_BYTES = 20_000_000;

    private final File directory;

    PendingExportStore(File directory) {
        this.directory = directory;
    }

    static String newToken() {
        return UUID.randomUUID().toString();
    }

    /**
     * The token must be a lowercase hyphenated UUID, the form newToken produces; null or anything
     * else, such as a value with a path separator, throws before a File is built.
     */
    private File file(String token, String suffix) {
        if (token == null || !token.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            throw new IllegalArgumentException("Invalid export token");
        }
        return new File(directory, token + suffix);
    }

    void prepare(String token, String content, int maxBytes) throws IOException {
        File finalFile = file(token, UTF8_SUFFIX);
        File partial = file(token, PART_SUFFIX);
        // Quick pre-check on UTF-16 chars; the byte cap itself is enforced by LimitedOutput while
        // encoding, since a char can encode to more than one UTF-8 byte.
        if (content.length() > maxBytes) {
            throw new SizeLimitException(maxBytes);
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("파일을 준비할 저장 공간이 없습니다.");
        }
        // Refuses to overwrite a prepared token, while a leftover partial file is simply truncated
        // by FileOutputStream.
        if (finalFile.exists()) {
            throw new IOException("Export token is already in use");
        }
        try {
            try (FileOutputStream out = new FileOutputStream(partial);
                 Writer writer = new OutputStreamWriter(new LimitedOutput(out, maxBytes), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                // Copies in 4096-char slices; e.g. 10,000 chars go out as 4096, 4096 and 1808.
                for (int offset = 0; offset < content.length(); offset += buffer.length) {
                    int count = Math.min(buffer.length, content.length() - offset);
                    content.getChars(offset, offset + count, buffer, 0);
                    writer.write(buffer, 0, count);
                }
                // Closing the writer flushes the encoder through LimitedOutput, whose close only
                // flushes, so the FileOutputStream stays open for the sync; the try block closes
                // it afterwards.
                writer.close();
                out.getFD().sync();
            }
            // Move only after the partial file is fully written and closed.
            try {
                // ATOMIC_MOVE makes token.utf8 appear complete or not at all; a plain move is the
                // fallback where the file system cannot do that.
                Files.move(partial.toPath(), finalFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(partial.toPath(), finalFile.toPath());
            }
        } finally {
            // After a successful move this finds nothing; after any failure, including
            // SizeLimitException, it removes the half-written file.
            Files.deleteIfExists(partial.toPath());
        }
    }

    File require(String token, int maxBytes) throws IOException {
        File file = file(token, UTF8_SUFFIX);
        if (!file.isFile()) {
            throw new IOException("저장할 원본을 찾지 못했어요. 파일을 다시 저장해 주세요.");
        }
        if (file.length() > maxBytes) {
            throw new IOException("저장할 파일의 용량을 확인해 주세요.");
        }
        return file;
    }

    void copy(String token, int maxBytes, OutputStream out) throws IOException {
        File file = require(token, maxBytes);
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            long total = 0;
            int count;
            // Counts bytes again while streaming, so a file that grew after require's length check
            // still cannot push more than maxBytes into out.
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > maxBytes) throw new IOException("저장할 파일의 용량을 확인해 주세요.");
                out.write(buffer, 0, count);
            }
        }
    }

    void discard(String token) throws IOException {
        Files.deleteIfExists(file(token, UTF8_SUFFIX).toPath());
        Files.deleteIfExists(file(token, PART_SUFFIX).toPath());
    }

    /**
     * Deletes .utf8 and .part files older than olderThanMs whose token is not in keep; e.g.
     * "abc.utf8" fails the token check and is left alone.
     */
    void pruneStale(long olderThanMs, Set<String> keep) throws IOException {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File candidate : files) {
            String name = candidate.getName();
            int suffixStart = name.lastIndexOf('.');
            if (suffixStart < 0) continue;
            String token = name.substring(0, suffixStart);
            String suffix = name.substring(suffixStart);
            if (!suffix.equals(UTF8_SUFFIX) && !suffix.equals(PART_SUFFIX)) continue;
            try {
                file(token, suffix);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            if (candidate.isFile() && !keep.contains(token) && candidate.lastModified() < olderThanMs) {
                Files.deleteIfExists(candidate.toPath());
            }
        }
    }

    static final class SizeLimitException extends IOException {
        SizeLimitException(int maxBytes) {
            super(maxBytes == MAX_BACKUP_BYTES ? "백업 파일은 20 MB까지 지원합니다." : "파일은 2 MB 이하로 저장해 주세요.");
        }
    }

    private static final class LimitedOutput extends FilterOutputStream {
        private final int limit;
        private long written;

        LimitedOutput(OutputStream out, int limit) {
            super(out);
            this.limit = limit;
        }

        /**
         * Counts bytes before passing them on, so a write crossing the limit throws without
         * writing any of it; e.g. limit 10 with 8 written rejects a 3-byte write.
         */
        private void reserve(int count) throws IOException {
            if (written + count > limit) throw new SizeLimitException(limit);
            written += count;
        }

        @Override
        public void write(int b) throws IOException {
            reserve(1);
            out.write(b);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            reserve(length);
            out.write(buffer, offset, length);
        }

        /**
         * Only flushes, leaving the wrapped stream open for the caller to sync and close.
         */
        @Override
        public void close() throws IOException {
            flush();
        }
    }
}
