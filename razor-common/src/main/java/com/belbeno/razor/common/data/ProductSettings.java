/*
 * Immutable pairing of a Product with a time zone id and a data source type, compared by all three
 * fields. The one-argument constructor takes the id of the JVM default TimeZone at construction
 * time. A null data source type is stored as the empty string, so getDataSourceType never returns
 * null.
 */
package com.belbeno.razor.common.data;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Objects;
import java.util.TimeZone;

public final class ProductSettings {

    private final Product product;
    private final String timeZoneId;
    private final String dataSourceType;

    public ProductSettings(Product product) {
        this(product, Preconditions.checkNotNull(TimeZone.getDefault(), "default TimeZone").getID());
    }

    public ProductSettings(Product product, String timeZoneId) {
        this(product, timeZoneId, null);
    }

    /**
     * Product and time zone id are stored as given; equals and hashCode use Objects helpers, which
     * accept nulls.
     */
    public ProductSettings(Product product, String timeZoneId, String dataSourceType) {
        this.product = product;
        this.timeZoneId = timeZoneId;
        this.dataSourceType = Strings.nullToEmpty(dataSourceType);
    }

    public Product getProduct() {
        return product;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public String getDataSourceType() {
        return dataSourceType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(product, timeZoneId, dataSourceType);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ProductSettings) {
            ProductSettings other = (ProductSettings) obj;
            // Products compare by id alone, so settings for two products with the same id and
            // equal other fields are equal.
            return Objects.equals(product, other.product)
                   && Objects.equals(timeZoneId, other.timeZoneId)
                   && Objects.equals(dataSourceType, other.dataSourceType);
        }
        return false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("product", product)
            .add("timeZoneId", timeZoneId)
            .add("dataSourceType", dataSourceType)
            .toString();
    }
}
