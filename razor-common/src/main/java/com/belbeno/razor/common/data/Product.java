/*
 * Immutable value describing a product by vendor, model, version and one Type, plus a string id
 * that alone decides equality and hashing. Jackson builds instances through the annotated
 * constructor, which delegates to the full constructor with a freshly generated random UUID id, so
 * deserializing the same JSON twice yields two unequal objects. Every field is required and
 * non-null.
 */
package com.belbeno.razor.common.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.UUID;

public final class Product {

    public static enum Type {
        APPLICATION_MONITORING,
        ASSET,
        CLOUD_SERVICE,
        DATA_EXPORTER,
        DHCP,
        DNS,
        EMAIL,
        ENDPOINT,
        FIREWALL,
        HONEYPOT,
        IDS,
        LDAP,
        LOGGER,
        VIRUS_SCAN,
        VPN,
        WEB_SERVER,
        WINDOWS,
        ADVANCED_MALWARE_DETECTION,
    }

    private final String id;
    private final Type type;
    private final String vendor;
    private final String model;
    private final String version;

    @JsonCreator
    public Product(@JsonProperty("vendor") String vendor,
                   @JsonProperty("model") String model,
                   @JsonProperty("version") String version,
                   @JsonProperty("type") Type type) {
        this(UUID.randomUUID().toString(), vendor, model, version, type);
    }

    /**
     * A null argument fails with a NullPointerException whose message names the field; the checks
     * run in the order id, vendor, model, version, type, so the first null one is the one
     * reported.
     */
    public Product(String id, String vendor, String model, String version, Type type) {
        this.id = Preconditions.checkNotNull(id, "id");
        this.vendor = Preconditions.checkNotNull(vendor, "vendor");
        this.model = Preconditions.checkNotNull(model, "model");
        this.version = Preconditions.checkNotNull(version, "version");
        this.type = Preconditions.checkNotNull(type, "type");
    }

    public String getId() {
        return id;
    }

    public String getVendor() {
        return vendor;
    }

    public String getModel() {
        return model;
    }

    public String getVersion() {
        return version;
    }

    public Type getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, only the id is hashed, so products that differ in every other
        // field but share an id collide and compare equal.
        return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof Product) {
            Product other = (Product) obj;
            return id.equals(other.id);
        }
        return false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("id", id)
            .add("vendor", vendor)
            .add("model", model)
            .add("version", version)
            .add("type", type)
            .toString();
    }
}
