package com.belbeno.razor.common.data;

/**
 * Open statuses are split by severity; a resolved infection carries none.
 */
public enum VirusInfectionStatus {

    /**
     * The infection has been resolved.
     */
    RESOLVED,

    /**
     * The infection is open and severe.
     */
    OPEN_CRITICAL,

    /**
     * The infection is open and not severe.
     */
    OPEN_NON_CRITICAL,
}
