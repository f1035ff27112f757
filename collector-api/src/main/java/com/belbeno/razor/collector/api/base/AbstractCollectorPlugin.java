package com.belbeno.razor.collector.api.base;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.belbeno.razor.collector.api.ConfigurationException;
import com.belbeno.razor.collector.api.ICollectorPlugin;
import com.belbeno.razor.collector.api.ICollectorPluginCallback;
import com.belbeno.razor.collector.api.IFrameworkCallback;
import com.belbeno.razor.collector.api.IPluginPersistenceService;
import com.belbeno.razor.collector.api.PluginStatus;
import com.belbeno.razor.collector.api.base.impl.PluginPersistenceService;
import com.belbeno.razor.collector.api.util.JsonUtils;

import java.io.IOException;

/**
 * Provides a base implementation for the majority of the {@link ICollectorPlugin} functionality.
 *
 * NOTE: Derived classes must provide the following implementations:
 * <ul>
 *   <li>{@link #getCallback()}</li>
 *   <li>{@link #startImpl()}</li>
 *   <li>{@link #stopImpl()}</li>
 *   <li>{@link #verifyConfiguration(AbstractPluginConfiguration)}</li>
 * </ul>
 */
/* pp */abstract class AbstractCollectorPlugin<C extends AbstractPluginConfiguration> 
    implements ICollectorPlugin {
  private final String pluginType;
  private final Class<C> configurationClass;
  
  /**
   * Not checked until setFrameworkCallback is called, so getFrameworkCallback returns null before
   * then.
   */
  private IFrameworkCallback frameworkCallback;
  private String pluginId;
  private C configuration;
  /**
   * New plugins start STOPPED, so stop and restart do nothing until start has run at least once.
   */
  private PluginStatus status = PluginStatus.STOPPED;
  private IPluginPersistenceService persistenceService;

  /**
   * Initializes this <code>AbstractCollectorPlugin</code> with the provided plugin type and 
   * configuration class.
   *
   * @param pluginType The type of plugin that this instance implements.
   * @param configurationClass The class type of the configuration to construct after receiving
   *        notifications from the framework.
   */
  public AbstractCollectorPlugin(String pluginType, Class<C> configurationClass) {
    this.pluginType = Preconditions.checkNotNull(pluginType, "pluginType");
    this.configurationClass = Preconditions.checkNotNull(configurationClass, "configurationClass");
  }

  //------------- plugin callback APIs -------------//
  
  /**
   * Returns the instance of type <code>ICollectorPluginCallback</code> used to send events to the 
   * framework.
   *
   * @return An instance of <code>ICollectorPluginCallback</code>
   */
  protected abstract ICollectorPluginCallback getCallback();

  @Override
  public void setFrameworkCallback(IFrameworkCallback frameworkCallback) {
    this.frameworkCallback = Preconditions.checkNotNull(frameworkCallback, "frameworkCallback");
  }
  
  /**
   * Returns the instance of type <code>IFrameworkCallback</code> used by this plugin to call the 
   * internal framework services.
   *
   * @return An instance of <code>IFrameworkCallback</code>.
   */
  protected IFrameworkCallback getFrameworkCallback() {
    return frameworkCallback;
  }
  
  @Override
  public synchronized IPluginPersistenceService getPersistenceService() {
    // Built once, under the instance lock, from the id and framework callback at the first call.
    // Later changes to either do not reach the cached service.
    if(persistenceService == null) {
      persistenceService = new PluginPersistenceService(getId(), getFrameworkCallback());
    }
    
    return persistenceService;
  }
  
  //------------- abstract methods -------------//
  
  /**
   * Performs any verification of the <code>newConfiguration</code>. If no errors are found, this
   * method should finish immediately, if any errors are found, it should throw an
   * <code>ConfigurationException</code> with useful text that you wish to capture.
   *
   * @param newConfiguration The configuration to check.
   *
   * @throws ConfigurationException If there are any issues with the configuration.
   *
   * @pre <code>newConfiguration != null</code>.
   */
  protected abstract void verifyConfiguration(C newConfiguration) throws ConfigurationException;

  /**
   * Performs any plugin type specific initialization invoked by the public start method.
   *
   * @precondition The caller has acquired the lock for this instance.
   *
   * @see AbstractCollectorPlugin#start()
   */
  protected abstract void startImpl();

  /**
   * Performs any plugin type specific stopping invoked by the public stop method.
   *
   * @precondition The caller has acquired the lock for this instance.
   *
   * @see AbstractCollectorPlugin#stop()
   */
  protected abstract void stopImpl();

  /**
   * The default behavior for restarting a <code>ICollectorPlugin</code> is to first call
   * {@link #stopImpl()} then {@link #startImpl()}.
   *
   * @precondition The caller has acquired the lock for this instance.
   *
   * @see #restart()
   * @see #stopImpl()
   * @see #startImpl()
   */
  protected void restartImpl() {
    // Called with the instance lock held by restart. If stopImpl throws, startImpl is skipped.
    stopImpl();
    startImpl();
  }

  /**
   * Sets the value of the configuration for this plugin instance.
   *
   * @param configuration The new <code>Object</code> to configure this plugin with.
   */
  protected synchronized void setConfiguration(C configuration) {
    // Stores the value without verifying it. updateConfiguration is the path that verifies and
    // reloads.
    this.configuration = configuration;
  }

  /**
   * Gets the value of this plugin's configuration data.
   *
   * @return The configuration data for this plugin.
   */
  protected synchronized C getConfiguration() {
    return configuration;
  }  

  /**
   * Updates the status of this plugin to the provided value.
   *
   * @param status The new status of this plugin.
   */
  public synchronized void setStatus(PluginStatus status) {
    this.status = status;
  }
  
  /**
   * Calls {@link #startImpl()} and updates this plugins status accordingly.
   *
   * @see #startImpl()
   * @see #setStatus(PluginStatus)
   */
  @Override
  public final synchronized void start() {
    try {
      // start has no isRunning guard, so calling it on a running plugin runs startImpl again. A
      // RuntimeException is reported and swallowed, leaving FATAL_ERROR. An Error is reported and
      // rethrown.
      startImpl();
      setStatus(PluginStatus.RUNNING);
      
    } catch(RuntimeException re) {
      reportError(re.getMessage(), re);
      setStatus(PluginStatus.FATAL_ERROR);
      
    } catch(Error err) {
      reportError(err.getMessage(), err);
      setStatus(PluginStatus.FATAL_ERROR);
      throw err;
    }
  }
  
  /**
   * Calls {@link #stopImpl()} and updates this plugins status accordingly.
   *
   * @see #stopImpl()
   * @see #setStatus(PluginStatus)
   */
  @Override
  public final synchronized void stop() {
    // FATAL_ERROR counts as running, so stopImpl still runs after a failed start.
    if(!isRunning()) {
      return;
    }
    
    try {
      stopImpl();
      
    } catch(RuntimeException re) {
      reportError(re.getMessage(), re);
      
    } catch(Error err) {
      reportError(err.getMessage(), err);
      throw err;
      
    } finally {
      // Status ends STOPPED even when stopImpl throws.
      setStatus(PluginStatus.STOPPED);
    }
  }
  
  /**
   * Calls {@link #restartImpl()} and updates this plugins status accordingly.
   *
   * @see #restartImpl()
   * @see #setStatus(PluginStatus)
   */
  @Override
  public final synchronized void restart() {
    // A STOPPED plugin is left stopped; restart never starts it.
    if(!isRunning()) {
      return;
    }
    
    try {
      restartImpl();
      setStatus(PluginStatus.RUNNING);
      
    } catch(RuntimeException re) {
      reportError(re.getMessage(), re);
      setStatus(PluginStatus.FATAL_ERROR);
      
    } catch(Error err) {
      reportError(err.getMessage(), err);
      setStatus(PluginStatus.FATAL_ERROR);
      throw err;
    }
  }
  
  @Override
  public synchronized PluginStatus getStatus() {
    return status;
  }
  
  @Override
  public synchronized boolean isRunning() {
    // Including FATAL_ERROR lets stop, restart and reloadConfiguration still act on a plugin whose
    // start failed.
    return ((status == PluginStatus.RUNNING) || (status == PluginStatus.FATAL_ERROR));
  }

  /**
   * Convenience method for allowing derived types to report an error to the collector.
   *
   * @param message The error message to report.
   */
  protected void reportError(String message) {
    getCallback().reportError(message);
  }
  
  /**
   * Convenience method for allowing derived types to report an error to the collector.
   *
   * @param message The error message to report.
   * @param throwable The error or exception that occurred to report.
   */
  protected void reportError(String message, Throwable throwable) {
    getCallback().reportError(message, throwable);
  }
  
  //------------- general referencing -------------//
  
  @Override
  public String getPluginType() {
    return pluginType;
  }

  @Override
  public String getId() {
    // Null until updated has been called.
    return pluginId;
  }

  @Override
  public final synchronized void updated(String pluginId, String jsonConfig) 
      throws ConfigurationException {
    try {
      // The id is stored before jsonConfig is checked, so a null or unparsable config still
      // changes the id.
      this.pluginId = Preconditions.checkNotNull(pluginId, "pluginId");
      Preconditions.checkNotNull(jsonConfig, "jsonConfig");
      C newConfiguration = JsonUtils.fromJson(jsonConfig, configurationClass);

      updateConfiguration(newConfiguration);
    
    } catch(IOException e) {
      String message = "Failed to parse jsonConfig into configuration class: " + configurationClass;
      // stop must run before FATAL_ERROR is set, because stop always ends by setting STOPPED. In
      // the reverse order the error status would be lost.
      stop();
      setStatus(PluginStatus.FATAL_ERROR);
      throw new ConfigurationException("jsonConfig", message, e);
    } 
  }
  
  /**
   * Verify and apply a new configuration instance to this plugin.
   *
   * @param newConfiguration The new configuration to apply.
   *  
   * @throws ConfigurationException If there are any issues with the configuration.
   */
  @VisibleForTesting
  public final synchronized void updateConfiguration(C newConfiguration) 
      throws ConfigurationException {
    try {
      verifyConfiguration(newConfiguration);
      
    } catch (ConfigurationException e) {
      // A reason-less exception is replaced by one with a generic reason. The property and cause
      // are kept, but the original exception is not chained.
      if(e.getReason() == null) {
        e = new ConfigurationException(
          e.getProperty(), "Failed to process new configuration values", e.getCause());
      }
      
      // Same order as in updated: stop first, so its STOPPED status does not overwrite
      // FATAL_ERROR.
      stop();
      setStatus(PluginStatus.FATAL_ERROR);
      throw e;
    }
    
    // only reload the configuration if it has actually changed
    try {
      // Uses the configuration class's equals. Classes without equals compare by identity, so
      // every update reloads. When the values are equal, the old instance is kept and the new one
      // is dropped.
      if(!Objects.equal(configuration, newConfiguration)) {
        reloadConfiguration(newConfiguration);
      }
    } catch(RuntimeException ex) {
      stop();
      setStatus(PluginStatus.FATAL_ERROR);
      throw new IllegalArgumentException("Failed to reload configuration", ex);
    }
  }
  
  /**
   * Applies the new configuration data, by first stopping this plugin, applying the 
   * new configuration, and then starting/restarting this plugin (using the new configuration).
   *
   * @param newConfiguration The new configuration to apply.
   */
  protected void reloadConfiguration(C newConfiguration) {
    // A plugin that is not running only has the new configuration stored; it is not started.
    // stopImpl runs while the old configuration is still in place.
    boolean wasRunning = isRunning();
    if(wasRunning) {
      stop();
    }
    
    setConfiguration(newConfiguration);
    if(wasRunning) {
      start();
    }
  }
  
  //=============== hashCode, equals, toString ===============//
  
  @Override
  public int hashCode() {
    // Based on the id, which updated can change. A plugin placed in a hash set or map before
    // updated is called can no longer be found there afterwards.
    return Objects.hashCode(pluginId, pluginType);
  }

  @Override
  public boolean equals(Object obj) {
    if(this == obj) {
      return true;
    }
    if(obj == null) {
      return false;
    }
    // Exact class match, so instances of different subclasses with the same id and type are never
    // equal.
    if(getClass() != obj.getClass()) {
      return false;
    }
    
    @SuppressWarnings("unchecked")
    AbstractCollectorPlugin<C> other = (AbstractCollectorPlugin<C>)obj;
    
    return Objects.equal(pluginId, other.pluginId)
      && Objects.equal(pluginType, other.pluginType);
  }

  @Override
  public String toString() {
    return "CollectorPlugin [pluginType=" + getPluginType() + ", id=" + getId() + "]";
  }

  /**
   * Creates a log friendly message for the log service.
   *
   * @param message The message content to log.
   * 
   * @return The <code>message</code> with additional plugin specific context.
   */
  public String formatPluginLogMessage(String message) {
    return formatPluginLogMessage(this, message);
  }

  /**
   * Creates a log friendly message for the log service.
   *
   * @param plugin The plugin that this message is for.
   * @param message The message content to log.
   * 
   * @return The <code>message</code> with additional plugin specific context.
   */
  private static String formatPluginLogMessage(ICollectorPlugin plugin, String message) {
    // The id prints as "null" until updated has been called.
    return String.format(
      "%s [ID: %s] -- %s", plugin.getPluginType(), plugin.getId(), message);
  }
}
