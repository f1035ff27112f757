package com.belbeno.razor.parsing.parser;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.belbeno.razor.parsing.Parser;
import com.belbeno.razor.parsing.ParsingRuleConfigException;
import com.belbeno.razor.parsing.data.ParsingRule;
import com.belbeno.razor.parsing.data.RawValues;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

/**
 * Wraps multiple {@link ParsingRule}s and returns the set of {@link RawValues}
 * that is the largest.  In case of an exception, can either throw the exception or 
 * suppress it based on a flag.
 */
@Component
public class ComparisonParser extends AbstractParser<ComparisonParser.Config> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ComparisonParser.class);
	
	private final boolean suppressParseExceptions;
	

	/**
	 * The default instance suppresses runtime parse failures of wrapped rules.
	 */
	public ComparisonParser() {
		this(true);
	}
	
	
	public ComparisonParser(boolean suppressParseExceptions) {
		super(Config.class, ParsingRule.Type.COMPARISON);
		this.suppressParseExceptions = suppressParseExceptions;
	}

	
	@Override
	public RawValues extract(Config config, String rawEvent, Callback callback) {
		// Only strictly more fields replaces the current best, so on a tie the earlier rule wins;
		// if every rule yields nothing, the first rule is reported with empty values.
		ParsingRule mostValuesRule = null;
		RawValues mostValues = RawValues.emptyValues();
	
		// evaluate each of the parsing rules
		for(ParsingRule rule : config.getRules(callback)){
			// Tags logs written while this rule runs; afterwards these keys are reset to the
			// winning rule.
			MDC.put("parsing_rule", rule.getName());
			MDC.put("parsing_rule_type", rule.getType().name());
			
			// need to track the processing rule in case it throws an exception
			if (mostValuesRule == null) {
				mostValuesRule = rule;
			}
			
			callback.reset();         // reset the callback before applying this wrapped rule
			RawValues values = extractWithRule(rule, rawEvent, callback);
			
			// replace current top scoring rule if more values
			if (values.getFields().size() > mostValues.getFields().size()) {
				mostValues = values;
				mostValuesRule = rule;
			}
		}
		
		// With no configured rules this returns empty values and leaves the MDC untouched.
		updateMdc(mostValuesRule, mostValues, rawEvent);
		
		return mostValues;
	}

	
	@Override
	public RawValues extract(Config config, String rawEvent) {
		// Wrapped rules can only be found and applied through the callback, so this form is never
		// valid.
		throw new UnsupportedOperationException("callback required to use wrapper parser");
	}
	
	
	/**
	 * Config errors always propagate; other runtime exceptions become empty values when
	 * suppression is on, otherwise they are rethrown.
	 */
	public RawValues extractWithRule(ParsingRule rule, String rawEvent, Parser.Callback callback) {
		try {
			return callback.extract(rule, rawEvent);
		} catch (ParsingRuleConfigException ce) {
			throw ce;
		} catch (RuntimeException re) {
			// Attempt to catch as many exceptions as possible.
			handleException(re, rule, rawEvent);
		} catch (Error err) {
			// Log java errors, but DO NOT swallow them; this could include OutOfMemoryError
			// or StackOverflowError which probably shouldn't be ignored.
			logError(err, rule, rawEvent);
			throw err;
		}
		
		return RawValues.emptyValues();
	}


	private void handleException(RuntimeException thrown, ParsingRule rule, String rawEvent) {
		// The raw event text is only ever written at trace level.
		if (LOGGER.isTraceEnabled()) {
			String msg = "rule " + rule.getName() + " failed to parse raw event: " 
					+ rawEvent + ". Error: " + thrown.getMessage();
			
			LOGGER.trace(msg, thrown);
		}
		
		if (!suppressParseExceptions) {
			throw thrown;
		}
	}
	
	
	private static void logError(Error thrown, ParsingRule rule, String rawEvent) {
		String msg = "rule " + rule.getName() + " threw Java Error attempting to parse raw event: " 
				+ rawEvent + ". Error: " + thrown.getMessage();
		
		LOGGER.error(msg, thrown);
	}

	
	private static void updateMdc(ParsingRule rule, RawValues values, String rawEvent) {
		if (rule != null) {
			MDC.put("parsing_rule", rule.getName());
			MDC.put("parsing_rule_type", rule.getType().name());
			
			if (LOGGER.isTraceEnabled()) {
				try {
					// raw_event is in the MDC only for this trace line and removed even if logging
					// throws.
					MDC.put("raw_event", rawEvent);
					LOGGER.trace("rule {} found most values ({} values)", 
							rule.getName(), values.getFields().size());
				}finally {
					MDC.remove("raw_event");
				}
			}
		}
	}

	
	/**
	 * Jackson config POJO for the wrapper parsing rule
	 */
	public static class Config {
		/**
		 * Only one of ruleNames or rules may be non-empty; each setter refuses if the other is
		 * already non-empty.
		 */
		private List<String> ruleNames = Collections.emptyList();
		private List<ParsingRule.Dto> rules = Collections.emptyList();
		
		
		public void setRuleNames(List<String> ruleNames) {
			checkArgument(rules.isEmpty(), "cannot specify rule names if using rules DTOs");
			this.ruleNames = ruleNames;
		}
		
		
		public List<String> getRuleNames() {
			return ruleNames;
		}
		
		
		public void setRules(List<ParsingRule.Dto> rules) {
			checkArgument(ruleNames.isEmpty(), "cannot specify rule DTOs if using rule names");
			this.rules = rules;
		}
		
		
		public List<ParsingRule.Dto> getRules() {
			return rules;
		}
		
		
		/**
		 * Rules are resolved again on every call, in list order, which decides ties.
		 */
		public List<ParsingRule> getRules(Callback callback) {
			ImmutableList.Builder<ParsingRule> builder = ImmutableList.builder();
			if (!ruleNames.isEmpty()) {
				for (String name : ruleNames) {
					builder.add(callback.findRuleByName(name));
				}
			} else {
				for (ParsingRule.Dto dto : rules) {
					builder.add(dto.asParsingRule());
				}
			}
			
			return builder.build();
		}
		
		
		@Override
		public String toString() {
			return new StringBuilder()
				.append("ComparisonParser.Config(")
				.append("Rules: [").append(Joiner.on(", ").join(rules)).append("])")
				.toString();
		}
		
	}
	
}
