/*
 * Stand-in: the collector engine bundle comes from the collector server and is not rebuilt. Its
 * start only logs what it reads through the bootstrap callback.
 */
package com.belbeno.razor.collector.engine;

import com.belbeno.razor.collector.bootstrap.ICollectorEngine;

import java.util.logging.Logger;

public class CollectorEngine implements ICollectorEngine
{
    private static final Logger LOGGER = Logger.getLogger(CollectorEngine.class.getPackage().getName());

    private final String version;
    private IBootstrapCallback bootstrapCallback;

    public CollectorEngine(String version)
    {
        this.version = version;
    }

    @Override
    public void start()
    {
        LOGGER.info("Collector engine " + version + " started: server URL " + bootstrapCallback.getServerUrl()
            + ", agent key " + bootstrapCallback.getAgentKey() + ", fingerprint " + bootstrapCallback.getFingerprint());
    }

    @Override
    public void setBootstrapCallback(IBootstrapCallback bootstrapCallback)
    {
        this.bootstrapCallback = bootstrapCallback;
    }

    /**
     * @return the callback through which this engine asks the bootstrap for updates
     */
    public IBootstrapCallback getBootstrapCallback()
    {
        return bootstrapCallback;
    }
}
