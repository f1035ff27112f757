package com.belbeno.razor.common.data;

/**
 * Marks a session boundary; only the start and end are represented.
 */
public enum SessionAction {
    /**
     * Indicates the start of a session.
     */
    INITIATE,

    /**
     * Indicates the end of a session.
     */
    TERMINATE,
}
