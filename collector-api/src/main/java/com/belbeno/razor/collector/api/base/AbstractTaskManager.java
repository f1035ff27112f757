package com.belbeno.razor.collector.api.base;

import com.belbeno.razor.collector.api.ITaskManager;
import com.belbeno.razor.collector.api.ITaskManagerCallback;
import com.belbeno.razor.collector.api.base.impl.TaskManagerCallbackWrapper;

/**
 * Base class for {@link ITaskManager} plugin implementations. This abstract base class 
 * should be extended by all providers of <code>ITaskManager</code> implmentations. Derived
 * classes must implement {@link AbstractCollectorPlugin#startImpl()},
 * {@link AbstractCollectorPlugin#stopImpl()}, and 
 * {@link AbstractCollectorPlugin#verifyConfiguration(AbstractPluginConfiguration)}.
 */
public abstract class AbstractTaskManager<C extends AbstractPluginConfiguration> 
    extends AbstractCollectorPlugin<C> implements ITaskManager {
  /**
   * Created once and final, so getCallback never returns null, even before the framework calls
   * setCallback.
   */
  private final TaskManagerCallbackWrapper callbackWrapper = new TaskManagerCallbackWrapper();

  /**
   * Initializes this <code>AbstractTaskManager</code> with the provided plugin type and 
   * configuration class.
   *
   * @param pluginType The type of plugin that this instance implements.
   * @param configurationClass The class type of the configuration to construct after receiving
   *   notifications from the framework.
   */
  public AbstractTaskManager(String pluginType, Class<C> configurationClass) {
    super(pluginType, configurationClass);
  }

  @Override
  public void setCallback(ITaskManagerCallback callback) {
    // Only the delegate inside the wrapper changes. getCallback keeps returning the same wrapper
    // instance for the life of the plugin.
    callbackWrapper.setDelegate(callback);
  }

  @Override
  protected ITaskManagerCallback getCallback() {
    return callbackWrapper;
  }
}
