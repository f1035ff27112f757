/*
 * Gives transformers a shared acceptance test: each subclass supplies a FieldMatcher, and
 * isTransformable returns true only when that matcher accepts the field names present in the
 * RawValues, while transform stays abstract. Callers check isTransformable before transform, as
 * AccountModificationTransformer and CheckpointLeaTransformer do with their delegates.
 */
package com.belbeno.razor.parsing.transformer;

import com.google.common.base.Preconditions;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.FieldMatcher;
import com.belbeno.razor.parsing.Transformer;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawValues;

/**
 * Base class to provide a consistent mechanism for transformers.
 *
 */
abstract class AbstractTransformer implements Transformer {

	private final FieldMatcher<String> fieldMatcher;

	protected AbstractTransformer(final FieldMatcher<String> fieldMatcher) {
		// A null matcher fails here with a NullPointerException carrying this message, so
		// isTransformable never has to check for null.
		this.fieldMatcher = Preconditions.checkNotNull(fieldMatcher,
				"transformable field name matcher");
	}

	@Override
	public boolean isTransformable(final RawValues rawValues) {
		return fieldMatcher.matches(rawValues.getFields());
	}

	@Override
	public abstract CanonicalValues transform(ProductSettings productSettings, RawValues rawValues);
}
