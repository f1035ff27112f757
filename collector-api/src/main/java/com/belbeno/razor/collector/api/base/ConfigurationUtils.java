package com.belbeno.razor.collector.api.base;

import com.belbeno.razor.collector.api.ConfigurationException;

/**
 * Static utility class for simplifying the configuration verification process. This class can be 
 * used by plugins during the configuration verification.
 */
public final class ConfigurationUtils {
  /**
   * Performs common checks on a property provided to a configuration object.
   *
   * @param property The property name to check.
   * @param value The potentially <code>null</code> value for the property.
   * 
   * @throws ConfigurationException If any of the verification checks fail.
   */
  public static void verifyNonNull(String property, Object value) 
      throws ConfigurationException {
    if(value == null) {
      throw new ConfigurationException(property, "cannot be null");
    }
  }
  
  /**
   * Performs common checks on a property provided to a configuration object.
   *
   * @param property The property name to check.
   * @param value The potentially non-negative <code>Number</code> value for the property.
   * 
   * @throws ConfigurationException If any of the verification checks fail.
   */
  public static void verifyNonNegative(String property, Number value)
      throws ConfigurationException {
    verifyNonNull(property, value);
    
    // Any Number subclass is compared as a double. -0.0 is not below 0, so it is accepted.
    if(value.doubleValue() < 0) {
      throw new ConfigurationException(property, "must be non-negative, found: " + value);
    }
  }
  
  /**
   * Performs common checks on a property provided to a configuration object.
   *
   * @param property The property name to check.
   * @param value The potentially positive <code>Number</code> value for the property.
   * 
   * @throws ConfigurationException If any of the verification checks fail.
   */
  public static void verifyPositive(String property, Number value)
      throws ConfigurationException {
    verifyNonNull(property, value);
    
    // Zero is rejected. For example, an Integer 0 or a Double 0.0 fails, while 0.001 passes.
    if(value.doubleValue() <= 0) {
      throw new ConfigurationException(property, "must be positive, found: " + value);
    }
  }
  
  /**
   * Performs common checks on a property provided to a configuration object.
   *
   * @param property The property name to check.
   * @param value The value for the property to check.
   * @param minimum The minimum value that is allowed.
   * 
   * @throws ConfigurationException If any of the verification checks fail.
   */
  public static void verifyGreaterThan(String property, Number value, Number minimum) 
      throws ConfigurationException {
    // There is no null check here: a null value or minimum throws NullPointerException, not
    // ConfigurationException. Equal values are rejected, so value 5 with minimum 5 gives compare 0
    // and fails. Double.compare ranks -0.0 below 0.0.
    if(Double.compare(value.doubleValue(), minimum.doubleValue()) <= 0) {
      throw new ConfigurationException(
        property, "must be greater than, " + minimum + ", found: " + value);
    }
  }
  
  /**
   * Performs common checks on a property provided to a configuration object.
   *
   * @param property The property name to check.
   * @param value The value for the property to check.
   * @param minimum The minimum value that is allowed.
   * 
   * @throws ConfigurationException If any of the verification checks fail.
   */
  public static void verifyGreaterThanOrEqual(String property, Number value, Number minimum) 
      throws ConfigurationException {
    // Equal values are accepted: value 5 with minimum 5 gives compare 0 and passes, while 4.9
    // fails. Null arguments throw NullPointerException.
    if(Double.compare(value.doubleValue(), minimum.doubleValue()) < 0) {
      throw new ConfigurationException(
        property, "must be greater than, " + minimum + ", found: " + value);
    }
  }
  
  /**
   * Private utility class constructor.
   */
  private ConfigurationUtils() {
    // can't create an instance of this
  }
}
