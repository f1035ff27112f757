package com.belbeno.razor.collector.api.base.impl;

import com.belbeno.razor.collector.api.ICollectorPluginCallback;

/**Base implementation of inbound callback APIs*/
/* package */ abstract class CollectorPluginCallbackWrapper implements ICollectorPluginCallback {
	/**
	 * Each subclass returns its own volatile delegate. It stays null until setDelegate is called,
	 * so the base methods below must cope with an unset delegate.
	 */
	public abstract ICollectorPluginCallback delegate();
	
	/* package-private base implementation */
    /* package */ CollectorPluginCallbackWrapper() {
	}

    /**
     * Report an error to the Collector core. This is used between plug-in and core to indicate when there
     * is some kind of failure that happens that produces a usage error or misconfiguration.
     * @param error the error message, cannot be null or empty
     */
	@Override
	public void reportError(String error) {
		// Only the two reportError calls guard against an unset delegate. An error reported before
		// wiring is dropped silently instead of throwing.
		if (delegate() != null) {
			delegate().reportError(error);
		}
	}

    /**
     * Report an error to the Collector core. This is used between plug-in and core to indicate when there
     * is some kind of failure that happens that produces a usage error or misconfiguration.
     * @param error the error message, cannot be null or empty
     * @param exception an exception that contains debugging information, can be null
     */
	@Override
	public void reportError(String error, Throwable exception) {
		if (delegate() != null) {
			delegate().reportError(error, exception);
		}
	}
	
	/**
	 * Retrieve the per-agent application secret
	 * @return agent application secret in string form
	 */
	@Override
	public String getAgentKey() {
		// This and the calls below have no guard. With no delegate set they throw
		// NullPointerException.
		return delegate().getAgentKey();
	}

	/**
	 * Retrieve the per-agent fingerprint 
	 * @return agent fingerprint in string form
	 */
	@Override
	public String getFingerprint() {
		return delegate().getFingerprint();
	}

    /**
     * Decrypt a provided encrypted configuration value
     * @param encrypted the encrypted value, must not be null or empty
     * @return the plaintext value
     */
	@Override
	public String decryptConfigurationValue(String encrypted) {
		return delegate().decryptConfigurationValue(encrypted);
	}
}
