package com.belbeno.razor.parsing.transformer;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.FieldMatcher;
import com.belbeno.razor.parsing.Transform;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawField;
import com.belbeno.razor.parsing.data.RawValues;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A concrete transformer that simply enumerates raw-to-canonical transforms with no conditional transformations based
 * on which raw fields appear in a given record. This class provides a set of configurable fields which customize its
 * behavior within a larger pipeline.
 * <p>
 * See fields {@link #overwrite} and {@link #ignoreErrors} for more detail.
 */
final class SimpleTransformer extends AbstractTransformer {

    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleTransformer.class);
    /**
     * Shared by toString and the error message in handleError.
     */
    private static final Joiner JOINER = Joiner.on(", ");

    // human-readable name -- useful for logging and readability
    private final String name;
    // if true, replaces any existing values from this transformation -- otherwise retains original values in the record
    private final boolean overwrite;
    // if true, ignores all transformation errors
    private final boolean ignoreErrors;
    // all transformations
    private final List<Transformation<?>> transformations;

    /**
     * Constructs a simple transformer.
     */
    private SimpleTransformer(
            String name,
            boolean overwrite,
            boolean ignoreErrors,
            List<Transformation<?>> transformations) {

        // The matcher is built from the raw fields of all transformations, so this transformer
        // applies when any one of them is present.
        super(toFieldMatcher(transformations));
        this.name = name;
        this.overwrite = overwrite;
        this.ignoreErrors = ignoreErrors;
        this.transformations = transformations;
    }

    @Override
    public CanonicalValues transform(ProductSettings settings, RawValues values) {
        CanonicalValues.Builder builder = CanonicalValues.builder();

        // Transformations run in the order they were first added to the builder. Raw fields absent
        // from the record are skipped.
        for (Transformation<?> transformation : transformations) {
            String rawField = transformation.getRawField();
            CanonicalField<?> canonicalField = transformation.getCanonicalField();

            // The builder starts empty on every call, so with overwrite disabled this check only
            // sees values produced by earlier transformations in this same list. In that case the
            // first transformation that fills a canonical field wins. With overwrite enabled,
            // every transformation whose raw field is present is applied. getAll hands all values
            // of a multi-valued raw field to the transform at once.
            if (values.hasField(rawField) && (overwrite || !builder.hasField(canonicalField))) {
                // exists in the raw record, and we have no qualms about overwriting it (if not)
                applyTransform(builder, settings, values.getAll(rawField), transformation);
            }
        }

        return builder.build();
    }

    @Override
    public int hashCode() {
        // ignoreErrors takes no part in hashCode or equals, so two transformers differing only in
        // that flag compare equal. Keep the two methods in step with each other.
        return Objects.hashCode(name, transformations, overwrite);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof SimpleTransformer) {
            SimpleTransformer other = (SimpleTransformer) obj;
            return Objects.equal(name, other.name) &&
                    Objects.equal(overwrite, other.overwrite) &&
                    Objects.equal(transformations, other.transformations);
        }

        return false;
    }

    @Override
    public String toString() {
        return new StringBuilder(name)
                .append("(")
                .append("overwrite = ").append(overwrite)
                .append(", ignoreErrors = ").append(ignoreErrors)
                .append(", transformations = [")
                .append(JOINER.join(transformations)).append("]")
                .append(")").toString();
    }

    /**
     * Applies the given transformation for the specified product settings and raw value(s). If an error occurs, it is
     * logged and not thrown, and the operation simply does nothing to the canonical record.
     * <p>
     * Note: This implementation swallows errors if and only if the 'ignore error' flag is true. This flag is modified
     * by the {@link Builder#ignoreErrors()} method.
     *
     * @param builder accumulator for the overall transformation
     * @param settings the product settings
     * @param values a collection of raw values to input to the {@link Transform}
     * @param transformation the raw-to-canonical transform
     */
    private <T> void applyTransform(
            CanonicalValues.Builder builder,
            ProductSettings settings,
            Collection<String> values,
            Transformation<T> transformation) {

        CanonicalField<? super T> canonicalField = transformation.getCanonicalField();
        Collection<T> canonicalValues;

        // Only RuntimeException is caught; any Error propagates unchanged.
        try {
            canonicalValues = transformation.apply(settings, values);
        } catch (RuntimeException ex) {
            // With ignoreErrors set, a failure yields an empty collection, so addAll receives no
            // values for that field.
            canonicalValues = handleError(ex, transformation, settings, values);
        }

        builder.addAll(canonicalField, canonicalValues);
    }

    /**
     * A simple function that determines if we should log and swallow an error or rethrow it back to the caller. By
     * default, all errors are rethrown to the caller rather than being logged.
     */
    private <T> Collection<T> handleError(
            RuntimeException ex,
            Transformation<T> transformation,
            ProductSettings settings,
            Collection<String> values) {

        // The original exception is rethrown unchanged, so the caller sees the transform's own
        // stack trace. Transformations later in the list are then not applied for this record.
        if (!ignoreErrors) {
            throw ex;
        }

        String msg = String.format("SimpleTransformer '%s' failed to apply transformation %s " +
                "on values: [%s]  (Product: %s)", name, transformation, JOINER.join(values), settings);
        // The message is formatted eagerly even though it is only logged at debug level.
        LOGGER.debug(msg, ex);
        return Collections.emptyList();
    }

    private static FieldMatcher<String> toFieldMatcher(Collection<? extends Transformation<?>> transformations) {
        // This runs inside the super(...) call, so a null list fails here before any field is
        // assigned.
        Preconditions.checkNotNull(transformations, "transformations");
        // Raw fields shared by several transformations collapse into a single matcher entry.
        Set<String> fields = new HashSet<String>();

        for (Transformation<?> transformation : transformations) {
            fields.add(transformation.getRawField());
        }

        return FieldMatcher.anyOf(fields);
    }

    /**
     * Produces a builder for the simple transformer.
     *
     * @param name human-readable name for the transformer (for readability and logging purposes)
     * @return the new builder
     * @throws NullPointerException if the {@code name} is null
     */
    public static Builder builder(String name) {
        return new Builder(name);
    }

    /**
     * A transformation is a tie between a single parser field data value and a canonical field, with a {@link Transform}
     * that bridges the two.
     */
    private static final class Transformation<T> {

        // field
        private final String field;
        // transform
        private final Transform<T> transform;
        // canonical field
        private final CanonicalField<? super T> canonicalField;

        /**
         * Constructs the transformation from the given raw field and canonical field, with a {@link Transform} between
         * the two.
         */
        private Transformation(RawField field, Transform<T> transform, CanonicalField<? super T> canonicalField) {
            // A null RawField throws NullPointerException from value() before the checks below
            // run.
            this(field.value(), transform, canonicalField);
        }

        /**
         * Constructs the transformation from the given raw field and canonical field, with a {@link Transform} between
         * the two.
         */
        private Transformation(String field, Transform<T> transform, CanonicalField<? super T> canonicalField) {
            this.field = Preconditions.checkNotNull(field, "raw field");
            this.transform = Preconditions.checkNotNull(transform, "transform");
            this.canonicalField = Preconditions.checkNotNull(canonicalField, "canonical field");
        }

        /**
         * @return the raw field which we wish to transform
         * @see #canonicalField
         * @see #transform
         */
        public String getRawField() {
            return field;
        }

        /**
         * @return the right side of the transformation, the resultant canonical field
         * @see #field
         * @see #transform
         */
        public CanonicalField<? super T> getCanonicalField() {
            return canonicalField;
        }

        /**
         * Applies the bridging transform between the raw and canonical fields, returning the canonical values resulting
         * from the given product settings and raw field values.
         *
         * @param settings the product metadata
         * @param values the raw values
         * @throws RuntimeException if thrown by the given transformation while processing the given values
         */
        public Collection<T> apply(ProductSettings settings, Collection<String> values) {
            return transform.apply(settings, values);
        }

        @Override
        public int hashCode() {
            // These three fields define equality, which is what lets the builder's set drop a
            // duplicate add.
            return Objects.hashCode(field, transform, canonicalField);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            if (obj instanceof Transformation) {
                Transformation<?> trans = (Transformation<?>) obj;
                return Objects.equal(field, trans.field) &&
                        Objects.equal(transform, trans.transform) &&
                        Objects.equal(canonicalField, trans.canonicalField);
            }

            return false;
        }

        @Override
        public String toString() {
            return new StringBuilder("Transformation")
                    .append(" [").append(transform).append("(").append(field).append(")")
                    .append(" -> ").append(canonicalField).append("]")
                    .toString();
        }
    }

    /**
     * Builder for the {@link SimpleTransformer}. The primary purpose of this builder is to enumerate all raw-to-
     * canonical transformations which the {@link SimpleTransformer} should attempt. Listing more than one transformation
     * within a single transformer is a convenience that can help reduce the transformer set for the overall processor.
     * <p>
     * Beyond that, though, this builder provides options as to whether overall transformation should overwrite any
     * existing transformation values, e.g. those from previous transformers, and how to handle errors--are they logged
     * or propagated to the calling code? There is a distinct value in the former in cases where the transformation can
     * be validated externally. For example, a "UserID" raw field value may be transformed into an account portion of a
     * qualified username; a raw "InitiatingSystem" field may be transformed into a {@link CanonicalField#SOURCE_NAME},
     * etc.
     */
    public static final class Builder {

        /**
         * The LinkedHashSet drops equal transformations and keeps first-insertion order, which
         * fixes the order transform applies them in.
         */
        private final Set<Transformation<?>> transformations;
        private final String name;
        private boolean overwrite;
        private boolean ignoreErrors;

        /**
         * Constructs the builder with no transformations and with overwrite enabled.
         */
        private Builder(String name) {
            this.name = Preconditions.checkNotNull(name, "transformer name");
            this.transformations = new LinkedHashSet<Transformation<?>>();
            // Defaults are overwrite on and errors propagated to the caller.
            this.overwrite = true;
            this.ignoreErrors = false;
        }

        /**
         * Adds a raw-to-canonical field transformation to the set of transformations this builder will produce. Adding
         * an equal transformation twice to the same builder has no effect, but it is okay to add two transformations
         * with the same raw field--or even two that target the same canonical fields, assuming they are different
         * transformations.
         * <p>
         * Two instances are different transformations if at least one of the following is true:
         * <ul>
         * <li>their raw fields are different
         * <li>their raw-to-canonical {@link Transform} instances behave differently
         * <li>the two canonical fields differ
         * </ul>
         *
         * @param field the raw field value to be converted to a normalized value
         * @param transform the transform that will convert the raw value to one or more canonical field values
         * @param canonicalField the receiving field for the above transform
         * @return this object w/ the new transformation added, for chained method calls
         * @throws NullPointerException if any input argument is null
         */
        public <T> Builder add(RawField field, Transform<T> transform, CanonicalField<? super T> canonicalField) {
            // Null checks happen in the Transformation constructor, so a null argument throws
            // before anything is added to the set.
            transformations.add(new Transformation<T>(field, transform, canonicalField));
            return this;
        }

        /**
         * Override the default behavior, instructing the transformation NOT to overwrite existing canonical field
         * values on the canonical record.
         * <p>
         * By default, every transformation whose raw field is present is applied. Calling this method causes a
         * transformation to only populate a canonical field that has no value yet.
         *
         * @return this object w/ updated overwrite setting, for chained method calls
         */
        public Builder neverOverwrite() {
            this.overwrite = false;
            return this;
        }

        /**
         * Override the default behavior, instructing the transformation to swallow all errors, logging them at debug
         * level. If not, errors are propagated to the caller.
         *
         * @return this object w/ updated ignoreError setting, for chained method calls
         **/
        public Builder ignoreErrors() {
            this.ignoreErrors = true;
            return this;
        }

        /**
         * Creates a new, runtime-configured simple transformer.
         *
         * @return the new simple transformer
         */
        public SimpleTransformer build() {
            // The copy freezes the list. Later add calls on this builder do not change
            // transformers already built, and build can be called again to get another instance.
            return new SimpleTransformer(name, overwrite, ignoreErrors, ImmutableList.copyOf(transformations));
        }
    }
}
