package com.belbeno.razor.collector.api;

/**
 * Base of all plugin callbacks, so every plugin can report errors and read the agent key and
 * fingerprint whatever its type. decryptConfigurationValue is deprecated; new code should not rely
 * on it.
 */
public interface ICollectorPluginCallback {
    /**
     * Informs the Collector that an unrecoverable error has occurred and indicates the plugin
     * should be restarted after this message is sent.
     *
     * @param msg a descriptive message
     */
    void reportError(String msg);

    /**
     * Informs the Collector that an unrecoverable error has occurred and indicates the plugin
     * should be restarted after this message is sent.
     *
     * @param msg a descriptive message
     * @param cause the exception underlying the error
     */
    void reportError(String msg, Throwable cause);

    /**
     * Returns the agent's key from the configuration file.
     *
     * @return the agent key
     */
    String getAgentKey();

    /**
     * Returns the agent's fingerprint from the configuration file
     *
     * @return the agent fingerprint
     */
    String getFingerprint();

    /**
     * Decrypts an encrypted configuration value.
     *
     * @param value the encrypted value
     * @return the decrypted value
     */
    @Deprecated
    String decryptConfigurationValue(String value);
}
