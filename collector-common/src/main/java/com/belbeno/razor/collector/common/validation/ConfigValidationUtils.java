/*
 * Checks collector port and host name settings, throwing ConfigurationException with the setting's
 * name and a message at the first failed check.
 */
package com.belbeno.razor.collector.common.validation;

import com.belbeno.razor.collector.api.ConfigurationException;
import com.belbeno.razor.common.data.HostNameValue;

public final class ConfigValidationUtils {

    public final static int MIN_PORT = 1;
    public final static int MAX_PORT = 65535;

    private ConfigValidationUtils() {
    }

    /**
     * Null is rejected first, so the unboxing in the range test can't throw; the range is
     * inclusive, so 0 fails and 65535 passes.
     */
    public static void validatePort(Integer port) throws ConfigurationException {
        if (port == null) {
            throw new ConfigurationException("port", "Value is null");
        }
        if (port < MIN_PORT || port > MAX_PORT) {
            throw new ConfigurationException("port", "Invalid port value: " + port);
        }
    }

    public static void validateHostname(String hostname) throws ConfigurationException {
        if (hostname == null) {
            throw new ConfigurationException("hostname", "Value is null");
        }
        // HostNameValue.isValid decides validity only after null has been ruled out.
        if (!HostNameValue.isValid(hostname)) {
            throw new ConfigurationException("hostName", "Invalid host name: " + hostname);
        }
    }

}
