package com.belbeno.razor.parsing.transformer;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.FieldMatcher;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawField;
import com.belbeno.razor.parsing.data.RawValues;

import java.util.List;

/**
 * Transformer implementation that splits {@link RawField#GROUP} into {@link CanonicalField#GROUP_NAME}
 * and {@link CanonicalField#GROUP_DOMAIN} or just {@link CanonicalField#GROUP_NAME} depending if the group is
 * fully qualified (e.g. contains both domain and group - 'domain\group').
 */
final class GroupTransformer extends AbstractTransformer {
    private static final FieldMatcher<String> MATCHER = FieldMatcher.allOf(RawField.GROUP.value());
    /**
     * Splits on one backslash and keeps empty pieces.
     */
    private static final Splitter GROUP_SPLITTER = Splitter.on('\\');

    public GroupTransformer() {
        super(MATCHER);
    }

    @Override
    public CanonicalValues transform(final ProductSettings settings, final RawValues values) {
        CanonicalValues.Builder builder = CanonicalValues.builder();
        splitGroup(builder, values.get(RawField.GROUP));
        return builder.build();
    }

    private void splitGroup(final CanonicalValues.Builder builder, final String group) {
        List<String> split = Lists.newArrayList(GROUP_SPLITTER.split(group));
        // do some duplicate ad-hoc data verification in case it is spammy
        if (split.size() == 2) {
            if (split.get(0).length() > 0) {
                builder.add(CanonicalField.GROUP_DOMAIN, split.get(0).toLowerCase());
            }
            if (split.get(1).length() > 0) {
                builder.add(CanonicalField.GROUP_NAME, split.get(1).toLowerCase());
            }
        } else if (split.size() == 1) {
            // An empty group splits into one empty piece, so nothing is added.
            if (split.get(0).length() > 0) {
                builder.add(CanonicalField.GROUP_NAME, split.get(0).toLowerCase());
            }
        }
    }

    @Override
    public String toString() {
        return "Group Transformer";
    }
}
