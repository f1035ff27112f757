/*
 * Holds two static Guava caches, of compiled regex patterns and of JSON paths, plus getCached,
 * which loads a missing key once and rethrows loader failures unchecked. getPattern uses it with
 * Pattern.compile as the loader.
 */
package com.belbeno.razor.parsing.parser;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.jayway.jsonpath.JsonPath;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

/**
 * Caches shared by the default parsers, and reads through them.
 */
public final class ParserUtil {

	/**
	 * Caps each cache at 10000 entries; Guava evicts beyond that, so an evicted regex is compiled
	 * again on its next use.
	 */
	private static final long MAXIMUM_CACHE_SIZE = 10000L;

	private static final Cache<String, Pattern> DEFAULT_REGEX_PATTERN_CACHE =
			CacheBuilder.newBuilder().maximumSize(MAXIMUM_CACHE_SIZE).build();

	private static final Cache<String, JsonPath> DEFAULT_JSON_PATH_CACHE =
			CacheBuilder.newBuilder().maximumSize(MAXIMUM_CACHE_SIZE).build();

	private ParserUtil() {
	}

	public static Cache<String, Pattern> getDefaultRegexPatternCache() {
		return DEFAULT_REGEX_PATTERN_CACHE;
	}

	public static Cache<String, JsonPath> getDefaultJsonPathCache() {
		return DEFAULT_JSON_PATH_CACHE;
	}

	/**
	 * @return the compiled regex, compiled once per cache
	 */
	public static Pattern getPattern(Cache<String, Pattern> cache, final String regex) {
		return getCached(cache, regex, new Callable<Pattern>() {
			@Override
			public Pattern call() {
				return Pattern.compile(regex);
			}
		});
	}

	/**
	 * Reads the key's value from the cache, loading it on a miss. A RuntimeException thrown by the
	 * loader is thrown as it is; an Error comes wrapped in Guava's ExecutionError.
	 */
	public static <K, V> V getCached(Cache<K, V> cache, K key, Callable<? extends V> loader) {
		try {
			// A bad regex throws PatternSyntaxException in the loader; Guava wraps it in
			// UncheckedExecutionException, the catch rethrows the bare exception, and nothing is
			// cached for that key.
			return cache.get(key, loader);
		} catch (UncheckedExecutionException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw e;
		} catch (ExecutionException e) {
			// Only a loader throwing a checked exception reaches here; its cause is rethrown
			// inside IllegalStateException.
			throw new IllegalStateException(e.getCause());
		}
	}
}
