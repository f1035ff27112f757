package com.belbeno.razor.parsing.transformer;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.RawField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Acts as a collection to store raw field/value pairs and provide the canonical equivalent for a given raw field/value
 * pairing. Also provides the ability to determine if a Dictionary would act on a given raw field and value pairing yet.
 * The canonical field and canonical value can be retrieved from the lookup
 * 
 * Dictionary should be constructed through the Builder it provides with support for Maps. Essentially a Dictionary 
 * maps a raw field name to a Map of raw values assigned to a canonical field and canonical value
 * 
 * Dictionary also has the ability to attempt a Transformation of a raw field/value pairing. An Entry class is used to 
 * hold the result of a Transformation. An Entry holds the canonical field/value pairing that a lookup found
 */
//TODO move builders etc into their own class

public final class Dictionary {
    /**
     * One definition per raw field, keyed by the trimmed raw field name. Lookups use the field
     * name exactly as the caller passes it.
     */
    private final Map<String, Definition<?>> dict;

    private Dictionary(Set<Definition<?>> definitions) {
        this.dict = asMap(definitions);
    }

    /**
     * Guava's ImmutableMap builder throws on duplicate keys. Builder has already rejected a second
     * definition for the same raw field, so build does not hit that case.
     */
    private static Map<String, Definition<?>> asMap(Set<Definition<?>> definitions) {
        ImmutableMap.Builder<String, Definition<?>> builder = ImmutableMap.builder();
        for (Definition<?> definition : definitions) {
            builder.put(definition.getRawField(), definition);
        }
        return builder.build();
    }

    // TODO return immutable set?
    public Set<String> getRawFields() {
        return this.dict.keySet();
    }

    public boolean containsField(final String field) {
        return this.dict.containsKey(field.trim());
    }

    /**
     * Returns false for an unknown field or an unmapped value. A null value for a known field
     * throws NullPointerException rather than returning false.
     */
    public boolean containsTranslation(final String field, final String value) {
        if (containsField(field) && this.dict.get(field.trim()).canTranslate(value)) {
            return true;
        }
        return false;
    }

    // this is what a transformer calls on application of its rules, i.e. it's a lookup to see if a transformation
    // can be invoked
    public Entry<?> lookup(final String field, final String value) {
        checkArgument(containsField(field), "no entry found for raw field: %s", field);
        Definition<?> definition = this.dict.get(field.trim());
        return toEntry(definition, value);
    }

    /**
     * Binds the wildcard to V so the canonical field and the translated value in the Entry share
     * one type.
     */
    private <V> Entry<V> toEntry(Definition<V> definition, String value) {
        return new Entry<V>(definition.getCanonicalField(), definition.translate(value));
    }

    @Override
    public String toString() {
        return Joiner.on(',').appendTo(new StringBuilder().append("Dictionary: ["), this.dict.values()).append("]")
                .toString();
    }

    /**
     * Returns a builder that can be used to construct dictionary instances
     * 
     * @return the builder
     */
    public static Builder builder() {
        return new Builder();
    }

    // propagates back the result of a lookup by the dictionary on a corresponding raw field/value pairing
    // this could be considered a flatMap or something of the kind
    /**
     * Represents a canonical value for a particular canonical field
     * @param <V> the value type of the canonical field
     */
    public static final class Entry<V> {

        private final CanonicalField<V> canonicalField;
        private final V canonicalValue;

        private Entry(CanonicalField<V> canonicalField, V canonicalValue) {
            this.canonicalField = canonicalField;
            this.canonicalValue = canonicalValue;
        }

        public CanonicalField<V> getCanonicalField() {
            return this.canonicalField;
        }

        public V getCanonicalValue() {
            return this.canonicalValue;
        }

    }

    // the way I see this working is that various sub types of Definition represent various types of matching we can do i.e. Map, MapRegex
    // etc
    // a builder would then be used to construct the various parts of the Dictionary

    private static abstract class Definition<V> {
        private final String rawField;
        private final CanonicalField<V> canonicalField;

        protected Definition(String rawField, CanonicalField<V> canonicalField) {
            this.rawField = rawField;
            this.canonicalField = canonicalField;
        }

        public String getRawField() {
            return this.rawField;
        }

        public CanonicalField<V> getCanonicalField() {
            return this.canonicalField;
        }

        public abstract boolean canTranslate(final String value);

        protected abstract V translateValue(final String value);

