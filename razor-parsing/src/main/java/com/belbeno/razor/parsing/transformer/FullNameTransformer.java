/*
 * Splits the raw full-name value on spaces into a given name and a surname, and adds both only
 * when the value splits into at least two pieces; the field matcher ties this transformer to the
 * full-name raw field alone.
 */
package com.belbeno.razor.parsing.transformer;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.FieldMatcher;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawField;
import com.belbeno.razor.parsing.data.RawValues;

import java.util.List;

/**
 * Splits {@link RawField#FULL_NAME} into {@link CanonicalField#USER_GIVEN_NAME} and {@link CanonicalField#USER_SUR_NAME} assuming the full name is space
 * separated.
 */
 final class FullNameTransformer extends AbstractTransformer {
    /**
     * With limit(3) the third piece keeps the rest of the text unsplit, so "Ana de la Cruz" gives
     * ["Ana", "de", "la Cruz"] and the surname becomes "la Cruz".
     */
    private static final Splitter NAME_SPLITTER = Splitter.on(' ').limit(3);
    private static final FieldMatcher<String> MATCHER = FieldMatcher.allOf(RawField.FULL_NAME.value());

    public FullNameTransformer() {
        super(MATCHER);
    }

    @Override
    public CanonicalValues transform(final ProductSettings settings, final RawValues values) {
        CanonicalValues.Builder builder = CanonicalValues.builder();

        String fullName = values.get(RawField.FULL_NAME);
        List<String> splitNames = Lists.newArrayList(NAME_SPLITTER.split(fullName));

        // A single word such as "Cher" yields one piece, so nothing is added and an empty result
        // is built.
        if (splitNames.size() > 1) {

            //guess first name
            builder.add(CanonicalField.USER_GIVEN_NAME, splitNames.get(0));

            //guess last name
            builder.add(CanonicalField.USER_SUR_NAME, Iterables.getLast(splitNames));
        }

        return builder.build();
    }

    @Override
    public String toString() {
        return "Full Name Transformer";
    }
}
