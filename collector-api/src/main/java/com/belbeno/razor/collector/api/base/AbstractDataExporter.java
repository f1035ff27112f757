package com.belbeno.razor.collector.api.base;

import com.belbeno.razor.collector.api.IDataExporter;
import com.belbeno.razor.collector.api.IDataExporterCallback;
import com.belbeno.razor.collector.api.base.impl.DataExporterCallbackWrapper;

/**
 * Base class for {@link IDataExporter} plugin implementations. This abstract base class 
 * should be extended by all providers of <code>IDataExporter</code> implmentations. Derived
 * classes must implement {@link AbstractCollectorPlugin#startImpl()},
 * {@link AbstractCollectorPlugin#stopImpl()}, and 
 * {@link AbstractCollectorPlugin#verifyConfiguration(AbstractPluginConfiguration)}.
 */
public abstract class AbstractDataExporter<C extends AbstractPluginConfiguration>
    extends AbstractCollectorPlugin<C> implements IDataExporter {
  /**
   * Created once and final, so getCallback never returns null, even before the framework calls
   * setCallback.
   */
  private final DataExporterCallbackWrapper callbackWrapper = new DataExporterCallbackWrapper();

  /**
   * Initializes this <code>AbstractDataExporter</code> with the provided plugin type and 
   * configuration class.
   *
   * @param pluginType The type of plugin that this instance implements.
   * @param configurationClass The class type of the configuration to construct after receiving
   *        notifications from the framework.
   */
  public AbstractDataExporter(String pluginType, Class<C> configurationClass) {
    super(pluginType, configurationClass);
  }

  @Override
  public void setCallback(IDataExporterCallback callback) {
    // Only the delegate inside the wrapper is swapped. getCallback keeps returning the same
    // wrapper instance for the life of this plugin.
    callbackWrapper.setDelegate(callback);
  }

  @Override
  protected IDataExporterCallback getCallback() {
    return callbackWrapper;
  }
}
