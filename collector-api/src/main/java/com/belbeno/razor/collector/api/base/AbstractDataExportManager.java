package com.belbeno.razor.collector.api.base;

import com.belbeno.razor.collector.api.IDataExportManager;
import com.belbeno.razor.collector.api.IDataExportManagerCallback;
import com.belbeno.razor.collector.api.base.impl.DataExportManagerCallbackWrapper;

/**
 * Base class for IDataExportManager plugins. It adds only a fixed callback wrapper whose delegate
 * the framework sets.
 */
public abstract class AbstractDataExportManager<C extends AbstractPluginConfiguration> 
    extends AbstractCollectorPlugin<C> implements IDataExportManager {
  /**
   * Final and created up front, so getCallback never returns null.
   */
  private final DataExportManagerCallbackWrapper callbackWrapper = 
    new DataExportManagerCallbackWrapper();

  /**
   * Initializes this <code>AbstractDataExportManager</code> with the provided
   * plugin type and configuration class.
   *
   * @param pluginType The type of plugin that this instance implements.
   * @param configurationClass The class type of the configuration to construct after receiving
   *        notifications from the framework.
   */
  public AbstractDataExportManager(String pluginType, Class<C> configurationClass) {
    super(pluginType, configurationClass);
  }

  @Override
  public void setCallback(IDataExportManagerCallback callback) {
    callbackWrapper.setDelegate(callback);
  }
  
  @Override
  protected IDataExportManagerCallback getCallback() {
    return callbackWrapper;
  }
}
