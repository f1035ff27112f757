/*
 * Declares lookups of ParsingRule objects: one rule by name, all rules as a collection, or the
 * rule that matches a product's settings.
 */
package com.belbeno.razor.parsing.service;

import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.data.ParsingRule;

import java.util.Collection;

public interface ParsingRuleService {
	public ParsingRule findByName(String name);
	public Collection<ParsingRule> findAll();
	public ParsingRule findByProduct(ProductSettings settings);
}
