/*
 * Tells whether the JVM runs on Windows by checking the os.name system property.
 */
package com.belbeno.razor.collector.common;

import java.util.Locale;

public final class OperatingSystemUtils {

    private OperatingSystemUtils() {
    }

    /**
     * @return true when this JVM runs on Windows
     */
    public static boolean isWindows() {
        // A missing property defaults to "", giving false; Locale.US keeps the lowercasing
        // independent of the default locale.
        return System.getProperty("os.name", "").toLowerCase(Locale.US).startsWith("windows");
    }
}
