package com.belbeno.razor.collector.api;

public enum PluginStatus {
    /**
     * Only three states; getStatus returns null instead when none is known yet.
     */
    RUNNING,
    FATAL_ERROR, // plugin encountered a fatal error - user can try to restart plugin
    STOPPED // only used for manually stopped (disabled) plugins
}
