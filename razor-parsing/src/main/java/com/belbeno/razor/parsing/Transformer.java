/*
 * Declares a test of whether raw values can be handled, and their conversion into canonical values
 * under product settings.
 */
package com.belbeno.razor.parsing;

import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawValues;

public interface Transformer {
    
    boolean isTransformable(final RawValues rawEvent);
    
    CanonicalValues transform(final ProductSettings productSettings, final RawValues rawEvents);
    
}
