package com.belbeno.razor.common.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

import java.util.Arrays;

/**
 * An immutable value object representing a 48-bit link-layer address as defined
 * in IEEE 802.1 as the Extended Unique Identifier (EUI) 48 address.
 */
public final class MacAddressValue {

  private static final int NUM_BYTES = 6;

  /**
   * Lowercase hex byte pairs joined by ":", e.g. "00:1a:2b:3c:4d:5e".
   */
  private static final BaseEncoding HEX =
      BaseEncoding.base16().lowerCase().withSeparator(":", 2);

  private final byte[] value;

  /**
   * Construct a new instance of this value object.
   *
   * @param bytes The 6-byte address bytes.
   */
  public MacAddressValue(byte[] bytes) {
    Preconditions.checkArgument(isValid(bytes), "Invalid MAC address: " + Arrays.toString(bytes));
    // Copied, so later changes to the caller's array do not reach this value.
    this.value = bytes.clone();
  }

  /**
   * Construct a new instance of this value from the specified string
   * representation; "XX:XX:XX:XX:XX:XX" (where "XX" is a two-digit
   * hexadecimal value).
   *
   * @param macAddressString A mac address string as defined above.
   */
  @JsonCreator
  public MacAddressValue(@JsonProperty("value") String macAddressString) {
    // The string is decoded once to validate it and again to store it.
    Preconditions.checkArgument(isValid(macAddressString), "MAC address string is not valid: " + macAddressString);
    this.value = HEX.decode(macAddressString).clone();
  }

  /**
   * Returns whether a given byte array is a valid 6-byte address.
   *
   * @param bytes The byte array to check.
   *
   * @return Whether a given byte array is a valid 6-byte address.
   */
  public static boolean isValid(byte[] bytes) {
    return bytes != null && bytes.length == NUM_BYTES;
  }

  /**
   * Returns whether a given string is a valid hex-encoded colon-separated
   * string of 6 bytes.
   *
   * @param macAddress The MAC address string to check.
   *
   * @return Whether a given string is a valid hex-encoded colon-separated
   *         string of 6 bytes.
   */
  public static boolean isValid(String macAddress) {
    try {
      // Decoding failures surface as IllegalArgumentException and yield false, as does null.
      return macAddress != null && isValid(HEX.decode(macAddress));
    } catch(IllegalArgumentException iae) {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(value);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof MacAddressValue) {
      MacAddressValue other = (MacAddressValue) obj;
      return Arrays.equals(value, other.value);
    }
    return false;
  }

  /**
   * toString also serves as the JSON "value" property, which the String constructor reads back.
   */
  @JsonProperty("value") @Override
  public String toString() {
    return HEX.encode(value);
  }
}