        /**
         * The canTranslate check lets subclasses assume a match in translateValue. RegexDefinition
         * and DefinitionChain dereference their search result, which is null when nothing matches.
         */
        public V translate(final String value) {
            checkArgument(canTranslate(value), "no mapping for %s = '%s'", this.rawField, value);
            return translateValue(value);
        }

        /**
         * Hash and equality use only the raw field. Builder's HashSet therefore treats any two
         * definitions for the same raw field as duplicates, whatever their type or canonical
         * field.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(this.rawField);
        }

        @Override
        public boolean equals(Object obj) {
            // self check
            if (obj == this) {
                return true;
            }
            // check class before casting
            if (obj instanceof Definition<?>) {
                Definition<?> def = (Definition<?>) obj;
                return Objects.equal(this.rawField, def.rawField);
            }
            // what remains is a foreign object so cannot be equal to this
            return false;
        }

        @Override
        public String toString() {
            return this.rawField + " => " + this.canonicalField;
        }

        //---------------------------------------------------------------------
        // type to hold the values from which a Definition is constructed.
        // specifies at the value mapping to make from the key to the value 
        // (from the raw to the canonical equivalent)
        //---------------------------------------------------------------------
        public static final class Translation<K, T> {
            private final K key;
            private final T value;

            public Translation(K key, T value) {
                this.key = key;
                this.value = value;
            }

            public K getKey() {
                return this.key;
            }

            public T getValue() {
                return this.value;
            }

            /**
             * Equality uses the key only, so a second translation for the same key counts as a
             * duplicate even when its value differs.
             */
            @Override
            public int hashCode() {
                return Objects.hashCode(this.key);
            }

            @Override
            public boolean equals(Object obj) {
                // self check
                if (obj == this) {
                    return true;
                }
                // check class before casting
                if (obj instanceof Translation<?, ?>) {
                    Translation<?, ?> other = (Translation<?, ?>) obj;
                    return Objects.equal(this.key, other.key);
                }
                // what remains is a foreign object so cannot be equal to this
                return false;
            }

