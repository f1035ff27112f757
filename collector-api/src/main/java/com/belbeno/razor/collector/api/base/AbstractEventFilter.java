package com.belbeno.razor.collector.api.base;

import com.belbeno.razor.collector.api.IEventFilter;
import com.belbeno.razor.collector.api.IEventFilterCallback;
import com.belbeno.razor.collector.api.base.impl.EventFilterCallbackWrapper;

/**
 * Base class for {@link IEventFilter} plugin implementations. This abstract base class 
 * should be extended by all providers of <code>IEventFilter</code> implmentations. Derived
 * classes must implement {@link AbstractCollectorPlugin#startImpl()},
 * {@link AbstractCollectorPlugin#stopImpl()}, and 
 * {@link AbstractCollectorPlugin#verifyConfiguration(AbstractPluginConfiguration)}.
 */
public abstract class AbstractEventFilter<C extends AbstractPluginConfiguration>
    extends AbstractCollectorPlugin<C> implements IEventFilter {
  /**
   * Created once and final, so getCallback never returns null, even before the framework calls
   * setCallback.
   */
  private final EventFilterCallbackWrapper callbackWrapper = new EventFilterCallbackWrapper();

  /**
   * Initializes this <code>AbstractEventFilter</code> with the provided plugin type and 
   * configuration class.
   *
   * @param pluginType The type of plugin that this instance implements.
   * @param configurationClass The class type of the configuration to construct after receiving
   *        notifications from the framework.
   */
  public AbstractEventFilter(String pluginType, Class<C> configurationClass) {
    super(pluginType, configurationClass);
  }
  
  @Override
  public void setCallback(IEventFilterCallback callback) {
    // Only the delegate inside the wrapper changes. getCallback keeps returning the same wrapper
    // instance for the life of the plugin.
    callbackWrapper.setDelegate(callback);
  }

  @Override
  protected IEventFilterCallback getCallback() {
    return callbackWrapper;
  }
}
