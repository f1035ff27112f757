/*
 * Stand-in: the collector engine bundle comes from the collector server and is not rebuilt. This
 * plain bundle registers an ICollectorEngine so the bootstrap's code runs to its end.
 */
package com.belbeno.razor.collector.engine;

import com.belbeno.razor.collector.bootstrap.ICollectorEngine;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class EngineActivator implements BundleActivator
{
    private ServiceRegistration<ICollectorEngine> registration;

    @Override
    public void start(BundleContext context)
    {
        registration = context.registerService(ICollectorEngine.class,
            new CollectorEngine(context.getBundle().getVersion().toString()), null);
    }

    @Override
    public void stop(BundleContext context)
    {
        registration.unregister();
    }
}
