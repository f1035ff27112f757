/*
 * Holds a location that Jackson reads and writes under the keys country, code, lat, long, city and
 * region, and stores null text as empty. Equality and hashing use only latitude and longitude, so
 * two values at the same coordinates but with different country or city text are equal.
 */
package com.belbeno.razor.common.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

import java.util.Objects;

/**
 * Represents details of country location.
 *
 * Immutable, thread-safe.
 *
 */
public final class GeoLocationValue {

  private final double longitude;
  private final double latitude;
  private final String countryCode;
  private final String countryName;
  private final String city;
  private final String region;

  @JsonCreator
  public GeoLocationValue(@JsonProperty("country") String countryName, @JsonProperty("code") String countryCode,
      @JsonProperty("lat") double latitude, @JsonProperty("long") double longitude,
      @JsonProperty("city") String city, @JsonProperty("region") String region) {
    // Null text fields become empty strings, so the getters and toString never return null for
    // them.
    this.countryName = Strings.nullToEmpty(countryName);
    this.countryCode = Strings.nullToEmpty(countryCode);
    this.latitude = latitude;
    this.longitude = longitude;
    this.city = Strings.nullToEmpty(city);
    this.region = Strings.nullToEmpty(region);
  }
  
  @JsonProperty("country")
  public String getCountryName() {
    return countryName;
  }
  
  @JsonProperty("code")
  public String getCountryCode() {
    return countryCode;
  }
  
  @JsonProperty("lat")
  public double getLatitude() {
    return latitude;
  }
  
  @JsonProperty("long")
  public double getLongitude() {
    return longitude;
  }
  
  @JsonProperty("city")
  public String getCity() {
    return city;
  }
  
  @JsonProperty("region")
  public String getRegion() {
    return region;
  }

  @Override
  public String toString() {
    return "countryName: " + countryName + ", countryCode: " + countryCode + ", latitude: " + latitude
        + ", longitude: " + longitude + ", city: " + city + ", region: " + region;
  }
  
  @Override
  public int hashCode() {
    // Hashes only the coordinates to match equals; the text fields play no part.
    return Objects.hash(latitude, longitude);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof GeoLocationValue) {
      GeoLocationValue other = (GeoLocationValue) obj;
      // Objects.equals boxes the doubles and compares them with Double.equals, so NaN equals NaN
      // while 0.0 and -0.0 differ.
      return Objects.equals(latitude, other.latitude) && Objects.equals(longitude, other.longitude);
    } else {
      return false;
    }
  }
}
