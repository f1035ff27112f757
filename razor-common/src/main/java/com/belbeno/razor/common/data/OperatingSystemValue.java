package com.belbeno.razor.common.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Objects;

/**
 * An immutable value object representing the operating system running on an
 * endpoint.
 */
public final class OperatingSystemValue {

  /**
   * A common operating system family classification.
   */
  public enum Family {

    /**
     * An embedded system such as a router, switch, residential gateway, etc.
     */
    EMBEDDED,

    /**
     * A mobile system such as an iPhone or Android smartphone.
     */
    MOBILE,

    /**
     * A system which should classify itself under one of the standard Linux
     * distributions (including Android).
     */
    LINUX,

    /**
     * A system which should classify itself under one of the standard Mac OS X
     * distributions.
     */
    MAC,

    /**
     * A system which should classify itself under any of the 32 or 64-bit
     * Windows distributions (such as Windows 2012 or Windows 7).
     */
    WINDOWS,

    /**
     * A system which should classify itself under any of the non-Mac commercial
     * Unix distributions (such as Sun Solaris but not Linux).
     */
    UNIX,

    /**
     * A system which does not fall into one of the above categories.
     */
    UNKNOWN
  }

  /**
   * family, product and version are never null; vendor is null when absent or empty.
   */
  @JsonProperty
  private final Family family;

  @JsonProperty
  private final String vendor;

  @JsonProperty
  private final String product;

  @JsonProperty
  private final String version;

  /**
   * Constructs a new operating system value with the specified product name and
   * version.
   * <p>
   * This constructor sets the new operating system value's family to
   * {@link Family#UNKNOWN}.
   *
   * @param product The product name (e.g. "Windows", "NetBSD", or "iPhone").
   * @param version The product version such as "2008 R2 SP00", "5.7", or
   *                "4.2.1".
   */
  public OperatingSystemValue(String product, String version) {
    this(Family.UNKNOWN, product, version);
  }

  /**
   * Constructs a new operating system value with the specified family, product
   * name, and version.
   * <p>
   * This constructor sets the new operating system value's vendor to
   * {@code null}.
   *
   * @param family  The operating system family.
   * @param product The product name (e.g. "Windows", "NetBSD", or "iPhone").
   * @param version The product version such as "2008 R2 SP00", "5.7", or
   *                "4.2.1".
   */
  public OperatingSystemValue(Family family, String product, String version) {
    this(family, null, product, version);
  }

  /**
   * Constructs a new operating system value with the specified family, vendor,
   * product name and version.
   *
   * @param family  The operating system family.
   * @param vendor  The operating system vendor (e.g. "IBM" or "Suse").
   * @param product The product name (e.g. "Windows", "NetBSD", or "iPhone").
   * @param version The product version such as "2008 R2 SP00", "5.7", or
   *                "4.2.1".
   */
  @JsonCreator
  public OperatingSystemValue(
      @JsonProperty("family") Family family,
      @JsonProperty("vendor") String vendor,
      @JsonProperty("product") String product,
      @JsonProperty("version") String version) {
    this.family = Preconditions.checkNotNull(family, "family");
    // An empty vendor is stored as null, so "" and null vendors compare equal, and getVendor never
    // returns "".
    this.vendor = Strings.emptyToNull(vendor);
    // Product and version may be empty, but not null.
    this.product = Preconditions.checkNotNull(product, "product");
    this.version = Preconditions.checkNotNull(version, "version");
  }

  /**
   * Retrieves the operating system family.
   *
   * @return The operating system family.
   */
  public Family getFamily() {
    return family;
  }

  /**
   * Retrieves the vendor name.
   *
   * @return The vendor name or null if not specified.
   */
  public String getVendor() {
    return vendor;
  }

  /**
   * Retrieves the product name.
   *
   * @return The product name.
   */
  public String getProduct() {
    return product;
  }

  /**
   * Returns the product version.
   *
   * @return The product version.
   */
  public String getVersion() {
    return version;
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares.
    return Objects.hash(version, product, vendor, family);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof OperatingSystemValue) {
      OperatingSystemValue other = (OperatingSystemValue) obj;
      return Objects.equals(version, other.version) &&
          Objects.equals(product, other.product) &&
          Objects.equals(vendor, other.vendor) &&
          Objects.equals(family, other.family);
    }
    return false;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("family", family)
        .add("vendor", Strings.nullToEmpty(vendor))
        .add("product", product)
        .add("version", version)
        .toString();
  }
}
