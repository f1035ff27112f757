package com.belbeno.razor.common.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * An email address of the form user@host where host is a valid host name.
 *
 * Immutable, thread-safe.
 *
 */
public final class EmailAddressValue {

  @JsonProperty
  private final String value;

  /**
   * Construct an email address value from a string, which must be valid as per {@link #isValid(String)}.
   *
   * @param emailAddressString a valid email address.
   */
  @JsonCreator
  public EmailAddressValue(@JsonProperty("value") String emailAddressString) {
    Preconditions.checkArgument(isValid(emailAddressString), "Invalid email address: " + emailAddressString);
    // The address is stored as given, without case folding, so equals and hashCode are
    // case-sensitive.
    this.value = emailAddressString;
  }

  /**
   * Determines whether the specified string value is a valid email address.
   *
   * @param emailAddressString a string value to validate
   * @return <code>true</code> if a string value is a valid email address, <code>false</code> otherwise
   */
  public static boolean isValid(String emailAddressString) {
    if (Strings.isNullOrEmpty(emailAddressString)) {
      return false;
    }
    String[] emailAddressParts = emailAddressString.split("@");
    // There should be only one @ in an email address
    if (emailAddressParts.length != 2) {
      return false;
    }
    // Only the part after "@" is checked. It must pass HostNameValue.isValid, so IP literals and
    // "localhost" fail.
    if (!HostNameValue.isValid(emailAddressParts[1])) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof EmailAddressValue) {
      return value.equals(((EmailAddressValue) obj).value);
    }
    return false;
  }

  @Override
  public String toString() {
    return value;
  }

}
