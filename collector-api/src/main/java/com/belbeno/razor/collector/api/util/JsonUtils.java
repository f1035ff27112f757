/*
 * Serialises objects to JSON text and reads them back from a string, a Reader or a parsed tree,
 * through static helpers. Every call goes through one ObjectMapper built once when the class
 * loads, and any parse or mapping failure surfaces as an IOException.
 */
package com.belbeno.razor.collector.api.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.io.Reader;

public final class JsonUtils
{
  private static final ObjectMapper OBJECT_MAPPER = createObjectMapper();

  private JsonUtils()
  {
  }

  private static ObjectMapper createObjectMapper()
  {
    ObjectMapper mapper = new ObjectMapper();
    // Lets raw control characters such as tabs or newlines appear inside quoted strings, which
    // strict JSON parsing rejects.
    mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
    // Input properties with no matching field are skipped instead of failing the whole read.
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    return mapper;
  }

  public static String toJson(Object object) throws IOException
  {
    return OBJECT_MAPPER.writeValueAsString(object);
  }

  public static <T> T fromJson(String json, Class<T> valueType) throws IOException
  {
    return OBJECT_MAPPER.readValue(json, valueType);
  }

  /**
   * Builds a parameterised type, so fromJson(json, List.class, TaskResults.class) returns a List
   * of TaskResults objects rather than a List of generic maps.
   */
  public static <T> T fromJson(String json, Class<T> genericType, Class<?> typeParam) throws IOException
  {
    return OBJECT_MAPPER.readValue(json, TypeFactory.defaultInstance()
        .constructParametricType(genericType, typeParam));
  }

  public static <T> T fromJson(Reader reader, Class<T> valueType) throws IOException
  {
    return OBJECT_MAPPER.readValue(reader, valueType);
  }

  /**
   * Converts an already parsed tree without reparsing any text.
   */
  public static <T> T fromJson(JsonNode node, Class<T> valueType) throws IOException
  {
    return OBJECT_MAPPER.treeToValue(node, valueType);
  }
}
