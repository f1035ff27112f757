/*
 * Flags a cloud service operation as failed when the record carries an AWS error code. The matcher
 * accepts only records that have that field, and transform then sets CLOUD_SERVICE_OPERATION_ERROR
 * to true whatever the code's value.
 */
package com.belbeno.razor.parsing.transformer;

import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.FieldMatcher;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawField;
import com.belbeno.razor.parsing.data.RawValues;

final class CloudServiceOperationErrorTransformer extends AbstractTransformer {
    private static final FieldMatcher<String> MATCHER = FieldMatcher
            .allOf(RawField.AWS_ERROR_CODE.value());

    public CloudServiceOperationErrorTransformer() {
        super(MATCHER);
    }

    @Override
    public CanonicalValues transform(final ProductSettings settings, final RawValues rawValues) {
        final CanonicalValues.Builder builder = CanonicalValues.builder();

        // A record without the field, if passed anyway, yields empty canonical values rather than
        // a false flag.
        if (rawValues.hasField(RawField.AWS_ERROR_CODE)) {
            builder.add(CanonicalField.CLOUD_SERVICE_OPERATION_ERROR, true);
        }

        return builder.build();
    }

    @Override
    public String toString() {
        return "Cloud Service Operation Error Transformer";
    }
}
