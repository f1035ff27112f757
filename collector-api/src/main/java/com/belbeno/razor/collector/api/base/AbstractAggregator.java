package com.belbeno.razor.collector.api.base;

import com.belbeno.razor.collector.api.IAggregator;
import com.belbeno.razor.collector.api.IAggregatorCallback;
import com.belbeno.razor.collector.api.base.impl.AggregatorCallbackWrapper;

/**
 * Base class for {@link IAggregator} plugin implementations. This abstract base class 
 * should be extended by all providers of <code>IAggregator</code> implmentations. Derived
 * classes must implement {@link AbstractCollectorPlugin#startImpl()},
 * {@link AbstractCollectorPlugin#stopImpl()}, and 
 * {@link AbstractCollectorPlugin#verifyConfiguration(AbstractPluginConfiguration)}.
 */
public abstract class AbstractAggregator<C extends AbstractPluginConfiguration> extends
    AbstractCollectorPlugin<C> implements IAggregator {
  /**
   * Created once and final, so getCallback never returns null, even before the framework calls
   * setCallback.
   */
  private final AggregatorCallbackWrapper callbackWrapper = new AggregatorCallbackWrapper();
  
  /**
   * Initializes this <code>AbstractAggregator</code> with the provided plugin type and 
   * configuration class.
   *
   * @param pluginType The type of plugin that this instance implements.
   * @param configurationClass The class type of the configuration to construct after receiving
   *        notifications from the framework.
   */
  public AbstractAggregator(String pluginType, Class<C> configurationClass) {
    super(pluginType, configurationClass);
  }

  @Override
  public void setCallback(IAggregatorCallback callback) {
    // Only the wrapper's delegate changes here, so getCallback keeps returning the same object for
    // the life of the plugin.
    callbackWrapper.setDelegate(callback);
  }
  
  @Override
  protected IAggregatorCallback getCallback() {
    return callbackWrapper;
  }
}
