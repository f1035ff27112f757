/*
 * Holds one immutable parsing rule: its type, sort position, name, configuration text, default raw
 * values, enabled flag, syslog flag and the product pattern that decides which products it applies
 * to. The nested Dto is the mutable, bean-style form. asDto parses the stored configuration string
 * into a map through JsonUtil. Dto.asParsingRule checks the required fields, writes the map back
 * to a string and rebuilds the rule. Identity depends on the name alone, while sorting uses order
 * first and then name.
 */
package com.belbeno.razor.parsing.data;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.belbeno.razor.common.data.ProductPattern;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.common.json.JsonUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * equals and hashCode look only at the name, but compareTo looks at order first. Two rules with
 * the same name and different orders are therefore equal yet compare as non-zero, and a sorted
 * collection will keep both of them.
 */
public class ParsingRule implements Comparable<ParsingRule> {

   private final Type type;
   private final int order;
   private final String name;
   private final boolean enabled;
   private final boolean syslogAware;
   private final String config;
   private final RawValues defaultValues;
   private final ProductPattern productPattern;

   /**
    * Shorter form that sets syslogAware to false.
    */
   public ParsingRule(Type type, String name, String config, ProductPattern productPattern) {
      this(type, name, config, productPattern, false);
   }

   public ParsingRule(Type type, String name, String config, ProductPattern productPattern, boolean syslogAware) {
      // The shorter constructors use these defaults: order 0, empty default values, and enabled
      // set to true.
      this(type, 0, name, config, productPattern, RawValues.builder().build(), true, syslogAware);
   }

   public ParsingRule(Type type, int order, String name, String config, ProductPattern productPattern,
                      RawValues defaultValues, boolean enabled, boolean syslogAware) {
      // Each reference argument is checked for null, so a built rule never holds a null type,
      // name, config, pattern or default values. Order and the two flags accept any value.
      this.type = Preconditions.checkNotNull(type, "parsing rule type");
      this.order = order;
      this.name = Preconditions.checkNotNull(name, "parsing rule name");
      this.config = Preconditions.checkNotNull(config, "parsing rule configuration");
      this.productPattern = Preconditions.checkNotNull(productPattern, "products supported by this parsing rule");
      this.defaultValues = Preconditions.checkNotNull(defaultValues, "default raw values");
      this.enabled = enabled;
      this.syslogAware = syslogAware;
   }

   public String getName() {
      return name;
   }

   public String getConfig() {
      return config;
   }

   public Type getType() {
      return type;
   }

   public int getOrder() {
      return order;
   }

