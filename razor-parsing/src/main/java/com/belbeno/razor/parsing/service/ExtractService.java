/*
 * Declares the step that turns a raw message, read under a product's settings, into RawValues.
 */
package com.belbeno.razor.parsing.service;

import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.data.RawValues;

public interface ExtractService {
	public RawValues extract(ProductSettings settings, String message);
}
