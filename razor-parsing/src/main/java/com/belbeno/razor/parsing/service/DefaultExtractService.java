/*
 * Finds the rule for the product's settings and runs it through the parser registered for its rule
 * type. A fresh callback per message lets a parser run further rules, found by name, through the
 * same parser map, and gathers every value extracted for that message.
 */
package com.belbeno.razor.parsing.service;

import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.Parser;
import com.belbeno.razor.parsing.data.ParsingRule;
import com.belbeno.razor.parsing.data.RawValues;
import com.google.common.base.Preconditions;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Extracts raw values with the product's rule, through the parser of the rule's type.
 */
@Component
public class DefaultExtractService implements ExtractService {

	private final ParsingRuleService ruleService;
	private final Map<ParsingRule.Type, Parser> parsers = new EnumMap<>(ParsingRule.Type.class);

	public DefaultExtractService(ParsingRuleService ruleService, List<Parser> parsers) {
		this.ruleService = Preconditions.checkNotNull(ruleService, "ruleService");
		// Each parser registers under its own rule type; if two report the same type, the later
		// one in the list replaces the earlier.
		for (Parser parser : parsers) {
			this.parsers.put(parser.getRuleType(), parser);
		}
	}

	/**
	 * @return the values extracted by the product's rule, empty when no rule is for the product
	 */
	@Override
	public RawValues extract(ProductSettings settings, String message) {
		ParsingRule rule = ruleService.findByProduct(settings);
		if (rule == null) {
			return RawValues.emptyValues();
		}
		// A new callback per call keeps the gathered values of one message from leaking into the
		// next.
		return new ExtractCallback().extract(rule, message);
	}

	/**
	 * Hands rules to their parsers and keeps the values extracted so far.
	 */
	private final class ExtractCallback implements Parser.Callback, Parser.Context {
		private RawValues extractedSoFar = RawValues.emptyValues();

		@Override
		public RawValues extract(ParsingRule rule, String event) {
			Parser parser = parsers.get(rule.getType());
			// A rule type with no registered parser is refused, whether the rule came from the
			// product lookup or from a parser asking by name.
			if (parser == null) {
				throw new IllegalArgumentException("no parser for rule type " + rule.getType());
			}
			// Passing this lets the parser reach the context and call extract again for other
			// rules.
			RawValues values = parser.extract(rule, event, this);
			// This rule's values are appended after those gathered earlier, so
			// getExtractedValuesSoFar lists them in the order the rules finished.
			extractedSoFar = RawValues.builder().addAll(extractedSoFar).addAll(values).build();
			return values;
		}

		@Override
		public Parser.Context getContext() {
			return this;
		}

		@Override
		public RawValues getExtractedValuesSoFar() {
			return extractedSoFar;
		}

		@Override
		public void reset() {
			extractedSoFar = RawValues.emptyValues();
		}

		@Override
		public ParsingRule findRuleByName(String name) {
			return ruleService.findByName(name);
		}
	}
}
