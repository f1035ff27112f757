package com.belbeno.razor.parsing.parser;

import com.belbeno.razor.parsing.data.ParsingRule;
import com.belbeno.razor.parsing.data.RawValues;

import org.springframework.stereotype.Component;

/**
 * No operation parser.
 */
@Component
public class NoopParser extends AbstractParser<NoopParser.Config> {
	
	/**
	 * Instantiate the rule type.
	 */
	public NoopParser() {
		super(Config.class, ParsingRule.Type.NOOP);
	}

	/**
	 * Return an empty value set.
	 * @param config does not do anything to the config POJO
	 * @param rawEvent raw log event string, is ignored
	 * @return empty RawValues
	 */
	@Override
	public RawValues extract(Config config, String rawEvent) {
		// The result is always empty, but AbstractParser still adds the rule's default values, so
		// a NOOP rule yields only its defaults.
		return RawValues.builder().build();
	}

	/**
	 * POJO for loading config from JSON.
	 */
	public static class Config{ }
}
