/*
 * Predicate over products, built from a set of product types, a set of data source type strings
 * and three case-insensitive regular expressions for vendor, model and version. A product matches
 * when each regex matches its whole corresponding field and its type is in the type set;
 * ProductSettings must also have their data source type in the data source set. An empty set or an
 * untouched pattern accepts anything. Instances come only from the Builder, and Dto wraps a
 * Builder with bean-style setters and getters so a pattern can move to and from a mutable form.
 */
package com.belbeno.razor.common.data;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public final class ProductPattern implements Predicate<Product> {

    /**
     * Default for every field pattern; the two-argument matches helper compares against it by
     * identity and skips running the regex.
     */
    private static final Pattern MATCH_ALL = Pattern.compile("^.*+$");

    /**
     * Empty means any type; build stores an EnumSet copy that is separate from the Builder's set.
     */
    private final Set<Product.Type> types;
    /**
     * Empty means any data source type; build stores an immutable copy.
     */
    private final Set<String> dataSourceTypes;
    private final Pattern vendor;
    private final Pattern model;
    private final Pattern version;

    private ProductPattern(Set<Product.Type> types, Pattern vendor,
                           Pattern model, Pattern version,
                           Set<String> dataSourceTypes) {
        this.types = types;
        this.vendor = vendor;
        this.model = model;
        this.version = version;
        this.dataSourceTypes = dataSourceTypes;
    }

    @Override
    public boolean apply(Product product) {
        return matches(product);
    }

    public boolean matches(Product product) {
        return matches(product, vendor, model, version, types);
    }

    /**
     * ProductSettings turns a null data source type into the empty string, so a pattern with a
     * non-empty data source set accepts such settings only if that set contains the empty string.
     */
    public boolean matches(ProductSettings settings) {
        Product product = settings.getProduct();
        return matches(product, vendor, model, version, types) &&
               matches(settings.getDataSourceType(), dataSourceTypes);
    }

    /**
     * Uses Matcher.matches, so the whole value must match: a vendor pattern cisco accepts CISCO
     * but not Cisco Systems. A pattern rebuilt from MATCH_ALL's text, as Dto does, is a different
     * object and is run as an ordinary regex.
     */
    private static boolean matches(String value, Pattern pattern) {
        return ((pattern == MATCH_ALL) || pattern.matcher(value).matches());
    }

    private static <T> boolean matches(T elem, Set<T> elems) {
        return elems.isEmpty() || elems.contains(elem);
    }

    /**
     * Version, model and vendor are checked before type, and && stops at the first failure.
     */
    private static boolean matches(Product product, Pattern vendor,
                                   Pattern model, Pattern version,
                                   Set<Product.Type> types) {
        return matches(product.getVersion(), version) &&
               matches(product.getModel(), model) &&
               matches(product.getVendor(), vendor) &&
               matches(product.getType(), types);
    }

    public Dto asDto() {
        return new Dto(this);
    }

    @Override
    public String toString() {
        // Empty sets print as *, and literals set through withVendor and similar calls print in
        // their quoted \Q...\E form.
        return new StringBuilder()
            .append("(")
            .append("Types=[")
            .append(types.isEmpty() ? "*" : Joiner.on(", ").join(types))
            .append("], Vendor=")
            .append(vendor.pattern())
            .append(", Model=")
            .append(model.pattern())
            .append(", Version=")
            .append(version.pattern())
            .append(", DataSources=[")
            .append(dataSourceTypes.isEmpty() ? "*" : Joiner.on(", ").join(dataSourceTypes))
            .append("])")
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Set<Product.Type> types;
        private final Set<String> dataSourceTypes;
        private Pattern vendor;
        private Pattern model;
        private Pattern version;
        /**
         * Null until withSyslog is called, which lets Dto report that no choice was made; build
         * does not carry it into the ProductPattern.
         */
        private Boolean syslog;

        private Builder() {
            this.vendor = MATCH_ALL;
            this.model = MATCH_ALL;
            this.version = MATCH_ALL;
            this.syslog = null;
            // The type and data source sets accumulate across calls, so later withTypes or
            // withDataSourceTypes calls add to earlier ones instead of replacing them.
            this.types = EnumSet.noneOf(Product.Type.class);
            this.dataSourceTypes = new HashSet<>();
        }

        Boolean isSyslog() {
            return syslog;
        }

        /**
         * Matches the exact text ignoring case: withVendor("a.b") is quoted, so it accepts A.B but
         * not axb, while withVendorPattern("a.b") accepts both. Each call for a field replaces
         * that field's previous pattern.
         */
        public Builder withVendor(String vendor) {
            Preconditions.checkNotNull(vendor, "product vendor cannot be null");
            this.vendor = compile(vendor);
            return this;
        }

        public Builder withVendorPattern(String vendorPattern) {
            Preconditions.checkNotNull(vendorPattern, "product vendor pattern cannot be null");
            this.vendor = compilePattern(vendorPattern);
            return this;
        }

        public Builder withModel(String model) {
            Preconditions.checkNotNull(model, "product model cannot be null");
            this.model = compile(model);
            return this;
        }

        public Builder withModelPattern(String modelPattern) {
            Preconditions.checkNotNull(modelPattern, "product model pattern cannot be null");
            this.model = compilePattern(modelPattern);
            return this;
        }

        public Builder withVersion(String version) {
            Preconditions.checkNotNull(version, "product version cannot be null");
            this.version = compile(version);
            return this;
        }

        public Builder withVersionPattern(String versionPattern) {
            Preconditions.checkNotNull(versionPattern, "product version pattern cannot be null");
            this.version = compilePattern(versionPattern);
            return this;
        }

        public Builder withSyslog(boolean enabled) {
            this.syslog = enabled;
            return this;
        }

        public Builder withTypes(Product.Type... types) {
            Collections.addAll(this.types, types);
            return this;
        }

        public Builder withTypes(Collection<Product.Type> types) {
            this.types.addAll(types);
            return this;
        }

        public Builder withDataSourceTypes(String... dataSourceTypes) {
            Collections.addAll(this.dataSourceTypes, dataSourceTypes);
            return this;
        }

        public Builder withDataSourceTypes(Collection<String> dataSourceTypes) {
            this.dataSourceTypes.addAll(dataSourceTypes);
            return this;
        }

        public ProductPattern build() {
            // The sets are copied, so further Builder calls do not change patterns already built
            // and the Builder can be reused.
            return new ProductPattern(EnumSet.copyOf(types),
                                      vendor, model, version,
                                      ImmutableSet.copyOf(dataSourceTypes));
        }

        private static Pattern compile(String literal) {
            return compilePattern(Pattern.quote(literal));
        }

        private static Pattern compilePattern(String pattern) {
            return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        }
    }

    public static final class Dto {

        /**
         * All Dto state lives in this Builder. Each getter builds a fresh ProductPattern and reads
         * the value back, so getters return regex text even after a literal setter: setVendor("x")
         * makes getVendorPattern return \Qx\E.
         */
        private final Builder builder;

        public Dto() {
            this.builder = new Builder();
        }

        /**
         * Copies through the Pattern variants because the stored text is already a regex; quoting
         * it again would turn it into a literal. Syslog stays null.
         */
        private Dto(ProductPattern pattern) {
            this.builder = new Builder();
            this.builder.withVendorPattern(pattern.vendor.pattern());
            this.builder.withModelPattern(pattern.model.pattern());
            this.builder.withVersionPattern(pattern.version.pattern());
            this.builder.withTypes(pattern.types);
            this.builder.withDataSourceTypes(pattern.dataSourceTypes);
        }

        public void setVendor(String vendor) {
            this.builder.withVendor(vendor);
        }

        public void setVendorPattern(String vendorPattern) {
            this.builder.withVendorPattern(vendorPattern);
        }

        public String getVendorPattern() {
            return builder.build().vendor.pattern();
        }

        public void setModel(String model) {
            this.builder.withModel(model);
        }

        public void setModelPattern(String modelPattern) {
            this.builder.withModelPattern(modelPattern);
        }

        public String getModelPattern() {
            return builder.build().model.pattern();
        }

        public void setVersion(String version) {
            this.builder.withVersion(version);
        }

        public void setVersionPattern(String versionPattern) {
            this.builder.withVersionPattern(versionPattern);
        }

        public String getVersionPattern() {
            return builder.build().version.pattern();
        }

        public void setSyslog(boolean syslog) {
            this.builder.withSyslog(syslog);
        }

        public Boolean getSyslog() {
            return builder.isSyslog();
        }

        /**
         * Adds to the types already present instead of replacing them; setDataSourceTypes behaves
         * the same way.
         */
        public void setTypes(Collection<Product.Type> types) {
            this.builder.withTypes(types);
        }

        /**
         * Types come back in enum declaration order, because they are read from an EnumSet.
         */
        public List<Product.Type> getTypes() {
            return ImmutableList.copyOf(builder.build().types);
        }

        public void setDataSourceTypes(Collection<String> dataSourceTypes) {
            this.builder.withDataSourceTypes(dataSourceTypes);
        }

        public List<String> getDataSourceTypes() {
            return ImmutableList.copyOf(builder.build().dataSourceTypes);
        }

        public ProductPattern asProductPattern() {
            return builder.build();
        }
    }
}
