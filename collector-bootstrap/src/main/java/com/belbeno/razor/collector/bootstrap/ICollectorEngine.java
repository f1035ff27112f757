package com.belbeno.razor.collector.bootstrap;

import org.osgi.framework.Version;

/**
 * Collector Engine
 * 
 */
public interface ICollectorEngine {

	/**
	 * Start engine
	 */
	void start();

	/**
	 * Gives the engine the callback through which it asks the bootstrap for updates and connection
	 * settings.
	 */
	void setBootstrapCallback(IBootstrapCallback bootstrapCallback);

	/**
	 * Callback for engine to control bootstrap
	 * 
	 */
	public static interface IBootstrapCallback {
		/**
		 * Update the engine bundle
		 */
		void updateEngine(String symbolicName, Version version);

		void updateRepositoryUrl(String url);

		String getServerUrl();

		String getAgentKey();
		
		String getFingerprint();
	}
}