   public RawValues getDefaultValues() {
      return defaultValues;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public boolean isSyslogAware() {
      return syslogAware;
   }

   /**
    * Delegates entirely to the product pattern. The enabled flag is not consulted here, so a
    * disabled rule can still report true.
    */
   public boolean isParsable(ProductSettings productSettings) {
      return productPattern.matches(productSettings);
   }

   public Dto asDto() {
      return new Dto(this);
   }

   @Override
   public int hashCode() {
      // Hashes the name only, to match equals below.
      return Objects.hashCode(name);
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      if (obj instanceof ParsingRule) {
         ParsingRule rhs = (ParsingRule) obj;
         return Objects.equal(rhs.name, this.name);
      }
      return false;
   }

   @Override
   public int compareTo(ParsingRule rhs) {
      // Different orders are compared by subtraction. For example, orders 5 and 2 give 3, a
      // positive result that sorts this rule after rhs. Equal orders fall back to natural String
      // ordering of the names.
      return (order == rhs.order)
            ? name.compareTo(rhs.name)
            : order - rhs.order;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();

      // Prints type, name, syslog flag, products and config; order, enabled and default values are
      // left out.
      return builder.append("ParsingRule (")
            .append("type = ").append(type)
            .append(", name = ").append(name)
            .append(", syslogAware = ").append(syslogAware)
            .append(", products = ").append(productPattern)
            .append(", config = ").append(config)
            .append(")").toString();
   }

   /**
    * Mutable, setter-based counterpart of ParsingRule. Its configuration is a map rather than a
    * string, and its default values are a plain map of lists.
    */
   public static final class Dto {

      private Type type;
      private int order;
      private String name;
      private boolean enabled;
      /**
       * Boxed so that null can mean "not set yet". setProductPattern relies on this to decide
       * whether to derive the flag.
       */
      private Boolean syslogAware;
      private Map<String, Object> config;
      private Map<String, List<String>> defaultValues;
      private ProductPattern.Dto productPatternDto;

      /**
       * Defaults for a Dto filled by setters: empty default values, order 0, enabled, and syslog
       * unset. Type, name, config and pattern stay null until set.
       */
      public Dto() {
         this.defaultValues = Collections.emptyMap();
         this.order = 0;
         this.enabled = true;
         this.syslogAware = null;
      }

      private Dto(ParsingRule parsingRule) {
         this.type = parsingRule.type;
         this.order = parsingRule.order;
         this.name = parsingRule.name;
         this.enabled = parsingRule.enabled;
         // Turns the stored configuration text into a map, so the Dto carries structured JSON
         // instead of a string.
         this.config = JsonUtil.readJson(parsingRule.config);
         this.defaultValues = DtoUtil.toMap(parsingRule.defaultValues);
         this.productPatternDto = parsingRule.productPattern.asDto();
         // Copied from the rule, so the flag is non-null and a later setProductPattern call will
         // not replace it.
         this.syslogAware = parsingRule.syslogAware;
      }

      public Type getType() {
         return type;
      }

      public void setType(Type type) {
         this.type = type;
      }

      public int getOrder() {
         return order;
      }

      public void setOrder(int order) {
         this.order = order;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public boolean isEnabled() {
         return enabled;
      }

      public void setEnabled(boolean enabled) {
         this.enabled = enabled;
      }

      public boolean isSyslogAware() {
         // An unset flag reads as false.
         return syslogAware != null ? syslogAware : false;
      }

      public void setSyslogAware(boolean syslogAware) {
         this.syslogAware = syslogAware;
      }

      public Map<String, List<String>> getDefaultValues() {
         return defaultValues;
      }

      public void setDefaultValues(Map<String, List<String>> defaultValues) {
         this.defaultValues = defaultValues;
      }

      public Map<String, Object> getConfig() {
         return config;
      }

      public void setConfig(Map<String, Object> config) {
         this.config = config;
      }

      public ProductPattern.Dto getProductPattern() {
         return productPatternDto;
      }

      public void setProductPattern(ProductPattern.Dto productPattern) {
         this.productPatternDto = productPattern;
         // Derivation runs only while syslogAware is still null. If setSyslogAware is called
         // first, this branch is skipped; if it is called afterward, it overwrites the derived
         // value. In either order the explicit value wins.
         if (syslogAware == null && productPattern != null) {
            // when not set explicitly, derive from whether the product pattern has a syslog setting
            this.syslogAware = (productPattern.getSyslog() != null);
         }
      }

      public ParsingRule asParsingRule() {
         // The name is checked first so that the later messages can include it.
         Preconditions.checkNotNull(name, "no name specified for parsing rule");
         Preconditions.checkNotNull(config, "no configuration specified for rule: %s", name);
         Preconditions.checkNotNull(type, "no type specified for rule: %s", name);
         Preconditions.checkNotNull(productPatternDto, "no product pattern specified for rule: %s", name);
         // Passes isSyslogAware() instead of the field so that an unset flag becomes false rather
         // than a null unboxing.
         return new ParsingRule(type, order, name, JsonUtil.writeJson(config), productPatternDto.asProductPattern(),
               DtoUtil.toRawValues(defaultValues), enabled, isSyslogAware());
      }
   }

   public enum Type {

      CEF,
      COMPARISON,
      DELIMITER,
      JSON,
      KEY_VALUE,
      NOOP,
      REGEX,
      REGEX_SWITCH,
      SWITCH,
      WRAPPER,
      XML
   }
}
