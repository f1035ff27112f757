package com.belbeno.razor.parsing.transformer;

import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.FieldMatcher;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawField;
import com.belbeno.razor.parsing.data.RawValues;

import java.util.Locale;

/**
 * Transformer for Microsoft Lync Http Services. This transformer processes events coming from the HTTP windows service.
 * If the User Agent includes Lync, a canonical service name of Lync is added.
 */
final class MicrosoftLyncHttpServiceTransformer extends AbstractTransformer {

    /**
     * Both fields must be present for this transformer to apply, even though only the user agent
     * is read.
     */
    private static final FieldMatcher<String> MATCHER = FieldMatcher.allOf(RawField.HTTP_USERAGENT.value(), RawField
            .SERVICE_NAME.value());

    /**
     * Creates a new Microsoft Lync Http Service Transformer.
     */
    public MicrosoftLyncHttpServiceTransformer() {
        super(MATCHER);
    }

    /**
     * Transforms the list of raw values to canonical values. If the user agent includes Lync, a canonical service name
     * field value of Lync is added.
     *
     * @param settings product settings field
     * @param values the raw values to be transformed
     * @return canonical version of the values fields
     */
    @Override
    public CanonicalValues transform(ProductSettings settings, RawValues values) {
        String agent = values.get(RawField.HTTP_USERAGENT);
        // This is a case-insensitive substring test, so "lync", "Lync" and "LYNC" all qualify.
        // Locale.US keeps lower-casing independent of the JVM default locale.
        if (agent.toLowerCase(Locale.US).contains("lync")) {
            CanonicalValues.Builder builder = CanonicalValues.builder();
            builder.add(CanonicalField.SERVICE_NAME, "Lync");
            return builder.build();
        }
        // A non-Lync agent yields an empty result; the raw service name is not passed through.
        return CanonicalValues.builder().build();
    }

    @Override
    public String toString() {
        return "Microsoft Lync Transformer";
    }
}
