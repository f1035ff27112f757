package com.belbeno.razor.parsing.transformer;

import static com.google.common.base.Preconditions.checkNotNull;

import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.FieldMatcher;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawValues;

/**
 * A {@link Transformer} used to perform a dictionary lookup. Once a {@link Dictionary} includes a raw field and raw values pairing,
 * this Transformer is used to take the canonical field & value representation.
 *
 * A configuration may be defined to include one or more {@link Dictionary} instances.
 */
//TODO DictionaryTransformer should use DictionarySet

public class DictionaryTransformer extends AbstractTransformer {
    private final String name;
    private final Dictionary dictionary;

    // TODO dictionaries could be a set that the transformer loops over? do we need to worry about two different dictionary definitions handling the same field?
    // note we can use Dictionary.getRawFields() to create it based on the dictionary being used such that Transformer can be used to activate / enable it, or
    // not.
    public DictionaryTransformer(final String name, final Dictionary dictionary) {
        // The static helper lets the null check run before super, which must come first. The
        // matcher covers exactly the dictionary's raw fields.
        super(toFieldMatcher(dictionary));
        this.name = name;
        this.dictionary = dictionary;
    }

    private static FieldMatcher<String> toFieldMatcher(final Dictionary dictionary) {
        checkNotNull(dictionary, "dictionary");
        return FieldMatcher.anyOf(dictionary.getRawFields());
    }

    public Dictionary getDictionary() {
        return this.dictionary;
    }

    @Override
    public CanonicalValues transform(final ProductSettings settings, final RawValues values) {
        CanonicalValues.Builder builder = CanonicalValues.builder();
        // A known field whose value has no translation is skipped silently, because lookup would
        // throw for it.
        for (String field : values.getFields()) {
            if (this.dictionary.containsField(field)) {
                String value = values.get(field);
                if (this.dictionary.containsTranslation(field, value)) {
                    Dictionary.Entry<?> entry = this.dictionary.lookup(field, values.get(field));
                    applyTransform(builder, entry);
                }
            }
        }
        return builder.build();
    }

    /**
     * Captures the entry's wildcard type so builder.add receives a field and value of matching
     * type.
     */
    private <V> void applyTransform(final CanonicalValues.Builder builder, final Dictionary.Entry<V> entry) {
        CanonicalField<V> canonicalField = entry.getCanonicalField();
        V canonicalValue = entry.getCanonicalValue();
        builder.add(canonicalField, canonicalValue);
    }

    @Override
    public String toString() {
        return this.name + "(" + getDictionary() + ")";
    }
}
