package com.belbeno.razor.parsing.parser;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Joiner;
import com.google.common.cache.Cache;
import com.google.common.collect.ImmutableList;
import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;
import com.belbeno.razor.parsing.data.ParsingRule;
import com.belbeno.razor.parsing.data.RawValues;
import com.belbeno.razor.parsing.data.RawValues.Builder;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;

import org.springframework.stereotype.Component;

/**
 * Rule for extracting raw values from JSON data
 */
@Component
public class JsonParser extends AbstractParser<JsonParser.Config> {

	/**
	 * Compiled JSON paths keyed by their expression string, so each path is compiled once per
	 * cache.
	 */
	private final Cache<String,JsonPath> cache;
	
	/**
	 * Create parser with default cache.
	 */
	public JsonParser() {
		this(ParserUtil.getDefaultJsonPathCache());
	}
	
	
	
	/**
	 * Create parser with specified cache.
	 * @param cache		JSON path cache
	 */
	public JsonParser(Cache<String,JsonPath> cache) {
		super(Config.class, ParsingRule.Type.JSON);
		this.cache = checkNotNull(cache, "JSON path cache");
	}

	
	/**
	 * Extract raw values according to the rule associated with the specified configuration.
	 * @param config	configuration POJO
	 * @param rawEvent	raw event string
	 * @return RawValues
	 */
	@Override
	public RawValues extract(Config config, String rawEvent) {
		// Any other runtime failure, such as unreadable JSON, fails the whole event with
		// IllegalArgumentException.
		try{
			return getRawValues(rawEvent, config.getJsonPathExpressionMapping());
		}catch(RuntimeException re){
			throw new IllegalArgumentException("unable to parse JSON", re);
		}
	}
	
	
	/**
	 * Extracted values from the JSON data for the specified paths.
	 * @param json		JSON data
	 * @param jsonPaths	JSON paths
	 * @return list of extracted data (possibly empty)
	 */
	private List<String> extractFields(String json, List<String> jsonPaths) {
		ImmutableList.Builder<String> builder = ImmutableList.builder();
		for (String jsonPath : jsonPaths) {
			builder.addAll(extractField(json, jsonPath));
		}
		
		return builder.build();
	}
	
	/**
	 * Extract value from the JSON data using the specified path.
	 * @param json		JSON data
	 * @param jsonPath	JSON path
	 * @return list of extracted data (possibly empty)
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private List<String> extractField(String json, String jsonPath) {
		Object result = null;
		try {
			// An invalid path or out-of-range index yields no values for that path only, not a
			// failure of the event.
			result = ParserUtil.getCached(cache, jsonPath, new JsonPathLoader(jsonPath)).read(json);
		} catch (ArrayIndexOutOfBoundsException e) {
			return Collections.emptyList();
		} catch (InvalidPathException e) {
			return Collections.emptyList();
		}

		// Null yields nothing; a list gives one string per element; a map or scalar gives its
		// single toString form.
		if (result == null){
			return Collections.emptyList();
		} else if (result instanceof List){
			return toListOfStrings((List) result);
		} else if (result instanceof Map) {
			return ImmutableList.of(result.toString());
		} else {
			return ImmutableList.of(result.toString());
		}
	}
	
	/**
	 * Generate a RawValues objects from a JSON string .
	 * @param json    		JSON data
	 * @param mapping 		mapping with extraction path to field names
	 * @return RawValues
	 */
	private RawValues getRawValues(String json, Map<String,List<String>> mapping){
		Builder values = RawValues.builder();

		// Values from all paths of one field are appended in the order the paths are listed.
		for (Entry<String,List<String>> entry : mapping.entrySet()){
			String fieldName = entry.getKey();
			List<String> jsonPaths = entry.getValue();
			
			values.addAll(fieldName, extractFields(json, jsonPaths));
		}
		
		return values.build();
	}
	
	
	
	
	/**
	 * callable wrapper for loading JsonPaths
	 */
	private static final class JsonPathLoader implements Callable<JsonPath>{
		private final String expression;
		
		public JsonPathLoader(String expression){
			this.expression = expression;
		}
		
		@Override
		public JsonPath call(){
			return JsonPath.compile(expression);
		}
	}
	
	
	
	public List<String> toListOfStrings(List<?> values){
		ImmutableList.Builder<String> builder = ImmutableList.builder();
		for (Object value : values) {
			// a null element of an array holds no value
			if (value != null) {
				builder.add(value.toString());
			}
		}
		return builder.build();
	}

	
	/**
	 * Configuration POJO
	 */
	public static class Config{
		/**
		 * Raw field name -> JSON paths read into that field.
		 */
		private Map<String,List<String>> jsonPathExpressionMapping;
		
		public void setJsonPathExpressionMapping(Map<String, List<String>> jsonPathExpressionMapping){ 
			this.jsonPathExpressionMapping = jsonPathExpressionMapping;
		}
		
		public Map<String, List<String>> getJsonPathExpressionMapping(){ return jsonPathExpressionMapping; }
		
		
		@Override
		public String toString() {
			return new StringBuilder()
				.append("JsonParser.Config(")
				.append("JsonPaths: {")
				.append(Joiner.on(", ")
						.withKeyValueSeparator(" => ")
						.join(jsonPathExpressionMapping))
				.append("})")
				.toString();
		}
	}
}