            @Override
            public String toString() {
                return this.key + ":" + this.value;
            }
        }

    }

    //---------------------------------------------------------------------
    // Definition representing a simple mapping
    //---------------------------------------------------------------------
    private static final class SimpleDefinition<V> extends Definition<V> {
        /**
         * Keys were passed through TransformerUtils.lower in DefinitionBuilder.add, and lookups
         * pass through it again in toKey, so both sides are normalized the same way.
         */
        private final Map<String, V> translations;

        private SimpleDefinition(String rawField, CanonicalField<V> canonicalField, Iterable<Translation<String, V>> translations) {
            super(rawField, canonicalField);
            this.translations = asMap(translations);
        }

        private Map<String, V> asMap(Iterable<Translation<String, V>> translations) {
            ImmutableMap.Builder<String, V> builder = ImmutableMap.builder();
            for (Translation<String, V> translation : translations) {
                builder.put(translation.getKey(), translation.getValue());
            }
            return builder.build();
        }

        @Override
        public boolean canTranslate(final String value) {
            return this.translations.containsKey(toKey(value));
        }

        @Override
        protected V translateValue(final String value) {
            return this.translations.get(toKey(value));
        }

        /**
         * A null value fails here with NullPointerException.
         */
        private static String toKey(final String value) {
            checkNotNull(value, "value");
            return TransformerUtils.lower(value);
        }
    }

    //---------------------------------------------------------------------
    // Definition representing a mapping using pattern matching
    //---------------------------------------------------------------------
    private static final class RegexDefinition<V> extends Definition<V> {
        /**
         * Kept in insertion order, and the first matching pattern wins. A broad pattern added
         * early hides every later one it overlaps.
         */
        private final List<Translation<Pattern, V>> translations;

        // chain of translations? like partial functions in scala? - each A canTranslate then B canTranslate? nothing like that yet
        private RegexDefinition(String rawField, CanonicalField<V> canonicalField, List<Translation<Pattern, V>> translations) {
            super(rawField, canonicalField);
            // todo need to order these as sequential OR'd regex
            this.translations = ImmutableList.copyOf(translations);
        }

        @Override
        public boolean canTranslate(final String value) {
            if (findTranslation(value) != null) {
                return true;
            }
            return false;
        }

        @Override
        protected V translateValue(final String value) {
            // Relies on translate having checked canTranslate; findTranslation returns null when
            // no pattern matches.
            return findTranslation(value).getValue();
        }

        private Translation<Pattern, V> findTranslation(final String value) {
            for (Translation<Pattern, V> i : this.translations) {
                Pattern p = i.getKey();
                // matches() needs the whole value to match, which is why addContains wraps its
                // text in ".*" on both sides.
                if (p.matcher(value).matches()) {
                    return i;
                }
            }
            return null;
        }

    }

    //---------------------------------------------------------------------
    // Definition representing a chain of other Definitions. testing of translations starts with the 
    // first definition and subsequent ones are tested only if the first cant translate something
    //---------------------------------------------------------------------
    private static final class DefinitionChain<V> extends Definition<V> {
        private final List<Definition<V>> definitions;

        // chain of definitions - whereby only subsequent matches make sense to be tested
        @SafeVarargs
        private DefinitionChain(Definition<V> definition, Definition<V>... definitions) {
            // The chain takes its raw and canonical field from the first definition. flush builds
            // every link with the same field, so they agree.
            super(definition.getRawField(), definition.getCanonicalField());

            this.definitions = ImmutableList.<Definition<V>> builder().add(definition).add(definitions).build();
        }

        @Override
        public boolean canTranslate(final String value) {
            if (findDefinition(value) != null) {
                return true;
            }
            return false;
        }

        @Override
        protected V translateValue(final String value) {
            // Calls translateValue directly because findDefinition has already confirmed
            // canTranslate on this definition.
            return findDefinition(value).translateValue(value);
        }

        // starts looking for a definition from the beginning of the chain, then returns the first one it finds
        private Definition<V> findDefinition(final String value) {
            // flush puts the exact-match definition first, so an exact translation takes priority
            // over any pattern for the same value.
            for (Definition<V> d : this.definitions) {
                if (d.canTranslate(value)) {
                    return d;
                }
            }
            return null;
        }

    }

    /**
     * Builds instances of {@link Dictionary}
     * <p>
     * To add new translations for specific fields use the {@link Builder#put(String, CanonicalField)} methods to create a {@link DefinitionBuilder} which
     * can then be used to add resolvers using one of the {@link DefinitionBuilder#add(String, Object)}.
     */
    public static final class Builder {
        /**
         * Deduplicated by raw field only, through Definition.equals.
         */
        private final Set<Definition<?>> dict;

        private Builder() {
            this.dict = new HashSet<Definition<?>>();
        }

        public <V> DefinitionBuilder<V> put(final RawField field, final CanonicalField<V> canonicalField) {
            checkNotNull(field, "raw field");
            return put(field.value(), canonicalField);
        }

        public <V> DefinitionBuilder<V> put(final String field, final CanonicalField<V> canonicalField) {
            checkNotNull(field, "field name");
            checkNotNull(canonicalField, "canonical field");

            // Trimmed, so " user " and "user" name the same field. A blank name is rejected.
            String nameKey = field.trim();
            checkArgument(!nameKey.isEmpty(), "raw field name must be non-empty string");

            return new DefinitionBuilder<V>(this, nameKey, canonicalField);
        }

        // quick(er) way to build a definition using Java Enum constant values

        public <V extends Enum<V>> DefinitionBuilder<V> putEnumConstants(final RawField field, final CanonicalField<V> canonicalField,
                final Class<V> enumClass) {
            return putEnumConstants(field.value(), canonicalField, enumClass);
        }

        public <V extends Enum<V>> DefinitionBuilder<V> putEnumConstants(final String field, final CanonicalField<V> canonicalField,
                final Class<V> enumClass) {
            // Each constant is added under name(), which add then lowers; constant ADMIN becomes
            // key TransformerUtils.lower("ADMIN").
            DefinitionBuilder<V> d = put(field, canonicalField);
            checkNotNull(enumClass, "enumClass");
            for (V constant : enumClass.getEnumConstants()) {
                d.add(constant.name(), constant);
            }
            return d;
        }

        private void put(final Definition<?> definition) {
            // A second definition for one raw field throws IllegalArgumentException. Calling
            // asBuilder, put or build twice on the same DefinitionBuilder flushes it twice and
            // also fails here.
            checkArgument(!dict.contains(definition), "dictionary already contains entry for field %s", definition.getRawField());
            dict.add(definition);
        }

        public Dictionary build() {
            // Snapshot copy: later puts on this builder do not change the returned Dictionary.
            return new Dictionary(ImmutableSet.copyOf(this.dict));
        }
    }

    /**
     * Used for building instances of {@link Definition} within a {@link Dictionary} using a {@link Builder}
     */
    public static final class DefinitionBuilder<V> {

        private final Builder builder;
        private final String field;
        private final CanonicalField<V> canonicalField;
        private final List<Definition.Translation<String, V>> definition;
        private final List<Definition.Translation<Pattern, V>> regexDefinition;

        /**
         * Translations collect here, and nothing reaches the Builder until flush.
         */
        private DefinitionBuilder(Builder builder, String field, CanonicalField<V> canonicalField) {
            this.field = field;
            this.canonicalField = canonicalField;
            this.builder = builder;
            definition = new ArrayList<Definition.Translation<String, V>>();
            regexDefinition = new ArrayList<Definition.Translation<Pattern, V>>();
        }

        public DefinitionBuilder<V> add(final String value, final V canonicalValue) {
            checkNotNull(value, "field value");
            checkNotNull(canonicalValue, "canonical value");

            // The duplicate check runs after lowering, so "Foo" and "foo" clash.
            Definition.Translation<String, V> translation = new Definition.Translation<String, V>(TransformerUtils.lower(value), canonicalValue);
            checkArgument(!definition.contains(translation), "translation already exists for %s:%s", this.field, value);
            definition.add(translation);
            return this;
        }

        public DefinitionBuilder<V> addPattern(final String regex, final V canonicalValue) {
            checkNotNull(regex, "regex");
            checkNotNull(canonicalValue, "canonicalValue");

            // DOTALL lets "." match line terminators, so multi-line values can match patterns such
            // as ".*x.*".
            Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
            Definition.Translation<Pattern, V> translation = new Definition.Translation<Pattern, V>(pattern, canonicalValue);
            // Pattern does not override equals, so duplicates are found by comparing source
            // strings in containsPattern.
            checkArgument(!containsPattern(regexDefinition, pattern), "translation already exists for %s:%s", this.field, regex);
            regexDefinition.add(translation);
            return this;
        }

        /**
         * Pattern.quote treats the text as a literal and (?i) ignores case. addContains("denied",
         * X) matches "Access DENIED by policy".
         */
        public DefinitionBuilder<V> addContains(final String value, final V canonicalValue) {
            checkNotNull(value, "contains text");
            // surround the contains bit with case insensitive matching of anything before and after it
            return addPattern("(?i)^.*" + Pattern.quote(value) + ".*$", canonicalValue);
        }

        public Builder asBuilder() {
            flush();
            return this.builder;
        }

        public <U> DefinitionBuilder<U> put(final RawField field, final CanonicalField<U> canonicalField) {
            flush();
            return this.builder.put(field, canonicalField);
        }

        public <U> DefinitionBuilder<U> put(final String field, final CanonicalField<U> canonicalField) {
            flush();
            return this.builder.put(field, canonicalField);
        }

        public <U extends Enum<U>> DefinitionBuilder<U> putEnumConstants(final RawField field, final CanonicalField<U> canonicalField,
                final Class<U> enumClass) {
            flush();
            return this.builder.putEnumConstants(field, canonicalField, enumClass);
        }

        public <U extends Enum<U>> DefinitionBuilder<U> putEnumConstants(final String field, final CanonicalField<U> canonicalField,
                final Class<U> enumClass) {
            flush();
            return this.builder.putEnumConstants(field, canonicalField, enumClass);
        }

        public Dictionary build() {
            flush();
            return this.builder.build();
        }

        /**
         * No patterns gives a SimpleDefinition, even an empty one that translates nothing. Only
         * patterns gives a RegexDefinition. Both gives a chain that tries exact translations
         * first.
         */
        private void flush() {
            if (regexDefinition.isEmpty()) {
                this.builder.put(new SimpleDefinition<V>(field, this.canonicalField, definition));
            } else {
                if (definition.isEmpty()) {
                    this.builder.put(new RegexDefinition<V>(field, this.canonicalField, regexDefinition));
                } else {
                    this.builder.put(new DefinitionChain<V>(new SimpleDefinition<V>(field, this.canonicalField, definition), new RegexDefinition<V>(
                            field, this.canonicalField, regexDefinition)));
                }
            }
        }

        private static <V> boolean containsPattern(final List<Definition.Translation<Pattern, V>> translations, final Pattern pattern) {
            for (Definition.Translation<Pattern, ?> translation : translations) {
                if (translation.getKey().pattern().equals(pattern.pattern())) {
                    return true;
                }
            }
            return false;
        }

    }

}
