/*
 * Loads every parsing rule once, at construction, from a classpath JSON resource into an immutable
 * map keyed by rule name, and answers lookups by name, in full, or by product settings.
 */
package com.belbeno.razor.parsing.service;

import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.data.ParsingRule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;

import org.springframework.stereotype.Component;

/**
 * The parsing rules shipped in {@value #RULES_RESOURCE}, a JSON array of {@link ParsingRule.Dto}.
 */
@Component
public class DefaultParsingRuleService implements ParsingRuleService {

	static final String RULES_RESOURCE = "/parsing-rules.json";

	private final Map<String, ParsingRule> rules;

	public DefaultParsingRuleService() {
		ImmutableMap.Builder<String, ParsingRule> builder = ImmutableMap.builder();
		// A failure to read or map the resource surfaces as UncheckedIOException, so the component
		// cannot be constructed.
		try (InputStream in = DefaultParsingRuleService.class.getResourceAsStream(RULES_RESOURCE)) {
			for (ParsingRule.Dto dto : new ObjectMapper().readValue(in, ParsingRule.Dto[].class)) {
				ParsingRule rule = dto.asParsingRule();
				// ImmutableMap.Builder throws IllegalArgumentException at build if two rules share
				// a name.
				builder.put(rule.getName(), rule);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("unable to read parsing rules " + RULES_RESOURCE, e);
		}
		this.rules = builder.build();
	}

	@Override
	public ParsingRule findByName(String name) {
		return rules.get(name);
	}

	@Override
	public Collection<ParsingRule> findAll() {
		return rules.values();
	}

	/**
	 * @return the enabled rule for the product with the lowest order, or null if there is none
	 */
	@Override
	public ParsingRule findByProduct(ProductSettings settings) {
		// The TreeSet orders rules by ParsingRule's own ordering; a rule comparing equal to one
		// already added is dropped, so the earlier one in the resource wins a tie.
		TreeSet<ParsingRule> matching = new TreeSet<>();
		for (ParsingRule rule : rules.values()) {
			if (rule.isEnabled() && rule.isParsable(settings)) {
				matching.add(rule);
			}
		}
		return matching.isEmpty() ? null : matching.first();
	}
}
