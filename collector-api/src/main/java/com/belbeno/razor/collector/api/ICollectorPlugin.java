package com.belbeno.razor.collector.api;

/**
 * Base of every plugin interface here; each plugin type adds its own setCallback taking a matching
 * callback interface, alongside the framework callback set here.
 */
public interface ICollectorPlugin {

	/**
	 * Property key for a plugin's id; TYPE_PROP_KEY is the matching key for its type.
	 */
	public static final String ID_PROP_KEY = "collector.plugin.id";
    /**
     * The value stored under this key is what getPluginType returns, and it must match a
     * pluginType declared in collector-plugin.properties.
     */
    public static final String TYPE_PROP_KEY = "collector.plugin.type";


    /**
     * Called when the plugin should apply the given key-value pair
     *
     * @param key
     * @param value
     * @throws ConfigurationException if the configuration value is invalid
     */
    public abstract void updated(String key, String value) throws ConfigurationException;

    /**
     * Hook for performing any necessary expensive plugin specific runtime
     * initialization. This hook is called after the plugin's dependencies have
     * been satisfied but before the {@link ICollectorPlugin} is exposed as a
     * service to consumers.
     */
    public abstract void start();

    /**
     * Hook for performing any necessary expensive plugin specific runtime
     * teardown. This hook is called after the {@link ICollectorPlugin} has been
     * removed so no new consumers can access the service. Existing consumers
     * may still be using the service.
     */
    public abstract void stop();

    /**
     * Stops and then starts the plugin.
     */
    public abstract void restart();

    /**
     * Called to retrieve the plugin's current status.
     *
     * @return the plugin's status or null if one isn't yet known.
     */
    public abstract PluginStatus getStatus();

    /**
     * Called to check whether the plugin is still running.
     *
     * @return true if the plugin is still running or false if it has had a terminal failure and
     * needs to be restarted.
     */
    public abstract boolean isRunning();

    /**
     * Retrieve the plugin's identifier
     *
     * @return an identifier that must be unique among all instances of the same instance of
     * a plugin.
     */
    public abstract String getId();

    /**
     * Get the plugin type, must match a pluginType declared in the collector-plugin.properties file
     *
     * @return The plugin type
     */
    public abstract String getPluginType();

    /**
     * Sets the framework callback for this plugin.
     *
     * @param callback the callback
     */
    public abstract void setFrameworkCallback(IFrameworkCallback callback);

    /**
     * Retrieves the persistence API for the plugin. This should be a service that is local to the plugin
     * that can be used to persist plugin state across restarts of the collector.
     *
     * @return the persistence API for the plugin
     */
    public abstract IPluginPersistenceService getPersistenceService();
}
