package com.belbeno.razor.collector.api;

/**
 * With reportError(String, Throwable) inherited, a call like reportError("msg", null) is ambiguous
 * and needs a cast to pick an overload.
 */
public interface IPluginFactoryCallback extends ICollectorPluginCallback {
    /**
     * Informs the Collector that an unrecoverable error has occurred.
     *
     * @param pluginType the type of failed plugin
     * @param msg a descriptive message
     */
    public void reportError(String pluginType, String msg);

    /**
     * Informs the Collector that an unrecoverable error has occurred.
     *
     * @param pluginType the type of failed plugin
     * @param msg a descriptive message
     * @param cause the exception underlying the error
     */
    public void reportError(String pluginType, String msg, Throwable cause);

}
