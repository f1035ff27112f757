/*
 * Exercises the common value types through their public checks: product patterns against products
 * and settings, validity rules of address, name and link values, the account splitter, IPv4 range
 * arithmetic and a location's JSON round trip through Jackson. Tests share no state.
 */
package com.belbeno.razor.common.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class ValuesTest {

    @Test
    void productPatternMatchesProductAndSettings() {
        // The pattern fixes a vendor, a model regex, one product type and one data source type;
        // each later assertion changes one of these.
        ProductPattern pattern = ProductPattern.builder().withVendor("Okta").withModelPattern("Ok.*")
            .withTypes(Product.Type.CLOUD_SERVICE).withDataSourceTypes("syslog").build();
        Product okta = new Product("Okta", "Okta", "1", Product.Type.CLOUD_SERVICE);
        // A bare product matches although the pattern lists a data source type, so that type only
        // counts once settings carry a data source.
        assertTrue(pattern.matches(okta));
        assertTrue(pattern.matches(new ProductSettings(okta, "UTC", "syslog")));
        assertFalse(pattern.matches(new ProductSettings(okta, "UTC", "file")));
        assertFalse(pattern.matches(new Product("Okta", "Okta", "1", Product.Type.FIREWALL)));
        // A vendor that merely begins with the pattern's vendor fails, so the vendor is not
        // matched as a prefix.
        assertFalse(pattern.matches(new Product("Oktavia", "Okta", "1", Product.Type.CLOUD_SERVICE)));
    }

    @Test
    void valueClassesValidateWhatTheyHold() {
        assertTrue(IpAddressValue.isValid("10.1.2.3"));
        assertFalse(IpAddressValue.isValid("10.1.2.300"));
        assertTrue(new IpAddressValue("192.168.1.1").isInternal());
        assertFalse(new IpAddressValue("8.8.8.8").isInternal());
        assertTrue(HostNameValue.isValid("www.example.com"));
        // A single label and a dotted IPv4 text are both refused, and the constructor enforces the
        // same check.
        assertFalse(HostNameValue.isValid("localhost"));
        assertFalse(HostNameValue.isValid("10.0.0.1"));
        assertThrows(IllegalArgumentException.class, () -> new HostNameValue("bad host"));
        assertTrue(MacAddressValue.isValid("00:11:22:33:44:55"));
        assertFalse(MacAddressValue.isValid("00:11:22:33:44"));
        assertTrue(EmailAddressValue.isValid("alice@example.com"));
        assertFalse(EmailAddressValue.isValid("alice.example.com"));
        assertTrue(EmailLinkValue.isValidUrl("http://example.com/a"));
        assertFalse(EmailLinkValue.isValidUrl("not a link"));

        // A backslash or a slash splits domain from account; with no separator the domain is null,
        // and an empty account throws.
        DomainAndAccountName account = DomainAndAccountName.fromAccount("CORP\\bob");
        assertEquals("CORP", account.getDomain());
        assertEquals("bob", account.getAccount());
        assertEquals("CORP", DomainAndAccountName.fromAccount("CORP/bob").getDomain());
        assertNull(DomainAndAccountName.fromAccount("bob").getDomain());
        assertThrows(IllegalArgumentException.class, () -> DomainAndAccountName.fromAccount("CORP\\"));
    }

    @Test
    void ipRangeArithmetic() {
        // A /30 holds four addresses, so its last one ends in 3; widening to prefix 29 equals the
        // /29 block at the same start.
        IpRangeValue range = IpRangeValue.fromCidr("10.0.0.0/30");
        assertEquals(4, range.size());
        assertEquals(new IpAddressValue("10.0.0.3"), range.getLast());
        assertTrue(range.isInRange(new IpAddressValue("10.0.0.2")));
        assertFalse(range.isInRange(new IpAddressValue("10.0.0.4")));
        assertEquals(IpRangeValue.fromCidr("10.0.0.0/29"), range.getSupernet(29));
        assertEquals(2, range.remove(IpRangeValue.fromCidr("10.0.0.0/32")).size());
        assertEquals(2, IpRangeValue.fromAddressesExact(new IpAddressValue("10.0.0.1"), new IpAddressValue("10.0.0.2")).size());
        assertThrows(IllegalArgumentException.class, () -> IpRangeValue.fromCidr("2001:db8::/32"));
    }

    @Test
    void locationKeepsItsOrganizationThroughJson() throws Exception {
        // The organization is written under the key org, reading the JSON back gives an equal
        // value, and a null organization counts as unknown.
        ObjectMapper mapper = new ObjectMapper();
        LocationValue location = new LocationValue(new OrganizationValue("Example ISP"), null);
        String json = mapper.writeValueAsString(location);
        assertTrue(json.contains("\"org\":\"Example ISP\""), json);
        LocationValue read = mapper.readValue(json, LocationValue.class);
        assertEquals(location, read);
        assertFalse(read.isUnknownOrganization());
        assertTrue(new LocationValue(null, null).isUnknownOrganization());
    }
}
