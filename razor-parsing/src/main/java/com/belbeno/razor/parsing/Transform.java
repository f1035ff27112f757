/*
 * Converts string values into a collection of typed results, given product settings.
 */
package com.belbeno.razor.parsing;

import com.belbeno.razor.common.data.ProductSettings;

import java.util.Collection;

public interface Transform<T> {

    Collection<T> apply(final ProductSettings settings, final Collection<String> values);

}
