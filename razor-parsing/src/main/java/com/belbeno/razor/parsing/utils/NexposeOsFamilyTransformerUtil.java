/*
 * Maps a free-text Nexpose operating system family to an OperatingSystemValue.Family through one
 * static dictionary section keyed by the OPERATING_SYSTEM_FAMILY raw field. toFamily normalises
 * the input, asks the dictionary whether it has a translation and then looks it up, falling back
 * to UNKNOWN.
 */
package com.belbeno.razor.parsing.utils;

import com.google.common.base.Strings;
import com.belbeno.razor.common.data.OperatingSystemValue;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.RawField;
import com.belbeno.razor.parsing.transformer.Dictionary;

/**
 * Utilities for transforming osfamily fields from nexpose types to their
 * Canonical formats
 */
public final class NexposeOsFamilyTransformerUtil {

    /**
     * The class holds only static members, so no instances are made.
     */
    private NexposeOsFamilyTransformerUtil() {

    }

    /**
     * The section starts from the Family enum constants and adds exact names, contained text and
     * regular expressions. Only the mac pattern carries the (?i) flag, so it matches "Mac" or
     * "MAC" at the start, while ".*VM.*" needs an upper-case VM.
     */
    private static final Dictionary FAMILY_DICTIONARY = Dictionary.builder()
            .putEnumConstants(RawField.OPERATING_SYSTEM_FAMILY, CanonicalField.OPERATING_SYSTEM_FAMILY_TYPE, OperatingSystemValue.Family.class)
            .add("IOS", OperatingSystemValue.Family.EMBEDDED)
            .add("CatOS", OperatingSystemValue.Family.EMBEDDED)
            .add("PIX", OperatingSystemValue.Family.EMBEDDED)
            .add("HP-UX", OperatingSystemValue.Family.UNIX)
            .add("AIX", OperatingSystemValue.Family.UNIX)
            .add("AirPort", OperatingSystemValue.Family.EMBEDDED)
            .add("e-studio", OperatingSystemValue.Family.EMBEDDED)
            .add("NetWare", OperatingSystemValue.Family.EMBEDDED)
            .add("QNX", OperatingSystemValue.Family.EMBEDDED)
            .addContains("laser", OperatingSystemValue.Family.EMBEDDED)
            .addContains("jet", OperatingSystemValue.Family.EMBEDDED)
            .addContains("phone", OperatingSystemValue.Family.MOBILE)
            .addContains("android", OperatingSystemValue.Family.MOBILE)
            .addContains("symbian", OperatingSystemValue.Family.MOBILE)
            .addContains("linux", OperatingSystemValue.Family.LINUX)
            .addContains("os x", OperatingSystemValue.Family.MAC)
            .addContains("bsd", OperatingSystemValue.Family.UNIX)
            .addContains("unix", OperatingSystemValue.Family.UNIX)
            .addContains("vmware", OperatingSystemValue.Family.EMBEDDED)
            .addPattern("^(?i)mac.*", OperatingSystemValue.Family.MAC)
            .addPattern(".*VM.*", OperatingSystemValue.Family.EMBEDDED)
            .build();

    /**
     * Given an OS titled string, convert it to an
     * OperatingSystemValue.Family type
     *
     * @param familyStr a raw OS family type
     * @return returns the operatingSystemValue.Family enum for the family, or Family.UNKNOWN if unknown.
     */
    public static OperatingSystemValue.Family toFamily(String familyStr) {
        // Null becomes empty and surrounding spaces are removed before matching, so "  AIX " is
        // looked up as "AIX" and maps to UNIX.
        String family = Strings.nullToEmpty(familyStr).trim();
        if (FAMILY_DICTIONARY.containsTranslation(RawField.OPERATING_SYSTEM_FAMILY.value(), family)) {
            Dictionary.Entry<?> entry = FAMILY_DICTIONARY.lookup(RawField.OPERATING_SYSTEM_FAMILY.value(), family);
            // The cast relies on the values in this section being Family constants.
            return (OperatingSystemValue.Family) entry.getCanonicalValue();
        }
        return OperatingSystemValue.Family.UNKNOWN;
    }
}
