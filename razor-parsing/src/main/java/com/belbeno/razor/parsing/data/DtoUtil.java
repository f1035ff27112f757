package com.belbeno.razor.parsing.data;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

/**
 * Utility class for converting between {@code RawValues} and plain maps.
 */
public final class DtoUtil {

  private DtoUtil() {}

  /**
   * Convert the given un-typed, raw values to {@code RawValues}
   */
  public static RawValues toRawValues(final Map<String, List<String>> rawValues) {
    // A key with an empty list adds nothing, so that field is absent from the result.
    RawValues.Builder builder = RawValues.builder();

    for (Map.Entry<String, List<String>> entry : rawValues.entrySet()) {
      for (String value : entry.getValue()) { builder.add(entry.getKey(), value); }
    }

    return builder.build();
  }

  /**
   * Convert the given raw values to a {@code Map}
   */
  public static Map<String, List<String>> toMap(final RawValues rawValues) {
    ImmutableMap.Builder<String, List<String>> map = ImmutableMap.builder();

    for (String field : rawValues.getFields()) {
      // Copies each field's values into a new immutable list, so the map stays fixed even if
      // rawValues changes.
      map.put(field, ImmutableList.copyOf(rawValues.getAll(field)));
    }

    return map.build();
  }

}
