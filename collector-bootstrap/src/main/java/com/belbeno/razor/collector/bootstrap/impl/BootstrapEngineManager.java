/*
 * Finds or installs the collector engine service and starts it, then acts as the engine's callback
 * for settings and updates. bootstrapEngine first waits for an engine already registered in OSGi.
 * If none appears, deployEngine pulls the highest version of the configured engine bundle from an
 * OBR repository through RepositoryAdmin, and then it waits again. All settings are read from the
 * shared ConfigurationManager on each use, so a repository URL or symbolic name stored through the
 * callback is used by the next deploy. updateEngine does the deploy and restart on a separate
 * thread.
 */
package com.belbeno.razor.collector.bootstrap.impl;

import com.belbeno.razor.collector.bootstrap.BundleHelperService;
import com.belbeno.razor.collector.bootstrap.ICollectorEngine;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.apache.felix.bundlerepository.Resolver;
import org.apache.felix.bundlerepository.Resource;
import org.osgi.framework.Version;

public class BootstrapEngineManager implements ICollectorEngine.IBootstrapCallback
{
    private static final JavaLogHelper.Logger LOGGER = JavaLogHelper.getLogger(BootstrapEngineManager.class);
    /**
     * 5000 ms. getEngine can wait twice, so one failed bootstrapEngine call takes about 10 s plus
     * deploy time.
     */
    private static final long ENGINE_SERVICE_WAIT_TIME = TimeUnit.SECONDS.toMillis(5);

    private final ConfigurationManager configManager;
    private final ServiceTrackers serviceTrackers;
    private final BundleHelperService bundleHelperService;

    public BootstrapEngineManager(ConfigurationManager configManager, ServiceTrackers serviceTrackers, BundleHelperService bundleHelperService)
    {
        this.configManager = configManager;
        this.serviceTrackers = serviceTrackers;
        this.bundleHelperService = bundleHelperService;
    }

    /**
     * Returns false when no engine service appeared, and BootstrapProcess retries on false. The
     * callback is set before start, so it is already in place when the engine starts.
     */
    public boolean bootstrapEngine() throws InterruptedException
    {
        LOGGER.info("Starting bootstrap of Collector Engine");

        ICollectorEngine engine = getEngine();

        if (engine == null)
        {
            LOGGER.error("Failed to obtain implementation of Collector Engine");
            return false;
        }

        engine.setBootstrapCallback(this);
        LOGGER.info("starting collector-engine");
        engine.start();
        return true;
    }

    /**
     * Obtains an implementation of the Collector Engine Service.
     *
     * First tries to get the implementation from OSGi. If can't find it, will install an engine based on existing
     * bootstrap configuration properties.
     *
     * @return engine instance
     * @throws InterruptedException
     */
    private ICollectorEngine getEngine() throws InterruptedException
    {
        ICollectorEngine collectorEngine = serviceTrackers.waitForCollectorEngine(ENGINE_SERVICE_WAIT_TIME);

        if (collectorEngine != null)
        {
            return collectorEngine;
        }

        // There is no collector engine service present, deploy one based on existing bootstrap values and wait for
        // it.
        deployEngine(null);

        // deployEngine's result is not checked here; a failed deploy shows up as null after this
        // second wait.
        collectorEngine = serviceTrackers.waitForCollectorEngine(ENGINE_SERVICE_WAIT_TIME);
        return collectorEngine;
    }

    /**
     * Returns true only when a matching resource was found and resolve and deploy completed. A
     * null version means the highest version available. Every exception is logged and reported as
     * false; an interrupt keeps the thread's flag set.
     */
    private boolean deployEngine(Version version)
    {
        RepositoryAdmin repositoryAdmin = serviceTrackers.getRepositoryAdmin();

        try
        {
            // A missing URL is thrown as an exception so that the shared catch below logs it and
            // the method returns false.
            final String repositoryUrl = configManager.getProperty(ConfigAdminKey.BOOTSTRAP_REPOSITORY_URL);

            if (repositoryUrl == null)
            {
                throw new IllegalStateException("obrUrl has not been initialized");
            }

            // No collector-engine present and we have a repository to use, load the collector-engine bundle
            LOGGER.info("Installing collector from " + repositoryUrl);
            repositoryAdmin.addRepository(new URL(repositoryUrl));

            Resolver resolver = repositoryAdmin.resolver();

            // Find the engine symbolicname in config
            String engineSymbolicName = getEngineSymbolicName();
            // This is an OSGi LDAP-style filter. With the default config it is
            // "(symbolicname=com.belbeno.razor.collector.engine)".
            String filterExpr = "(symbolicname=" + engineSymbolicName + ")";
            // discoverResources can return several resources, for example one per available
            // version of the engine bundle.
            Resource[] discoveredVersions = repositoryAdmin.discoverResources(filterExpr);

            Resource resource;
            // A null version comes from getEngine's first install and takes the newest. A version
            // from updateEngine must match exactly; if that version is absent, nothing is
            // installed.
            if (version == null)
            {
                resource = findMostRecentVersion(discoveredVersions);
            }
            else
            {
                resource = findExactVersion(version, discoveredVersions);
            }

            if (resource != null)
            {
                LOGGER.info("Installing " + resource.getSymbolicName() + " version " + resource.getVersion());
                resolver.add(resource);

                // resolve runs before deploy on the same resolver, which holds only the chosen
                // resource.
                bundleHelperService.resolve(resolver);
                bundleHelperService.deploy(resolver);

                return true;
            }

            LOGGER.error("Failed to find collector engine resource in repository");
            LOGGER.error("Repo: " + repositoryUrl + " Filter: " + filterExpr);
        }
        catch (Exception ex)
        {
            LOGGER.error("Failed to deploy collector engine", ex);
            // The generic catch also takes InterruptedException. Setting the flag again lets
            // BootstrapProcess's loop see the interrupt.
            if (ex instanceof InterruptedException)
            {
                Thread.currentThread().interrupt();
            }
        }

        return false;
    }

