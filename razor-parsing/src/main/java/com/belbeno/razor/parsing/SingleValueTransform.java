/*
 * Adapts a single-string conversion to the collection-based Transform contract by calling the
 * abstract per-value apply on each input in iteration order and collecting the results into a new
 * list.
 */
package com.belbeno.razor.parsing;

import com.belbeno.razor.common.data.ProductSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class SingleValueTransform<T> implements Transform<T> {
    
    private final String name;

    /**
     * Constructs an instance.
     * 
     * @param name the name to use for this transform
     */
    protected SingleValueTransform(final String name) {
        this.name = name;
    }
    
    @Override
    public Collection<T> apply(final ProductSettings settings, final Collection<String> values) {
        List<T> results = new ArrayList<>();
        for (String value : values) {
            // One entry is added per input, nulls included, so the output size always matches the
            // input size.
            results.add(apply(settings, value));
        }
        return results;
    }

    public abstract T apply(final ProductSettings settings, final String value);
    
    @Override
    public String toString() {
        return name + " Transform";
    }
}
