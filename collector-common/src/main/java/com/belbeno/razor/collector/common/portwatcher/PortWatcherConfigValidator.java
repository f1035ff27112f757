/*
 * Rejects a PortWatcherConfig before use, throwing ConfigurationException for a bad port or a null
 * protocol or data format, so the factory's switches never meet null.
 */
package com.belbeno.razor.collector.common.portwatcher;

import com.belbeno.razor.collector.api.ConfigurationException;
import com.belbeno.razor.collector.common.validation.ConfigValidationUtils;

public final class PortWatcherConfigValidator {

    private PortWatcherConfigValidator() {
    }

    public static void validate(PortWatcherConfig config) throws ConfigurationException {
        // Runs first, so a config with several bad values reports the port problem.
        ConfigValidationUtils.validatePort(config.getPort());

        if (config.getProtocol() == null) {
            throw new ConfigurationException("protocol", "Value is null");
        }

        if (config.getDataFormat() == null) {
            throw new ConfigurationException("dataFormat", "Value is null");
        }
    }
}