    private String getEngineSymbolicName() throws IOException
    {
        return configManager.getProperty(ConfigAdminKey.BOOTSTRAP_ENGINE_SYMBOLICNAME);
    }

    /**
     * Version.equals compares major, minor, micro and qualifier, so 1.2.0 matches a resource at
     * 1.2.0 but not one at 1.2.0.beta. A null version or an empty array gives null, and the first
     * equal resource wins.
     */
    private static Resource findExactVersion(Version version, Resource[] resources)
    {
        if (version == null)
        {
            return null;
        }

        if (resources == null || resources.length == 0)
        {
            return null;
        }

        for (Resource resource : resources)
        {
            if (version.equals(resource.getVersion()))
            {
                return resource;
            }
        }

        return null;
    }

    /**
     * Linear scan that keeps the greatest Version. Components compare numerically, so among 1.0.0,
     * 1.10.0 and 1.2.0 it picks 1.10.0. Only a strictly greater version replaces the current pick,
     * so on a tie the earlier resource stays.
     */
    private static Resource findMostRecentVersion(Resource[] resources)
    {
        if (resources == null || resources.length == 0)
        {
            return null;
        }

        Resource latestResource = null;

        for (Resource resource : resources)
        {
            if (latestResource == null)
            {
                latestResource = resource;
            }
            else
            {
                if (resource.getVersion().compareTo(latestResource.getVersion()) > 0)
                {
                    latestResource = resource;
                }
            }
        }

        return latestResource;
    }

    @Override
    public void updateRepositoryUrl(String newUrl)
    {
        try
        {
            configManager.putProperty(ConfigAdminKey.BOOTSTRAP_REPOSITORY_URL, newUrl);
        }
        catch (IOException ex)
        {
            LOGGER.error("Failed to update bootstrap.repo.url to bootstrap config", ex);
        }
    }

    @Override
    public void updateEngine(String symbolicName, Version version)
    {
        Runnable runnable = new UpdateWorker(this, configManager, symbolicName, version);
        Thread thread = new Thread(runnable);
        thread.setName("bootstrap-update-worker");
        thread.start();
    }

    /**
     * Logs an IOException and returns null, so the engine sees null both for a missing value and
     * for an unreadable one.
     */
    private String getProperty(String key)
    {
        try
        {
            return configManager.getProperty(key);
        }
        catch (IOException ex)
        {
            LOGGER.error("Failed to retrieve " + key + " from bootstrap config", ex);
            return null;
        }
    }

    @Override
    public String getAgentKey()
    {
        return getProperty(ConfigAdminKey.AGENT_KEY);
    }

    @Override
    public String getFingerprint()
    {
        // ConfigurationManager.getProperty applies its XOR transform to this key before returning
        // it.
        return getProperty(ConfigAdminKey.FINGERPRINT);
    }

    @Override
    public String getServerUrl()
    {
        return getProperty(ConfigAdminKey.COLLECTOR_URL);
    }

    /**
     * Stores a new engine symbolic name first, because deployEngine reads the name from
     * configuration. It then deploys the exact version and calls bootstrapEngine only when the
     * deploy reported success.
     */
    static class UpdateWorker implements Runnable
    {
        private final BootstrapEngineManager manager;
        private final ConfigurationManager configManager;
        private final String symbolicName;
        private final Version version;

        public UpdateWorker(BootstrapEngineManager manager, ConfigurationManager configManager, String symbolicName, Version version)
        {
            this.manager = manager;
            this.configManager = configManager;
            this.symbolicName = symbolicName;
            this.version = version;
        }

        @Override
        public void run()
        {
            try
            {
                LOGGER.info("Updating collector engine to version " + version);

                final String oldName = manager.getEngineSymbolicName();
                // Writes only when the name differs from the stored one, which avoids a needless
                // configuration update.
                if (!symbolicName.equals(oldName))
                {
                    LOGGER.info(MessageFormat.format("Engine symbolic name changed from {0} to {1}", oldName, symbolicName));
                    configManager.putProperty(ConfigAdminKey.BOOTSTRAP_ENGINE_SYMBOLICNAME, symbolicName);
                }

                // deployEngine already logs its own failures, so a false result is not logged
                // again here.
                if (manager.deployEngine(version))
                {
                    manager.bootstrapEngine();
                }
            }
            catch (InterruptedException | IOException ex)
            {
                LOGGER.error("Failed to update collector engine - " + symbolicName + " " + version, ex);
            }
        }
    }
}
