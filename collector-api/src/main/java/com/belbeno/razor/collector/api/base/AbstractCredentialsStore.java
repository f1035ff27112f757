package com.belbeno.razor.collector.api.base;

import com.belbeno.razor.collector.api.ICredentialsStore;
import com.belbeno.razor.collector.api.ICredentialsStoreCallback;
import com.belbeno.razor.collector.api.base.impl.CredentialsStoreCallbackWrapper;

/**
 * Base class for credential store plugin implementations. This abstract base class should be
 * extended by all providers of <code>ICredentialsStore</code> implmentations. Derived classes
 * must implement {@link AbstractCollectorPlugin#startImpl()},
 * {@link AbstractCollectorPlugin#stopImpl()}, and
 * {@link AbstractCollectorPlugin#verifyConfiguration(AbstractPluginConfiguration)}.
 */
public abstract class AbstractCredentialsStore<C extends AbstractPluginConfiguration>
    extends AbstractCollectorPlugin<C> implements ICredentialsStore {
  /**
   * Created once and final, so getCallback never returns null, even before the framework supplies
   * a callback.
   */
  private final CredentialsStoreCallbackWrapper callbackWrapper =
      new CredentialsStoreCallbackWrapper();

  /**
   * Initializes this <code>AbstractCredentialsStore</code> with the provided plugin type 
   * and configuration class.
   *
   * @param pluginType The type of plugin that this instance implements.
   * @param configurationClass The class type of the configuration to construct after receiving
   *        notifications from the framework.
   */
  public AbstractCredentialsStore(String pluginType, Class<C> configurationClass) {
    super(pluginType, configurationClass);
  }

  @Override
  public void setCallback(ICredentialsStoreCallback callback) {
    // Replaces only the wrapper's delegate. The object that getCallback returns stays the same
    // instance for the life of this plugin.
    callbackWrapper.setDelegate(callback);
  }

  @Override
  protected ICredentialsStoreCallback getCallback() {
    return callbackWrapper;
  }
}
