/*
 * String key-value store for one plugin. The two-argument get supplies a default for missing keys,
 * and keySet returns an ImmutableSet.
 */
package com.belbeno.razor.collector.api;

import com.google.common.collect.ImmutableSet;

public interface IPluginPersistenceService {

	String get(String key);

	String get(String key, String def);

	String put(String key, String value);

	String remove(String key);

	ImmutableSet<String> keySet();

	void clear();

}
