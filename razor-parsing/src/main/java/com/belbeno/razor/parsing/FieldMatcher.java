package com.belbeno.razor.parsing;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Base class used for matching fields.
 *
 * @param <T> field type
 */
public abstract class FieldMatcher<T> {

    /**
     * Checks to see if the given set of fields matches this field matcher.
     *
     * @param fields - the fields
     * @return {@code true} if the fields match the conditions of this field matcher
     */
    public abstract boolean matches(final Collection<? extends T> fields);

    /**
     * Checks to see if the given field matches this field matcher.
     *
     * @param field - the field
     * @return {@code true} if the field matches the conditions of this field matcher
     */
    public boolean matches(final T field) {
        // Wraps the field in a one-element list. ImmutableList.of rejects null, so a null field
        // throws here unless a subclass overrides this method.
        return matches(ImmutableList.of(field));
    }

    /**
     * Constructs an {@code AND} matcher.  A match will only be made if both this matcher and the given matcher
     * match the given fields.
     *
     * @param matcher - the matcher
     * @return the {@code AND} matcher
     */
    public FieldMatcher<T> and(final FieldMatcher<? super T> matcher) {
        // This matcher is checked first. Evaluation stops at the first matcher that fails.
        return new AndMatcher<>(ImmutableList.<FieldMatcher<? super T>>of(this, matcher));
    }

    /**
     * Constructs an {@code OR} matcher.  A match will be made if either this matcher or the given matcher
     * match the given fields.
     *
     * @param matcher - the matcher
     * @return the {@code OR} matcher
     */
    public FieldMatcher<T> or(final FieldMatcher<? super T> matcher) {
        // This matcher is checked first. Evaluation stops at the first matcher that matches.
        return new OrMatcher<>(ImmutableList.<FieldMatcher<? super T>>of(this, matcher));
    }

    /**
     * Constructs an {@code NOT} matcher.  A match will be made only if the given matcher <strong>DOES NOT</strong>
     * match the given fields.
     *
     * @param matcher - the matcher that should not match
     * @return the {@code NOT} matcher
     */
    public FieldMatcher<T> not(final FieldMatcher<? super T> matcher) {
        return new NotMatcher<>(matcher);
    }

    /**
     * Constructs a matcher that matches if ANY of the given fields are present.
     *
     * @param fields - the fields to match
     * @return the matcher
     */
    @SafeVarargs
    public static <V> FieldMatcher<V> anyOf(final V... fields) {
        // ImmutableSet.copyOf drops duplicates and throws on null elements. An any-of matcher
        // built with no fields never matches.
        return new AnyOfMatcher<>(ImmutableSet.copyOf(fields));
    }

    /**
     * Constructs a matcher that matches if ANY of the given fields are present.
     *
     * @param fields - the fields to match
     * @return the matcher
     */
    public static <V> FieldMatcher<V> anyOf(final Collection<? extends V> fields) {
        return new AnyOfMatcher<>(ImmutableSet.copyOf(fields));
    }

    /**
     * Constructs a matcher that matches if ALL of the given fields are present.
     *
     * @param fields - the fields to match
     * @return the matcher
     */
    @SafeVarargs
    public static <V> FieldMatcher<V> allOf(final V... fields) {
        // An empty argument is rejected with IllegalArgumentException by the matcher's
        // constructor.
        return new AllOfMatcher<>(ImmutableSet.copyOf(fields));
    }

    /**
     * Constructs a matcher that matches if ALL of the given fields are present.
     *
     * @param fields - the fields to match
     * @return the matcher
     */
    public static <V> FieldMatcher<V> allOf(final Collection<? extends V> fields) {
        return new AllOfMatcher<>(ImmutableSet.copyOf(fields));
    }

    /**
     * Constructs a matcher that matches if NONE of the given fields are present.
     *
     * @param fields - the fields to match
     * @return the matcher
     */
    @SafeVarargs
    public static <V> FieldMatcher<V> noneOf(final V... fields) {
        // An empty argument is rejected with IllegalArgumentException by the matcher's
        // constructor.
        return new NoneOfMatcher<>(ImmutableSet.copyOf(fields));
    }

