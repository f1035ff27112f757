/*
 * Stores raw field values as an immutable multimap from a field key to an ordered list of strings,
 * built only through the nested Builder. The Builder drops null and blank values, so any field
 * that is present has at least one non-blank value. Readers use hasField to test for a field, get
 * for single-valued fields and getAll for lists. The getters throw IllegalArgumentException when a
 * field is missing, and get also throws when a field holds more than one value.
 */
package com.belbeno.razor.parsing.data;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public final class RawValues {

   /**
    * Built once and shared by emptyValues. Sharing works because the built multimap is immutable.
    */
   private static final RawValues EMPTY = builder().build();

   private final Multimap<String, String> mapping;

   private RawValues(Multimap<String, String> mapping) {
      this.mapping = mapping;
   }

   public Set<String> getFields() {
      return mapping.keySet();
   }

   public boolean hasField(RawField field) {
      return hasField(field.value());
   }

   public boolean hasField(String fieldName) {
      return mapping.containsKey(fieldName);
   }

   public String get(RawField field) {
      return get(field.value());
   }

   public String get(String fieldName) {
      Collection<String> values = getAll(fieldName);
      // A field holding two values, such as source.ip=[a, b], fails here with a message reporting
      // 2 values. getAll is the call for multi-valued fields.
      Preconditions.checkArgument(values.size() == 1, "more than one value associated with field '%s': found %s values",
            fieldName, values.size());
      return values.iterator().next();
   }

   public String getIfPresent(RawField field, String defaultValue) {
      return hasField(field) ? get(field) : defaultValue;
   }

   public Collection<String> getAll(RawField field) {
      return getAll(field.value());
   }

   public Collection<String> getAll(String fieldName) {
      checkExists(fieldName);
      // The check above makes a missing field throw instead of returning the empty collection the
      // multimap would give.
      return mapping.get(fieldName);
   }

   private void checkExists(String fieldName) {
      Preconditions.checkArgument(mapping.containsKey(fieldName), "required field '%s' not found", fieldName);
   }

   public static RawValues emptyValues() {
      return EMPTY;
   }

   public static Builder builder() {
      return new Builder();
   }

   @Override
   public int hashCode() {
      return mapping.hashCode();
   }

   @Override
   public boolean equals(Object obj) {
      if (obj instanceof RawValues) {
         RawValues rhs = (RawValues) obj;
         return this.mapping.equals(rhs.mapping);
      }
      return false;
   }

   @Override
   public String toString() {
      return Joiner.on(", ").withKeyValueSeparator("=").appendTo(
         new StringBuilder().append("RawValues: ["), mapping.entries()).append("]").toString();
   }

   public static final class Builder {

      private final ImmutableListMultimap.Builder<String, String> mapping;

      private Builder() {
         mapping = ImmutableListMultimap.builder();
      }

      public Builder add(String fieldName, String value) {
         // Null, empty and whitespace-only values are dropped without error, so add(field, "  ")
         // leaves the field absent. Kept values are stored untrimmed.
         if (value != null && !value.trim().isEmpty()) {
            mapping.put(fieldName, value);
         }
         return this;
      }

      public Builder add(RawField field, String value) {
         return add(field.value(), value);
      }

      public Builder addAll(String fieldName, Collection<String> values) {
         for(String value : values) {
            add(fieldName, value);
         }
         return this;
      }

      public Builder addAll(RawField field, Collection<String> values) {
         return addAll(field.value(), values);
      }

      public Builder addAll(RawValues values) {
         // Copies every entry without filtering or checking for existing keys. Values for a key
         // already present are appended after the earlier ones, in addition order.
         mapping.putAll(values.mapping);
         return this;
      }

      public Builder addAllIfAbsent(RawValues values) {
         // A snapshot of the entries added so far; keys are tested against it, not against entries
         // added during the loop. For example, with current a=[1] and values a=[2], b=[3, 4], only
         // b=3 and b=4 are added, so a repeated key in values brings in all of its values.
         Multimap<String, String> current = mapping.build();
         for(Map.Entry<String, String> entry : values.mapping.entries()) {
            if (!current.containsKey(entry.getKey())) {
               mapping.put(entry.getKey(), entry.getValue());
            }
         }
         return this;
      }

      public RawValues build() {
         return new RawValues(mapping.build());
      }
   }
}
