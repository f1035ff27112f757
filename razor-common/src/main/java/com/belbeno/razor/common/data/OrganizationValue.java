package com.belbeno.razor.common.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Strings;

import java.util.Objects;

/**
 * The organization (ISP) that an IP Address belongs to.
 *
 * Immutable, thread-safe.
 *
 */
public final class OrganizationValue {

  private final String name;

  @JsonCreator
  public OrganizationValue(String name) {
    this.name = Strings.nullToEmpty(name);
  }

  @JsonValue
  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof OrganizationValue) {
      return name.equals(((OrganizationValue) obj).name);
    }
    return false;
  }
}
