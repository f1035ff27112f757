package com.belbeno.razor.parsing.parser;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.cache.Cache;
import com.belbeno.razor.parsing.data.ParsingRule;
import com.belbeno.razor.parsing.data.RawValues;
import com.belbeno.razor.parsing.data.RawValues.Builder;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Parsing rule for log entries with key-value pairs.
 */
@Component
public class KeyValueParser extends AbstractParser<KeyValueParser.Config> {
	
	private final Cache<String,Pattern> patternCache;
	
	/**
	 * Create parser with default cache.
	 */
	public KeyValueParser() {
		this(ParserUtil.getDefaultRegexPatternCache());
	}
	
	
	/**
	 * Create regex pattern parser with specified cache.
	 * @param patternCache		regex pattern cache
	 */
	public KeyValueParser(Cache<String,Pattern> patternCache) {
		super(Config.class, ParsingRule.Type.KEY_VALUE);
		this.patternCache = checkNotNull(patternCache, "regex pattern cache");
	}

	
	/**
	 * Extract raw values according to the rule associated with the specified configuration.
	 * @param config	configuration POJO
	 * @param rawEvent	raw event string
	 * @return RawValues
	 */
	@Override
	public RawValues extract(Config config, String rawEvent) {
		String regex = config.getEntryPattern();
		// Compiled patterns are cached by regex string.
		Pattern pattern = ParserUtil.getPattern(patternCache, regex);
		Matcher matcher = pattern.matcher(rawEvent);
		return getRawValues(matcher, config.getMapping());
	}

	
	/**
	 * Generate a RawValues object from a regex pattern match.
	 * @param matcher	regex pattern matcher
	 * @param mapping name to field value regex capture group mapping
	 * @return RawValues
	 * @throws IllegalArgumentException if the entry pattern does not have the correct capture groups
	 */
	private static RawValues getRawValues(Matcher matcher, Map<String, List<String>> mapping){
		Builder values = RawValues.builder();
		
		// capture group 1 for the entry key, the remaining capture groups are values
		while(matcher.find()){
			// Checked per match, so a pattern with too few groups that never matches raises no
			// error.
			checkArgument(matcher.groupCount() >= 2, 
				"entry pattern regex must contain at least 2 capture groups, found: %s. ", 
				matcher.groupCount());
			
			String key = matcher.group(1);
			// Keys must match a mapping entry exactly; unmapped keys are skipped.
			List<String> fieldNames = mapping.get(key);
			
			// we only care about keys (capture group 1) contained in the mapping
			if (fieldNames != null && !fieldNames.isEmpty()) {
				// Each non-null value group, in group order, is added to every mapped field.
				// Example: groups (key, a, b) both set give each field two values.
				for (int i = 2; i <= matcher.groupCount(); i++) {
					String value = matcher.group(i);
					if (value != null) {
						for (String fieldName : fieldNames){
							values.add(fieldName, value);
						}
					}
				}
			}
		}
		
		return values.build();
	}
	
	
	/**
	 * Configuration POJO
	 */
	public static class Config {
		/**
		 * entryPattern must be set; setters reject null. The empty default mapping extracts
		 * nothing.
		 */
		private String entryPattern = null;
		private Map<String,List<String>> mapping = Collections.emptyMap();
		
		public void setEntryPattern(String entryPattern){
			this.entryPattern = checkNotNull(entryPattern, "entry pattern");
		}
		
		public String getEntryPattern(){
			return entryPattern;
		}
		
		public void setMapping(Map<String,List<String>> mapping){
			this.mapping = checkNotNull(mapping, "mapping");
		}
		
		public Map<String,List<String>> getMapping(){
			return mapping;
		}
	}
	
}
