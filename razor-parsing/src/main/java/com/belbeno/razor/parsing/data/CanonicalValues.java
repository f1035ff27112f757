package com.belbeno.razor.parsing.data;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Immutable set of values grouped by field, with any number of values per field, built only
 * through Builder. Null values are never stored, so a present field always has at least one value.
 */
public class CanonicalValues {

  private static final Joiner JOINER = Joiner.on(", ");

  /** canonical data keyed by the field it is associated with */
  private final Multimap<CanonicalField<?>, Object> normalized;

  private CanonicalValues(final Multimap<CanonicalField<?>, Object> normalized) {
    this.normalized = normalized;
  }

  /**
   * Returns the fields that this canonical values object contains
   */
  public Set<CanonicalField<?>> getFields() {
    return normalized.keySet();
  }

  /**
   * Returns {@code true} if this canonical values instance contains a
   * mapping for the specified field
   */
  public boolean hasField(CanonicalField<?> field) {
    return normalized.containsKey(field);
  }

  /**
   * Returns the value for the specified field. Throws an
   * {@link IllegalArgumentException} if this object contains more than
   * one value mapped to the specified field. To get all values, use
   * {@link #getAll(CanonicalField)}.
   *
   * @param field  the canonical field to get the value for
   * @return  the canonical value associated with the specified field
   */
  public <V> V get(final CanonicalField<V> field) {
    Collection<V> values = getAll(field);

    // getAll already fails on a missing field, and a present field has at least one value, so this
    // check fails only for two or more values.
    Preconditions.checkArgument(values.size() == 1, "more than one value associated with field '%s': found %s values", field,
        values.size());

    return values.iterator().next();
  }

  /**
   * Return the value for the specified field if present, otherwise
   * the value specified by {@code defaultValue}. Throws an
   * {@link IllegalArgumentException} if this object contains more than
   * one value mapped to the specified field. To get all values, use
   * {@link #getAllIfPresent(CanonicalField, Collection)}.
   *
   * @param field  the canonical field to get the value for
   * @return  the canonical value associated with the specified field, or the default
   */
  public <V> V getIfPresent(CanonicalField<V> field, V defaultValue) {
    // The default covers only a missing field; two or more values still throw.
    return hasField(field) ? get(field) : defaultValue;
  }

  /**
   * Returns the first value for the specified list of fields found.
   * Throws an {@link IllegalArgumentException} if this object
   * contains more than one value mapped to the specified field. To
   * get all values, use {@link #getAllFirstPresent(CanonicalField...)}.
   *
   * @param fields  an array of fields to find the first value of
   * @return  the first canonical value found for a field in the list
   */
  @SafeVarargs
  public final <V> V getFirstPresent(final CanonicalField<V>... fields) {
    // Argument order sets the priority: the first present field wins even if it has several values
    // and later fields have one. With no fields at all it throws.
    for (CanonicalField<V> field : fields) {
      if (hasField(field)) {
        return get(field);
      }
    }

    List<CanonicalField<V>> args = new ArrayList<CanonicalField<V>>(fields.length);

    for (CanonicalField<V> field : fields) {
      args.add(field);
    }

    // An empty argument list yields "none of the fields, [], found".
    throw new IllegalArgumentException(new StringBuilder()
      .append("none of the fields, [").append(JOINER.join(args)).append("], found")
      .toString());
  }

  /**
   * Returns all non-{@code null} values for the specified field.
   *
   * @throws IllegalArgumentException  if the field is not present
   */
  public <V> Collection<V> getAll(CanonicalField<V> field) {
    checkExists(field);
    // Unchecked cast: Builder.add only accepts a value assignable to the field's type, so each
    // stored value matches V.
    return (Collection<V>) normalized.get(field);
  }

  /**
   * Return all the values for the specified field if present, otherwise
   * the values specified by {@code defaultValues}.
   *
   * @param field  the canonical field to get the value for
   * @return  all the canonical value associated with the specified field, or the default
   */
  public <V> Collection<V> getAllIfPresent(CanonicalField<V> field, Collection<V> defaultValues) {
    return hasField(field) ? getAll(field) : defaultValues;
  }

