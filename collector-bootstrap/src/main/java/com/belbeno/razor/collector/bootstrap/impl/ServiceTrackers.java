/*
 * Groups the three OSGi service trackers the bootstrap depends on, so they are opened and closed
 * together. open() must be called before any wait or get, because an unopened tracker sees no
 * services. close() releases them in the reverse order of opening.
 */
package com.belbeno.razor.collector.bootstrap.impl;

import com.belbeno.razor.collector.bootstrap.ICollectorEngine;

import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Tracks the services that the bootstrap waits on: Configuration Admin, the OBR Repository Admin
 * and the Collector Engine.
 */
class ServiceTrackers
{
    private final ServiceTracker<ConfigurationAdmin, ConfigurationAdmin> configurationAdminTracker;
    private final ServiceTracker<RepositoryAdmin, RepositoryAdmin> repositoryAdminTracker;
    private final ServiceTracker<ICollectorEngine, ICollectorEngine> collectorEngineTracker;

    public ServiceTrackers(BundleContext context)
    {
        // A null customizer gives default tracking: the service object itself is tracked.
        this.configurationAdminTracker = new ServiceTracker<>(context, ConfigurationAdmin.class, null);
        this.repositoryAdminTracker = new ServiceTracker<>(context, RepositoryAdmin.class, null);
        this.collectorEngineTracker = new ServiceTracker<>(context, ICollectorEngine.class, null);
    }

    public void open()
    {
        configurationAdminTracker.open();
        repositoryAdminTracker.open();
        collectorEngineTracker.open();
    }

    public void close()
    {
        // Closed in reverse order of open().
        collectorEngineTracker.close();
        repositoryAdminTracker.close();
        configurationAdminTracker.close();
    }

    /**
     * Blocks until a Configuration Admin service is there.
     */
    public ConfigurationAdmin waitForConfigurationAdmin() throws InterruptedException
    {
        // A timeout of 0 makes ServiceTracker wait with no limit, so this can block forever if
        // Configuration Admin never appears.
        return configurationAdminTracker.waitForService(0);
    }

    /**
     * @return the Collector Engine service, or null if none is registered within the time
     */
    public ICollectorEngine waitForCollectorEngine(long millis) throws InterruptedException
    {
        // As with ServiceTracker.waitForService, 0 means wait indefinitely and a negative value is
        // rejected with IllegalArgumentException.
        return collectorEngineTracker.waitForService(millis);
    }

    /**
     * @return the Repository Admin service, or null if none is registered
     */
    public RepositoryAdmin getRepositoryAdmin()
    {
        // Does not block; it returns whatever is tracked at this moment.
        return repositoryAdminTracker.getService();
    }
}
