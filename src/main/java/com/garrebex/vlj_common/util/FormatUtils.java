package com.garrebex.vlj_common.util;

import java.util.Locale;

/**
 * Formats values for messages.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /** A byte count as "512 B", "1.5 KB", "12.3 MB" or "1.2 GB" (1 KB = 1024 B). */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }
}
