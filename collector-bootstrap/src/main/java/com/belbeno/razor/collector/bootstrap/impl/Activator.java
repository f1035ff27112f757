/*
 * Starts and stops the collector bootstrap inside an OSGi framework. A static initializer sets up
 * a rotating file log before any instance exists. start opens the service trackers, builds a
 * ConfigurationManager and a BootstrapProcess that share those trackers, and runs the process on
 * one background thread so that bundle start returns at once. stop cancels that work, which
 * interrupts the thread, and then closes the trackers.
 */
package com.belbeno.razor.collector.bootstrap.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator
{
    private static final String  DEFAULT_CONFIG_PROPERTIES_PATH = FileSystems.getDefault().getPath("conf", "config.properties").toString();

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes per file before the handler rotates to the next of the
     * MAX_LOG_COUNT files.
     */
    private static final int MAX_LOG_SIZE_BYTES = 5 * 1024 * 1024; // 5MB
    private static final int MAX_LOG_COUNT = 5;

    private static final JavaLogHelper.Logger LOGGER;

    /**
     * Runs once when the class is initialized, so loggers obtained after this point also get the
     * file handler.
     */
    static
    {
        JavaLogHelper.Logger tmpLogger = null;

        try
        {
            // A relative value such as the default "logs" resolves against the process working
            // directory.
            String logsDirLocation = System.getProperty("collector.logs.dir", "logs");

            File logsDir = new File(logsDirLocation);
            boolean logsDirExists = logsDir.exists();
            if (!logsDirExists)
            {
                // mkdir creates only the last path element; if a parent is missing it returns
                // false, init is skipped and logging stays on the default java.util.logging
                // handlers.
                logsDirExists = logsDir.mkdir();
            }

            if (logsDirExists)
            {
                // FileHandler replaces %g with the rotation generation, from 0 up to MAX_LOG_COUNT
                // - 1.
                JavaLogHelper.init(logsDirLocation + "/bootstrap.%g.log", MAX_LOG_SIZE_BYTES, MAX_LOG_COUNT);
            }

            tmpLogger = JavaLogHelper.getLogger(Activator.class);
        }
        catch (IOException ex)
        {
            // Without the file handler, the plain java.util.logging logger is used.
            tmpLogger = JavaLogHelper.getLogger(Activator.class);
        }

        // Assigned through tmpLogger because a static final field must be assigned exactly once,
        // which assignments in both the try and the catch would not allow.
        LOGGER = tmpLogger;
    }

    private ServiceTrackers serviceTrackers;
    private ExecutorService executorService;
    private Future<Object> bootstrapFuture;
    private String configPropertiesPath = DEFAULT_CONFIG_PROPERTIES_PATH;

    @Override
    public void start(BundleContext context) throws Exception
    {
        this.serviceTrackers = new ServiceTrackers(context);
        serviceTrackers.open();

        ConfigurationManager configManager = new ConfigurationManager(serviceTrackers, configPropertiesPath);

        BootstrapProcess bootstrapProcess = new BootstrapProcess(configManager, serviceTrackers, context);
        // A single thread runs the bootstrap steps in order and keeps start from blocking the
        // framework.
        executorService = Executors.newSingleThreadExecutor();

        bootstrapFuture = executorService.submit(bootstrapProcess);
    }

    @Override
    public void stop(BundleContext context) throws Exception
    {
        // cancel(true) interrupts the bootstrap thread, which ends BootstrapProcess's retry loop.
        // These fields are set in start, so stop needs a prior start.
        bootstrapFuture.cancel(true);
        bootstrapFuture = null;
        executorService.shutdownNow();
        serviceTrackers.close();

        LOGGER.info("Collector Bootstrap Bundle Stopped");
    }

    /**
     * Takes effect only if called before start, because start hands the current path to the
     * ConfigurationManager it builds.
     */
    void setConfigPropertiesPath(String configPropertiesPath)
    {
        this.configPropertiesPath = configPropertiesPath;
    }
}
