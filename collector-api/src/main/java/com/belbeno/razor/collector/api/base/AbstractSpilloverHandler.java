package com.belbeno.razor.collector.api.base;

import com.belbeno.razor.collector.api.ISpilloverHandler;
import com.belbeno.razor.collector.api.ISpilloverHandlerCallback;
import com.belbeno.razor.collector.api.base.impl.SpilloverHandlerCallbackWrapper;

/**
 * Base class for {@link ISpilloverHandler} plugin implementations. This abstract 
 * base class should be extended by all providers of <code>ISpilloverHandler</code> 
 * implmentations. Derived classes must implement 
 * {@link AbstractCollectorPlugin#startImpl()},
 * {@link AbstractCollectorPlugin#stopImpl()}, and 
 * {@link AbstractCollectorPlugin#verifyConfiguration(AbstractPluginConfiguration)}.
 */
public abstract class AbstractSpilloverHandler<C extends AbstractPluginConfiguration> 
    extends AbstractCollectorPlugin<C> implements ISpilloverHandler {
  /**
   * Created once and final, so getCallback never returns null, even before the framework provides
   * a callback through setCallback.
   */
  private final SpilloverHandlerCallbackWrapper callbackWrapper = 
      new SpilloverHandlerCallbackWrapper();

  /**
   * Initializes this <code>AbstractSpilloverHandler</code> with the provided
   * plugin type and configuration class.
   *
   * @param pluginType The type of plugin that this instance implements.
   * @param configurationClass The class type of the configuration to construct after receiving
   *        notifications from the framework.
   */
  public AbstractSpilloverHandler(String pluginType, Class<C> configurationClass) {
    super(pluginType, configurationClass);
  }


  @Override
  public void setCallback(ISpilloverHandlerCallback callback) {
    // Replaces only the wrapper's delegate. The instance that getCallback returns stays the same
    // for the life of this plugin.
    callbackWrapper.setDelegate(callback);
  }

  @Override
  protected ISpilloverHandlerCallback getCallback() {
    return callbackWrapper;
  }
}
