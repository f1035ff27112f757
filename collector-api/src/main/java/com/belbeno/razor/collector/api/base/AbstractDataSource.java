package com.belbeno.razor.collector.api.base;

import com.belbeno.razor.collector.api.Event;
import com.belbeno.razor.collector.api.IDataSource;
import com.belbeno.razor.collector.api.IDataSourceCallback;
import com.belbeno.razor.collector.api.base.impl.DataSourceCallbackWrapper;

/**
 * Base class for {@link IDataSource} plugin implementations. This abstract 
 * base class should be extended by all providers of <code>IDataSource</code> 
 * implmentations. Derived classes must implement 
 * {@link AbstractCollectorPlugin#startImpl()},
 * {@link AbstractCollectorPlugin#stopImpl()}, and 
 * {@link AbstractCollectorPlugin#verifyConfiguration(AbstractPluginConfiguration)}.
 */
public abstract class AbstractDataSource<C extends AbstractPluginConfiguration>
    extends AbstractCollectorPlugin<C> implements IDataSource {
  /**
   * Created once and final, so getCallback and putEvent never see a null callback, even before
   * setCallback is called.
   */
  private final DataSourceCallbackWrapper callbackWrapper = new DataSourceCallbackWrapper();

  /**
   * Initializes this <code>AbstractDataSource</code> with the provided plugin type and 
   * configuration class.
   *
   * @param pluginType The type of plugin that this instance implements.
   * @param configurationClass The class type of the configuration to construct after receiving
   *        notifications from the framework.
   */
  public AbstractDataSource(String pluginType, Class<C> configurationClass) {
    super(pluginType, configurationClass);
  }

  @Override
  public void setCallback(IDataSourceCallback callback) {
    // Swaps only the wrapper's delegate. The wrapper instance that getCallback returns never
    // changes.
    callbackWrapper.setDelegate(callback);
  }

  @Override
  protected IDataSourceCallback getCallback() {
    return callbackWrapper;
  }

  /**
   * Sends an event from this <code>IDataSource</code> recipient.
   *
   * @param event The <code>Event</code> instance to send.
   * 
   * @throws InterruptedException if interrupted.
   */
  protected void putEvent(Event event) throws InterruptedException {
    // Goes through the wrapper, so the event reaches whichever delegate is set at the time of the
    // call. InterruptedException passes straight to the caller.
    getCallback().put(event);
  }
}
