package com.bradevan.app;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Classifies a user-chosen file and derives its import name. */
final class OpenedFile {
    static final String FARMS = "farms";
    static final String BACKUP = "backup";
    static final String ROUTES = "routes";
    static final int BACKUP_LIMIT = 20_000_000;
    static final int FILE_LIMIT = 2_000_000;
    static final int HEAD_BYTES = 8_192;

    private static final Pattern FORMAT = Pattern.compile(
            "\"format\"\\s*:\\s*\"BloomGPS\\.(backup|farms)\"");

    private OpenedFile() {}

    static String kindFromName(String name) {
        String lower = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        if (lower.endsWith(".bloomgpsb")) return BACKUP;
        if (lower.endsWith(".bradevan")) return FARMS;
        if (lower.endsWith(".gpx")) return ROUTES;
        return null;
    }

    static String kindFromContent(byte[] head, int length) {
        if (head == null || length <= 0) return null;
        String text = new String(head, 0, Math.min(length, head.length), StandardCharsets.UTF_8)
                .replace("\ufeff", "");
        Matcher matcher = FORMAT.matcher(text);
        if (matcher.find()) return BACKUP.equals(matcher.group(1)) ? BACKUP : FARMS;
        if (text.toLowerCase(Locale.ROOT).contains("<gpx")) return ROUTES;
        return null;
    }

    /** Extension is authoritative; content is only used for a missing/unknown label. */
    static String kind(String name, byte[] head, int length) {
        String byName = kindFromName(name);
        return byName != null ? byName : kindFromContent(head, length);
    }

    static int limit(String kind) {
        return BACKUP.equals(kind) ? BACKUP_LIMIT : FILE_LIMIT;
    }

    static String limitMessage(String kind) {
        return BACKUP.equals(kind)
                ? "백업 파일은 20 MB까지 지원합니다."
                : "파일당 2 MB 이하로 가져와 주세요.";
    }

    static String importName(String kind, String originalName) {
        String safe = originalName == null
                ? "" : originalName.trim().replaceAll("[\\\\/:*?\"<>|\\u0000-\\u001f\\u007f]", "_");
        if (kind.equals(kindFromName(safe)) && !safe.startsWith(".")) return safe;
        if (safe.isEmpty()) safe = BACKUP.equals(kind) ? "BradeVan_백업"
                : (FARMS.equals(kind) ? "BradeVan_농사경로" : "경로");
        return safe + (BACKUP.equals(kind) ? ".BloomGPSb" : (FARMS.equals(kind) ? ".BradeVan" : ".gpx"));
    }
}
