package com.bradevan.app;

/** Rejects requests whose session id is blank or no longer matches the expected one. */
final class MotionSessionGuard {
    static void requireStop(String currentSessionId, String expectedSessionId) {
        // A null current id passes; only a blank or different id throws.
        if (currentSessionId != null && (currentSessionId.trim().isEmpty()
                || !currentSessionId.equals(expectedSessionId))) {
            throw new IllegalStateException("모의 위치가 변경되었어요. 상태를 확인한 뒤 다시 시도해 주세요.");
        }
    }
}
