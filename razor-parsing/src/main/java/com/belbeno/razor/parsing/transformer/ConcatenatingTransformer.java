/*
 * Builds canonical values by joining several raw fields into one string and running a final
 * transform on it. Each Concatenation holds an ordered list of field names and a list of
 * separators with one more entry than the fields. It places separators around the field values,
 * applies any per-field transform first, and adds the final value to its canonical field. The
 * fluent Builder collects pending separator text and fields through ConcatenationBuilder and
 * registers a Concatenation whenever the current one is finished. transform applies each
 * registered concatenation whose fields are all present, in registration order.
 */
package com.belbeno.razor.parsing.transformer;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.FieldMatcher;
import com.belbeno.razor.parsing.SingleValueTransform;
import com.belbeno.razor.parsing.Transformer;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawField;
import com.belbeno.razor.parsing.data.RawValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transforms multiple {@link RawField}s into a single {@link CanonicalField}
 * after concatenating them together.
 */
final class ConcatenatingTransformer implements Transformer {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConcatenatingTransformer.class);

	private final FieldMatcher<String> matcher;
	/**
	 * Kept in registration order; transform applies them in this order, so if two write the same
	 * canonical field the builder receives both values in that order.
	 */
	private final List<Concatenation<?>> concatenations;

	private ConcatenatingTransformer(final List<Concatenation<?>> concatenations) {
		this.concatenations = ImmutableList.copyOf(concatenations);
		this.matcher = toFieldMatcher(concatenations);
	}

	/**
	 * Each concatenation adds an allOf over its own fields, OR-ed onto an empty anyOf(), so the
	 * matcher accepts values holding every field of at least one concatenation.
	 */
	private static FieldMatcher<String> toFieldMatcher(final List<Concatenation<?>> concatenations) {
		FieldMatcher<String> matcher = FieldMatcher.anyOf();
		for(final Concatenation<?> concatenation : concatenations) {
			matcher = matcher.or(FieldMatcher.allOf(concatenation.getFields()));
		}

		return matcher;
	}

	@Override
	public boolean isTransformable(final RawValues values) {
		return matcher.matches(values.getFields());
	}

	@Override
	public CanonicalValues transform(
			final ProductSettings settings,
			final RawValues values) {

		final CanonicalValues.Builder builder = CanonicalValues.builder();
		for(final Concatenation<?> concatenation : concatenations) {
			// isTransformable only guarantees that one concatenation matched, so each one is
			// checked again here and skipped when any of its fields is absent.
			if(values.getFields().containsAll(concatenation.getFields())) {
				try {
					concatenation.apply(builder, settings, values);
				} catch (RuntimeException ex) {
					handleError(ex, concatenation, settings, values);
				}
			}
		}

		return builder.build();
	}

	private <T> void handleError(RuntimeException ex, Concatenation<T> concatenation, ProductSettings settings, RawValues values) {
		// The message, which embeds all raw values, is formatted only when debug logging is on.
		if (LOGGER.isDebugEnabled()) {
			String msg = String.format("ConcatenatingTransformer failed to apply concatenation %s on values: [%s]  (Product: %s)",
					concatenation, values, settings);
			LOGGER.debug(msg, ex);
		}
	}

	/**
	 * Provides a new builder that creates
	 * {@link ConcatenatingTransformer}s.
	 */
	public static Builder builder() {
		return new Builder();
	}

	@Override
	public String toString() {
		//@formatter:off
		return new StringBuilder("Concatenating Transformer")
			.append("(")
			.append(Joiner.on(", ").join(concatenations))
			.append(")")
			.toString();
		//@formatter:on

	}

	/**
	 * One output field built from ordered raw fields. Example: fields [A, B], separators ["", "-",
	 * ""], A=12, B=34 gives "" + 12 + "-" + 34 + "" = "12-34", which is then passed to transform.
	 */
	private static final class Concatenation<V> {

		private final List<String> fields;
		private final List<String> separators;
		private final Map<String, SingleValueTransform<String>> fieldToTransform;
		private final SingleValueTransform<V> transform;
		private final CanonicalField<V> concatenatedField;

		//@formatter:off
		private Concatenation(
				final List<String> fields,
				final List<String> separators,
				final Map<String, SingleValueTransform<String>> fieldToTransform,
				final SingleValueTransform<V> transform,
				final CanonicalField<V> concatenatedField) {
			//@formatter:on
			this.fields = ImmutableList.copyOf(fields);
			this.separators = ImmutableList.copyOf(separators);
			this.fieldToTransform = ImmutableMap.copyOf(fieldToTransform);
			this.transform = transform;
			this.concatenatedField = concatenatedField;
			// apply calls separatorIter.next() once per field and once more at the end, so any
			// other count would break it.
			Preconditions.checkArgument(separators.size() == fields.size() + 1,
					"incorrect number of separators provided.");
		}

		public List<String> getFields() {
			return fields;
		}

		//@formatter:off
		public void apply(
				final CanonicalValues.Builder builder,
				final ProductSettings settings,
				final RawValues values) {
			//@formatter:on

			final Iterator<String> separatorIter = separators.iterator();
			final StringBuilder concatenated = new StringBuilder();
			// Each field value is preceded by its own separator and passes through its per-field
			// transform, if one is registered, before it is appended.
			for(final String field : fields) {
				String value = values.get(field);
				final SingleValueTransform<String> fieldTransform = fieldToTransform.get(field);

				if(fieldTransform != null) {
					value = fieldTransform.apply(settings, value);
				}
				concatenated.append(separatorIter.next());
				concatenated.append(value);
			}
			// The last separator closes the string after the final field.
			concatenated.append(separatorIter.next());

			final V normalized = transform.apply(settings, concatenated.toString());
			builder.add(concatenatedField, normalized);
		}

		@Override
		public String toString() {
			//@formatter:off
			return "[ " + Joiner.on(", ").join(fields) + "]" + " => "
				+ transform + " => "
				+ concatenatedField + ")";
			//@formatter:on
		}
	}

	/**
	 * Builds {@link ConcatenatingTransformer}s.
	 *
	 */
	public static final class Builder {

		/**
		 * Filled by addConcatenation each time a ConcatenationBuilder is finished.
		 */
		private final List<Concatenation<?>> concatenations;

		private Builder() {
			concatenations = new ArrayList<>();
		}

		/**
		 * Specify the transform that will be applied to the concatenated value
		 * and the canonical field it should apply to.
		 */
		public <T> ConcatenationBuilder<T> usingTransform(
				final SingleValueTransform<T> transform,
				final CanonicalField<T> field) {
			return new ConcatenationBuilder<>(this, transform, field);
		}

		private void addConcatenation(final Concatenation<?> concatenation) {
			concatenations.add(concatenation);
		}

		/**
		 * Build the {@link ConcatenatingTransformer}.
		 */
		public ConcatenatingTransformer build() {
			// The constructor copies this list, so later additions to the Builder do not change
			// the built transformer.
			return new ConcatenatingTransformer(concatenations);
		}

		/**
		 * Provides a simple api to concatenate multiple fields.
		 *
		 */
		public static final class ConcatenationBuilder<V> {

			private final CanonicalField<V> concatCanonicalField;
			private final SingleValueTransform<V> transform;
			private final Builder builder;
			private final List<String> separators;
			private final List<String> fields;
			private final Map<String, SingleValueTransform<String>> fieldToTransform;

			/**
			 * Separator text gathered since the last field was added; it becomes the separator
			 * before the next field, or the trailing one.
			 */
			private StringBuilder separator;

			private ConcatenationBuilder(
					final Builder builder,
					final SingleValueTransform<V> transform,
					final CanonicalField<V> concatField) {
				this.builder = builder;
				this.concatCanonicalField = concatField;
				this.transform = transform;
				this.separators = new ArrayList<>();
				this.fields = new ArrayList<>();
				this.fieldToTransform = new HashMap<>();
				this.separator = new StringBuilder();
			}

			/**
			 * Records the pending text even when it is empty, so every field gets exactly one
			 * leading separator. Example: concat(A).concat("-").concat(B) then build gives
			 * separators ["", "-", ""] for fields [A, B].
			 */
			private void flushSeparator() {
				this.separators.add(separator.toString());
				this.separator = new StringBuilder();
			}

			public ConcatenationBuilder<V> concat(final RawField field) {
				flushSeparator();
				fields.add(field.value());
				return this;
			}

			/**
			 * Include a raw field by name rather than a {@link RawField}
			 * enumerated value.
			 *
			 * See {@link #concat(RawField)}.
			 */
			public ConcatenationBuilder<V> concatField(final String field) {
				flushSeparator();
				fields.add(field);
				return this;
			}

			/**
			 * Consecutive separator calls append to the same pending text, so concat(",").concat("
			 * ") yields one ", " separator.
			 */
			public ConcatenationBuilder<V> concat(String separator) {
				this.separator.append(separator);
				return this;
			}

			public ConcatenationBuilder<V> concat(final RawField field,
					final SingleValueTransform<String> transform) {
				concat(field);
				// Keyed by field name, so if the same field is concatenated twice the later
				// transform applies to both occurrences.
				fieldToTransform.put(field.value(), transform);
				return this;
			}

			/**
			 * Flushes the trailing separator, which keeps separators one longer than fields, then
			 * registers the concatenation with the parent Builder.
			 */
			private void flushToBuilder() {
				flushSeparator();
				final Concatenation<V> concatenation = new Concatenation<V>(
						fields, separators, fieldToTransform, transform,
						concatCanonicalField);
				builder.addConcatenation(concatenation);
			}

			public <T> ConcatenationBuilder<T> usingTransform(
					final SingleValueTransform<T> transform,
					final CanonicalField<T> field) {
				// Starting another concatenation first finishes the current one.
				flushToBuilder();
				return builder.usingTransform(transform, field);
			}

			public Builder asBuilder() {
				flushToBuilder();
				return builder;
			}

			/**
			 * Finishes the current concatenation before building, so the last one is not lost.
			 */
			public ConcatenatingTransformer build() {
				return asBuilder().build();
			}
		}
	}
}