    /**
     * Constructs a matcher that matches if NONE of the given fields are present.
     *
     * @param fields - the fields to match
     * @return the matcher
     */
    public static <V> FieldMatcher<V> noneOf(final Collection<? extends V> fields) {
        return new NoneOfMatcher<>(ImmutableSet.copyOf(fields));
    }

    private static class OrMatcher<T> extends FieldMatcher<T> {

        private final List<FieldMatcher<? super T>> matchers;

        public OrMatcher(final List<FieldMatcher<? super T>> matchers) {
            this.matchers = matchers;
        }

        @Override
        public boolean matches(final Collection<? extends T> fields) {
            for (final FieldMatcher<? super T> matcher : matchers) {
                if (matcher.matches(fields)) {
                    return true;
                }
            }
            return false;
        }

    }

    private static class AndMatcher<T> extends FieldMatcher<T> {

        private final List<FieldMatcher<? super T>> matchers;

        public AndMatcher(final List<FieldMatcher<? super T>> matchers) {
            this.matchers = matchers;
        }

        @Override
        public boolean matches(final Collection<? extends T> fields) {
            for (final FieldMatcher<? super T> matcher : matchers) {
                if (!matcher.matches(fields)) {
                    return false;
                }
            }
            return true;
        }

    }

    private static class NotMatcher<T> extends FieldMatcher<T> {

        private final FieldMatcher<? super T> matcher;

        public NotMatcher(final FieldMatcher<? super T> matcher) {
            this.matcher = matcher;
        }

        @Override
        public boolean matches(final Collection<? extends T> fields) {
            return !matcher.matches(fields);
        }

    }

    private static class AllOfMatcher<T> extends FieldMatcher<T> {

        private final Set<T> fields;

        public AllOfMatcher(final Set<T> fields) {
            this.fields = fields;
            // With at least one required field, an empty input collection can never match.
            Preconditions.checkArgument(!fields.isEmpty(), "all of matcher must have have at least one field to match");
        }

        @Override
        public boolean matches(final Collection<? extends T> fields) {
            // Lookups go to the caller's collection, so their cost depends on its contains, which
            // is linear for a list.
            for (final T field : this.fields) {
                if (!fields.contains(field)) {
                    return false;
                }
            }
            return true;
        }

    }

    private static class NoneOfMatcher<T> extends FieldMatcher<T> {

        private final Set<T> fields;

        public NoneOfMatcher(final Set<T> fields) {
            this.fields = fields;
            Preconditions.checkArgument(!fields.isEmpty(), "none of matcher must have have at least one field to match");
        }

        @Override
        public boolean matches(final Collection<? extends T> fields) {
            // An empty input collection always matches.
            for (final T field : this.fields) {
                if (fields.contains(field)) {
                    return false;
                }
            }
            return true;
        }

    }

    private static class AnyOfMatcher<T> extends FieldMatcher<T> {

        private final Set<T> fields;

        public AnyOfMatcher(final Set<T> fields) {
            this.fields = fields;
        }

        /**
         * Looks the field up in the set directly, without building a list. A null field returns
         * false instead of throwing.
         */
        @Override
        public boolean matches(final T field) {
            return fields.contains(field);
        }

        @Override
        public boolean matches(final Collection<? extends T> fields) {
            // iterate over the smaller collection and look up in the larger one
            final Collection<? extends T> larger;
            final Collection<? extends T> smaller;
            // Iterates the smaller side. For example, 3 matcher fields against 50 event fields
            // means at most 3 lookups into the event collection. On equal sizes, this matcher's
            // own set is iterated.
            if (this.fields.size() > fields.size()) {
                larger = this.fields;
                smaller = fields;
            } else {
                larger = fields;
                smaller = this.fields;
            }

            for (final T element : smaller) {
                if (larger.contains(element)) {
                    return true;
                }
            }

            return false;
        }

    }

}
