/*
 * Runs the bootstrap sequence as the task that Activator submits: prepare configuration, check
 * registration, then start the engine. The order matters because the later steps read settings
 * that ConfigurationManager.start loads and seeds. An IOException from the first two steps is
 * logged and rethrown, which ends the task with that exception in its Future. The engine step
 * instead retries until it succeeds or the thread is interrupted.
 */
package com.belbeno.razor.collector.bootstrap.impl;

import com.belbeno.razor.collector.bootstrap.BundleHelperService;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;

class BootstrapProcess implements Callable<Object>
{
    private static final JavaLogHelper.Logger LOGGER = JavaLogHelper.getLogger(BootstrapProcess.class);

    private final ConfigurationManager configManager;

    private final ServiceTrackers serviceTrackers;

    private final BundleContext bundleContext;

    public BootstrapProcess(ConfigurationManager configManager, ServiceTrackers serviceTrackers, BundleContext bundleContext)
    {
        this.configManager = configManager;
        this.serviceTrackers = serviceTrackers;
        this.bundleContext = bundleContext;
    }

    @Override
    public Object call() throws Exception
    {
        try
        {
            // Initialize the Configuration Manager and ensure that there's basic configuration
            configManager.start();

            // Now that configuration is initialized, start the Registration manager
            RegistrationManager registrationManager = new RegistrationManager(configManager);

            registrationManager.checkRegistration();

            // Bootstrap the Engine
            bootstrapEngine();
        }
        catch (IOException ex)
        {
            LOGGER.error("Bootstrap process failed with exception", ex);
            throw ex;
        }

        return null;
    }

    private void bootstrapEngine()
    {
        // Built once outside the loop, so every retry reuses the same manager and helper.
        BundleHelperService bundleHelperService = new BundleHelperService(bundleContext);
        BootstrapEngineManager manager = new BootstrapEngineManager(configManager, serviceTrackers, bundleHelperService);

        // Retries every 5 s until the engine starts or the thread is interrupted. Any other
        // throwable is caught so one failed attempt cannot end the loop.
        while (!Thread.currentThread().isInterrupted())
        {
            try
            {
                if (manager.bootstrapEngine())
                {
                    return;
                }

                LOGGER.error("failed to bootstrap engine, retrying after delay");
            }
            catch (InterruptedException ex)
            {
                // The while condition is now false, but sleepQuietly still runs once. Thread.sleep
                // throws at once on an interrupted thread, and sleepQuietly sets the flag again.
                Thread.currentThread().interrupt();
            }
            catch (Throwable ex)
            {
                LOGGER.error("exception thrown during engine bootstrap, retrying after delay", ex);
            }

            // One failed cycle takes about 15 s: up to two 5 s waits inside bootstrapEngine plus
            // this 5 s delay.
            sleepQuietly(5, TimeUnit.SECONDS);
        }

        if (Thread.currentThread().isInterrupted())
        {
            LOGGER.error("engine bootstrap interrupted... aborting");
        }
    }

    /**
     * Sets the interrupt flag again instead of throwing, so the caller's loop can see the
     * interrupt.
     */
    private static void sleepQuietly(long duration, TimeUnit unit)
    {
        try
        {
            Thread.sleep(unit.toMillis(duration));
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }
    }
}
