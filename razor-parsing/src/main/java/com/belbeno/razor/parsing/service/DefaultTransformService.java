/*
 * Builds one chained Transformer at construction and passes every transform call straight to it.
 */
package com.belbeno.razor.parsing.service;

import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.Transformer;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawValues;
import com.belbeno.razor.parsing.transformer.TransformerFactory;

import java.util.Map;
import java.util.TreeMap;

import org.springframework.stereotype.Component;

/**
 * Runs every Transformer bean over the raw values, chained in the order of their bean names.
 */
@Component
public class DefaultTransformService implements TransformService {

	private final Transformer transformer;

	public DefaultTransformService(Map<String, Transformer> transformers) {
		// The TreeMap copy sorts beans by name as strings, so a bean named a runs before one named
		// b, and renaming a bean can move its place in the chain.
		this.transformer = TransformerFactory.chain(new TreeMap<>(transformers).values());
	}

	@Override
	public CanonicalValues transform(ProductSettings settings, RawValues rawValues) {
		return transformer.transform(settings, rawValues);
	}
}