  /**
   * Returns all non-{@code null} values for the first field found in
   * the specified list of fields
   */
  @SafeVarargs
  public final <V> Collection<V> getAllFirstPresent(CanonicalField<V>... fields) {
    for (CanonicalField<V> field : fields) {
      if (hasField(field)) {
        return getAll(field);
      }
    }

    List<CanonicalField<V>> args = new ArrayList<CanonicalField<V>>(fields.length);

    for (CanonicalField<V> field : fields) {
      args.add(field);
    }

    throw new IllegalArgumentException(new StringBuilder()
      .append("none of the fields, [").append(JOINER.join(args)).append("], found")
      .toString());
  }

  /**
   * Returns all non-{@code null} values for all fields found in the
   * specified list of fields
   */
  @SafeVarargs
  public final <V> Collection<V> getAllPresent(CanonicalField<V>... fields) {
    // Missing fields are skipped, so the result may be empty. Values follow argument order, then
    // insertion order, and a field passed twice contributes its values twice.
    ImmutableList.Builder<V> values = ImmutableList.builder();

    for (CanonicalField<V> field : fields) {
      if (hasField(field)) { values.addAll(getAll(field)); }
    }

    return values.build();
  }

  /**
   * Throws an {@link IllegalArgumentException} if the specified field
   * does not exist.
   */
  private void checkExists(CanonicalField<?> field) {
    Preconditions.checkArgument(normalized.containsKey(field), "field '%s' not found", field);
  }

  /**
   * Returns a new {@code CanonicalValues.Builder} instance.
   */
  public static Builder builder() { return new Builder(); }

  @Override
  public int hashCode() {
    return normalized.hashCode();
  }

  /**
   * Compares the per-field value lists in order, so the same values added in a different order
   * make the instances unequal.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) { return true; }

    if (obj instanceof CanonicalValues) {
      CanonicalValues vals = (CanonicalValues) obj;

      return normalized.equals(vals.normalized);
    }
    else return false;
  }

  @Override
  public String toString() {
    // One pair per value, e.g. "CanonicalValues: [a=1, a=2, b=3]".
    return Joiner.on(", ").withKeyValueSeparator("=")
      .appendTo(new StringBuilder("CanonicalValues: ["), normalized.entries())
      .append("]")
      .toString();
  }

  public static final class Builder {

    /**
     * Keeps duplicates and insertion order per field, which get, getAll and equals rely on.
     */
    private final Multimap<CanonicalField<?>, Object> normalized = ArrayListMultimap.create();

    private Builder() {}

    public boolean hasField(CanonicalField<?> field) {
      return normalized.containsKey(field);
    }

    public <V> Builder add(CanonicalField<? super V> field, V canonicalValue) {
      // A null is dropped silently, so adding only nulls leaves the field absent.
      if (canonicalValue != null) { normalized.put(field, canonicalValue); }
      return this;
    }

    public <V> Builder addAll(CanonicalField<? super V> field, Collection<V> values) {
      for (V value : values) { add(field, value); }
      return this;
    }

    public Builder addAll(CanonicalValues values) {
      // Appends to fields that already have values, keeping duplicates.
      normalized.putAll(values.normalized);
      return this;
    }

    public Builder addAllIfAbsent(CanonicalValues values) {
      // we don't want to add all values if the field already exists
      // (ArrayListMultimap.putAll doesn't care, it just adds them); the keys are read from a
      // snapshot, so every value of an absent field is copied, not just the first
      Set<CanonicalField<?>> current = ImmutableSet.copyOf(normalized.keySet());
      for (Map.Entry<CanonicalField<?>, Object> entry : values.normalized.entries()) {
        if (!current.contains(entry.getKey())) {
          normalized.put(entry.getKey(), entry.getValue());
        }
      }

      return this;
    }

    public CanonicalValues build() {
      // Copies the contents, so later changes to this builder never reach an instance already
      // built.
      return new CanonicalValues(ImmutableListMultimap.copyOf(normalized));
    }
  }

}
