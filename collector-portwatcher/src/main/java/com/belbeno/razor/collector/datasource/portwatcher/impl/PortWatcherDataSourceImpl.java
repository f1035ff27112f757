/*
 * Runs a port watcher as a plugin data source. The validator checks each new configuration,
 * startImpl builds a watcher from the current configuration and runs it on a new thread, and
 * stopImpl stops it and clears the reference so that a later start can build a fresh one.
 */
package com.belbeno.razor.collector.datasource.portwatcher.impl;

import com.google.common.base.Preconditions;
import com.belbeno.razor.collector.api.ConfigurationException;
import com.belbeno.razor.collector.api.base.AbstractDataSource;
import com.belbeno.razor.collector.common.portwatcher.PortWatcher;
import com.belbeno.razor.collector.common.portwatcher.PortWatcherConfig;
import com.belbeno.razor.collector.common.portwatcher.PortWatcherConfigValidator;
import com.belbeno.razor.collector.common.portwatcher.PortWatcherFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PortWatcher data source.
 * <p/>
 * Runs a port watcher, created from the configuration, on its own thread.
 */
public class PortWatcherDataSourceImpl extends AbstractDataSource<PortWatcherConfig> {
  private static final Logger LOGGER = LoggerFactory.getLogger(PortWatcherDataSourceImpl.class);

  public static final String PLUGIN_TYPE = "PortWatcherDataSource";

  /**
   * Holds the running watcher. Null means none is running, which startImpl requires and stopImpl
   * restores.
   */
  private PortWatcher portWatcher;

  public PortWatcherDataSourceImpl() {
    super(PLUGIN_TYPE, PortWatcherConfig.class);
  }

  @Override
  protected void verifyConfiguration(PortWatcherConfig newConfig) throws ConfigurationException {
    PortWatcherConfigValidator.validate(newConfig);
  }

  public void startImpl() {
    LOGGER.debug(formatPluginLogMessage("Starting data source"));

    PortWatcherConfig config = getConfiguration();

    // A second start without a stop fails here with IllegalStateException instead of launching
    // another watcher thread.
    Preconditions.checkState(portWatcher == null, "A port watcher is already running.");
    Preconditions.checkState(config != null, "Port watcher configuration is not specified.");

    portWatcher = PortWatcherFactory.createPortWatcher(config, getId(), getCallback(), this);
    // The thread object is not kept, so calling stop() on the watcher is the only way shown to end
    // it.
    new Thread(portWatcher).start();
  }

  public void stopImpl() {
    LOGGER.debug(formatPluginLogMessage("Stopping data source"));

    // Stopping when nothing is running, or stopping twice, does nothing.
    if (portWatcher != null) {
      portWatcher.stop();
      portWatcher = null;
    }
  }
}
