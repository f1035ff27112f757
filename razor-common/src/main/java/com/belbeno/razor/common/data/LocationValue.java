package com.belbeno.razor.common.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * An immutable value typed containing geolocation and organization info of an IP Address.
 *
 */
public final class LocationValue {

  private final OrganizationValue organization;

  private final GeoLocationValue geoLocation;

  /**
   * Shared instances; the isUnknown checks compare by identity, so they are true only when null
   * was passed in. A separately built "UNKNOWN" value does not count.
   */
  private static final OrganizationValue ORG_DEFAULT =
      new OrganizationValue("UNKNOWN");

  private static final GeoLocationValue GEO_DEFAULT =
      new GeoLocationValue("UNKNOWN", "", 0d, 0d, "", "");

  /**
   * Main constructor for LocationValue class
   *
   * @param organization optional parameter defining organization information for a IP Address.
   *        'null' allowed (will default to "UNKNOWN")
   * @param geoLocation optional parameter defining geolocation information for a IP Address.
   *        'null' allowed (will default to "UNKNOWN")
   */
  @JsonCreator
  public LocationValue(
      @JsonProperty("org") OrganizationValue organization,
      @JsonProperty("geo") GeoLocationValue geoLocation) {
    // A null argument is replaced by its default, so the getters never return null.
    if (organization == null) {
      this.organization = ORG_DEFAULT;
    } else {
      this.organization = organization;
    }
    if (geoLocation == null) {
      this.geoLocation = GEO_DEFAULT;
    } else {
      this.geoLocation = geoLocation;
    }
  }

  /**
   * Helper method to check if unknown is set for this ip address
   * @return true if yes, false if no
   */
  @JsonIgnore
  public boolean isUnknownOrganization() {
    return organization == ORG_DEFAULT;
  }

  /**
   * Helper method to check if unknown is set for this ip address
   * @return true if yes, false if no
   */
  @JsonIgnore
  public boolean isUnknownGeoLocation() {
    return geoLocation == GEO_DEFAULT;
  }

  @JsonProperty("org") public OrganizationValue getOrganizationValue() {
    return organization;
  }

  @JsonProperty("geo") public GeoLocationValue getGeoLocationValue() {
    return geoLocation;
  }

  @Override
  public int hashCode() {
    return Objects.hash(geoLocation, organization);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof LocationValue) {
      LocationValue other = (LocationValue) obj;
      return
          Objects.equals(geoLocation, other.geoLocation) &&
          Objects.equals(organization, other.organization);
    }
    return false;
  }

  @Override
  public String toString() {
    return "Organization: " + organization + ", Geolocation: " +
        geoLocation;
  }
}
