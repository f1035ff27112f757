package com.belbeno.razor.common.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.util.Map;

/**
 * Reads and writes JSON with one shared mapper. Failures are unchecked.
 *
 */
public final class JsonUtil {

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private JsonUtil() {
  }

  /**
   * Reads a JSON object as a {@code Map<String, Object>}.
   */
  @SuppressWarnings("unchecked")
  public static <T> T readJson(String json) {
    return (T) readJson(json, Map.class);
  }

  public static <T> T readJson(String json, Class<T> valueType) {
    try {
      return OBJECT_MAPPER.readValue(json, valueType);
    } catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static String writeJson(Object value) {
    try {
      return OBJECT_MAPPER.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }
}
