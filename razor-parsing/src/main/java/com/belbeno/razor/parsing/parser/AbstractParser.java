/*
 * Binds a parsing rule's JSON config to a POJO class and runs rules of one type. The public
 * extract checks the rule type, reads the config into the POJO, and calls the typed three-argument
 * extract. It then adds the rule's default values to the result. Subclasses override the
 * three-argument form when they need the callback; otherwise it forwards to the abstract
 * two-argument form.
 */
package com.belbeno.razor.parsing.parser;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.belbeno.razor.common.json.JsonUtil;
import com.belbeno.razor.parsing.Parser;
import com.belbeno.razor.parsing.ParsingRuleConfigException;
import com.belbeno.razor.parsing.data.ParsingRule;
import com.belbeno.razor.parsing.data.RawValues;

abstract class AbstractParser<T> implements Parser {

	private final Class<T> configClass;
	private final ParsingRule.Type ruleType;
	
	
	protected AbstractParser(Class<T> configClass, ParsingRule.Type ruleType){
		this.configClass = checkNotNull(configClass, "configuration POJO class");
		this.ruleType = checkNotNull(ruleType, "parsing rule type");
	}
	
	
	@Override
	public ParsingRule.Type getRuleType() {
		return ruleType;
	}
	
	
	@Override
	public RawValues extract(ParsingRule rule, String rawEvent, Callback callback) {
		// A rule of the wrong type throws IllegalArgumentException before its config is read.
		checkArgument(rule.getType() == ruleType, 
				"this parser can only apply rules of type %s.  found: %s", ruleType, rule.getType());
		
		T config = null;
		try {
			String jsonConfig = rule.getConfig();
			config = JsonUtil.readJson(jsonConfig, configClass);
		}catch(RuntimeException re){
			throw new ParsingRuleConfigException(rule, "unable to parse json " +
					"config for rule " + rule.getName(), re);
		}
		
		// Parsed values are added before the defaults, so the defaults go through addAllIfAbsent
		// and are meant only for fields the parser did not produce.
		return RawValues.builder()
				.addAll(extract(config, rawEvent, callback))
				.addAllIfAbsent(rule.getDefaultValues())
				.build();
	}

	
	public RawValues extract(T config, String rawEvent, Parser.Callback callback){
		return extract(config, rawEvent);
	}

	
	protected abstract RawValues extract(T config, String rawEvent);

}
