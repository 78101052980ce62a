/*
 * Keeps launch URLs in a static, class-locked map under fresh UUID tokens, so a service command
 * handed the token can claim its URL once with take.
 */
package com.bradevan.app;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Holds pending start requests under random tokens so a service command can
 * pick up its own request. Only the newest few requests are kept.
 */
final class ServiceCommandHandoff {
    static final String EXTRA = "commandToken";
    private static final Map<String, String> PENDING = new LinkedHashMap<>();
    static final int MAX_PENDING = 4;

    private ServiceCommandHandoff() { }

    static synchronized String put(String launchUrl) {
        if (launchUrl == null || launchUrl.isEmpty()) {
            throw new IllegalArgumentException("시작 요청이 비어 있어요.");
        }
        String token = UUID.randomUUID().toString();
        PENDING.put(token, launchUrl);
        Iterator<String> tokens = PENDING.keySet().iterator();
        // Evicts the oldest insertions until at most MAX_PENDING remain; e.g. the fifth put drops
        // the first token, whose later take returns null.
        while (PENDING.size() > MAX_PENDING && tokens.hasNext()) {
            tokens.next();
            tokens.remove();
        }
        return token;
    }

    static synchronized String take(String token) {
        // Removing on read makes each token usable once; a second take returns null.
        return token == null ? null : PENDING.remove(token);
    }

    static synchronized void discard(String token) {
        if (token != null) PENDING.remove(token);
    }

    static synchronized int pendingCount() { return PENDING.size(); }

    static synchronized void clearForTest() { PENDING.clear(); }
}
