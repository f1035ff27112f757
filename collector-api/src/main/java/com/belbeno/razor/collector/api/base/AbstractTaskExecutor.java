package com.belbeno.razor.collector.api.base;

import com.belbeno.razor.collector.api.ITaskExecutor;
import com.belbeno.razor.collector.api.ITaskExecutorCallback;
import com.belbeno.razor.collector.api.base.impl.TaskExecutorCallbackWrapper;

/**
 * Base class for {@link ITaskExecutor} plugin implementations. This abstract base class 
 * should be extended by all providers of <code>ITaskExecutor</code> implmentations. Derived
 * classes must implement {@link AbstractCollectorPlugin#startImpl()},
 * {@link AbstractCollectorPlugin#stopImpl()}, and 
 * {@link AbstractCollectorPlugin#verifyConfiguration(AbstractPluginConfiguration)}.
 */
public abstract class AbstractTaskExecutor<C extends AbstractPluginConfiguration> 
    extends AbstractCollectorPlugin<C> implements ITaskExecutor {
  /**
   * Created once and final, so getCallback never returns null, even before the framework calls
   * setCallback.
   */
  private final TaskExecutorCallbackWrapper callbackWrapper = new TaskExecutorCallbackWrapper();

  /**
   * Initializes this <code>AbstractTaskExecutor</code> with the provided plugin type and 
   * configuration class.
   *
   * @param pluginType The type of plugin that this instance implements.
   * @param configurationClass The class type of the configuration to construct after receiving
   *   notifications from the framework.
   */
  public AbstractTaskExecutor(String pluginType, Class<C> configurationClass) {
    super(pluginType, configurationClass);
  }

  @Override
  public void setCallback(ITaskExecutorCallback callback) {
    // Only the delegate inside the wrapper changes. getCallback keeps returning the same wrapper
    // instance for the life of the plugin.
    callbackWrapper.setDelegate(callback);
  }

  @Override
  protected ITaskExecutorCallback getCallback() {
    return callbackWrapper;
  }
}
