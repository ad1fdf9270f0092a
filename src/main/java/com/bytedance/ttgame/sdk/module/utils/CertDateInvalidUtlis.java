package com.bytedance.ttgame.sdk.module.utils;

public final class CertDateInvalidUtlis {
    private static final String[] MARKERS = {
            "CertificateExpiredException", "CertificateNotYetValidException",
            "timestamp check failed", "certificate expired", "certificate not valid",
            "NotAfter:", "NotBefore:"
    };

    private CertDateInvalidUtlis() {
    }

    /**
     * True when an error message says a server certificate was outside its validity dates, which
     * usually means the device clock is wrong.
     */
    public static boolean isCertDateInvalid(String message) {
        if (message == null) {
            return false;
        }
        String lower = message.toLowerCase();
        for (String marker : MARKERS) {
            if (lower.contains(marker.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
