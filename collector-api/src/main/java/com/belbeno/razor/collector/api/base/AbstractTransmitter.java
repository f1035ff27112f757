package com.belbeno.razor.collector.api.base;

import com.belbeno.razor.collector.api.ITransmitter;
import com.belbeno.razor.collector.api.ITransmitterCallback;
import com.belbeno.razor.collector.api.base.impl.TransmitterCallbackWrapper;

/**
 * Base class for {@link ITransmitter} plugin implementations. This abstract base class 
 * should be extended by all providers of <code>ITransmitter</code> implmentations. Derived
 * classes must implement {@link AbstractCollectorPlugin#startImpl()},
 * {@link AbstractCollectorPlugin#stopImpl()}, and 
 * {@link AbstractCollectorPlugin#verifyConfiguration(AbstractPluginConfiguration)}.
 */
public abstract class AbstractTransmitter<C extends AbstractPluginConfiguration>
    extends AbstractCollectorPlugin<C> implements ITransmitter {
  /**
   * Created once and final, so getCallback never returns null, even before the framework calls
   * setCallback.
   */
  private final TransmitterCallbackWrapper callbackWrapper = new TransmitterCallbackWrapper();

  /**
   * Initializes this <code>AbstractTransmitter</code> with the provided plugin type and 
   * configuration class.
   *
   * @param pluginType The type of plugin that this instance implements.
   * @param configurationClass The class type of the configuration to construct after receiving
   *        notifications from the framework.
   */
  public AbstractTransmitter(String pluginType, Class<C> configurationClass) {
    super(pluginType, configurationClass);
  }

  @Override
  public void setCallback(ITransmitterCallback callback) {
    // Only the delegate inside the wrapper changes. getCallback keeps returning the same wrapper
    // instance for the life of the plugin.
    callbackWrapper.setDelegate(callback);
  }

  @Override
  protected ITransmitterCallback getCallback() {
    return callbackWrapper;
  }
}
