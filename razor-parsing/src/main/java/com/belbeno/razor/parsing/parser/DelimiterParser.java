package com.belbeno.razor.parsing.parser;

import com.belbeno.razor.common.StringSplitter;
import com.belbeno.razor.common.data.InvalidFormatException;
import com.belbeno.razor.parsing.data.ParseExpression;
import com.belbeno.razor.parsing.data.ParsingRule;
import com.belbeno.razor.parsing.data.RawValues;
import com.belbeno.razor.parsing.data.RawValues.Builder;

import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Parsing rule for delimited log messages
 */
@Component
public class DelimiterParser extends AbstractParser<DelimiterParser.Config> {
	
	public DelimiterParser() {
		super(Config.class, ParsingRule.Type.DELIMITER);
	}
	
	
	/**
	 * Extract raw values according to the rule associated with the specified configuration.
	 * @param config	configuration POJO
	 * @param rawEvent	raw event string
	 * @return RawValues
	 */
	@Override
	public RawValues extract(Config config, String rawEvent) {
		StringSplitter splitter = getSplitter(config);
		
		try {
			// Format errors become IllegalArgumentException so a comparison wrapper can suppress
			// them like any other parse failure.
			return getRawValues(splitter.split(rawEvent), config.getMapping());
		}catch(InvalidFormatException ife){
			throw new IllegalArgumentException(ife.getMessage(), ife);
		}
	}
	

	/**
	 * Generate a RawValues object from an iterable set of string tokens, according to
	 * the specified mapping (token position -> list of field names). 
	 * @param tokens	iterable set of tokens
	 * @param mapping	token positions to field name mappings
	 * @return RawValues
	 */
	private static RawValues getRawValues(Iterable<String> tokens, Map<Integer,List<String>> mapping){
		Builder values = RawValues.builder();
		// Tokens past the highest mapped position are never read. Example: mapping {0, 3} reads at
		// most 4 tokens; an empty mapping gives -1 and reads none.
		int maxFieldPos = getMaxFieldPos(mapping);
		
		int index = 0;	// use index during iteration as opposed to for(token) loop to get position value
		for (Iterator<String> iter = tokens.iterator(); iter.hasNext() && index <= maxFieldPos; index++) {
			String token = iter.next();
			// Positions are zero-based; null or empty tokens produce no field instead of an empty
			// value.
			if (token != null && !token.isEmpty() && mapping.containsKey(index)){
				for (String fieldName : mapping.get(index)){
					values.add(fieldName, token);
				}
			}
		}
		
		return values.build();
	}
	
	
	/**
	 * Get the parse expression from the specified config.  Must have a valid parse expression.
	 * @param config	configuration POJO
	 * @return string splitter
	 * @throws IllegalArgumentException if the parse expression is malformed
	 */
	private static StringSplitter getSplitter(Config config){
		String expression = config.getExpression();
		try{
			return ParseExpression.of(expression).getSplitter();
		}catch(ParseException pe){
			// The expression text is included so a bad rule can be identified from the error.
			throw new IllegalArgumentException("malformed parse expression: '" + expression + "'", pe);
		}
	}
	
	
	/**
	 * Get the maximum token position from the source mapping.  If the map is empty, the return value
	 * will be -1.
	 * @param mapping	map with token positions as keys
	 * @return maximum key value, or -1 if mapping is empty
	 */
	private static int getMaxFieldPos(Map<Integer,List<String>> mapping){
		int max = -1;
		for (Integer key : mapping.keySet()){
			max = Math.max(max, key);
		}
		
		return max;
	}

	
	/**
	 * Configuration POJO
	 */
	public static class Config{
		private String expression;
		private Map<Integer,List<String>> mapping;
		
		public void setExpression(String expression){ this.expression = expression; }
		public String getExpression(){ return expression; }
		
		public void setMapping(Map<Integer, List<String>> mapping){ this.mapping = mapping; }
		public Map<Integer,List<String>> getMapping(){ return mapping; }
	}
}
