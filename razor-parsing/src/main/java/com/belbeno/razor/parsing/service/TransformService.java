/*
 * Declares the step that maps RawValues taken from a message into CanonicalValues, given the
 * product's settings.
 */
package com.belbeno.razor.parsing.service;

import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawValues;

public interface TransformService {
	public CanonicalValues transform(ProductSettings settings, RawValues rawValues);
}
