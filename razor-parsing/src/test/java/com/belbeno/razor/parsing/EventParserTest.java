/*
 * Runs the shared default EventParser, with the rules it ships, on sample messages of several
 * product types and checks the canonical values that come out. Most tests call parse, which
 * extracts raw values by the product's rule and then transforms them; others call extract or
 * transform alone to check one stage, and two build rules or value sets directly.
 */
package com.belbeno.razor.parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.razor.common.data.AuthenticationResult;
import com.belbeno.razor.common.data.DhcpAction;
import com.belbeno.razor.common.data.FirewallConnectionStatus;
import com.belbeno.razor.common.data.IpAddressValue;
import com.belbeno.razor.common.data.Product;
import com.belbeno.razor.common.data.ProductPattern;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.ParsingRule;
import com.belbeno.razor.parsing.data.RawField;
import com.belbeno.razor.parsing.data.RawValues;
import com.belbeno.razor.parsing.data.types.AdvancedMalware;
import com.belbeno.razor.parsing.data.types.CloudServiceAdminAction;
import com.belbeno.razor.parsing.parser.DelimiterParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * EventParser's default instance with the shipped rules, one rule for each parser type.
 */
class EventParserTest {

    /**
     * Built once for the class and shared by every test.
     */
    private static final EventParser PARSER = EventParser.getDefaultInstance();

    /**
     * Settings built here have an empty version, the UTC zone and no data source, so zone-less
     * times in the messages read as UTC.
     */
    private static ProductSettings settings(String vendor, String model, Product.Type type) {
        return new ProductSettings(new Product(vendor, model, "", type), "UTC");
    }

    @Test
    void cefRule() {
        // The syslog header before the CEF text is tolerated, a severity of 9 is expected as HIGH,
        // and rt already holds epoch milliseconds, so DATETIME equals it unchanged.
        CanonicalValues values = PARSER.parse(settings("FireEye", "MPS", Product.Type.ADVANCED_MALWARE_DETECTION),
            "Jan 10 14:32:01 fe1 CEF:0|FireEye|MPS|7.1|MC|malware-callback|9|src=10.0.0.5 dst=203.0.113.9 rt=1389364321000");
        assertEquals(AdvancedMalware.Severity.HIGH, values.get(CanonicalField.ADVANCED_MALWARE_ALERT_SEVERITY));
        assertEquals("malware-callback", values.get(CanonicalField.ADVANCED_MALWARE_ALERT_NAME));
        assertEquals(new IpAddressValue("10.0.0.5"), values.get(CanonicalField.SOURCE_IP));
        assertEquals(1389364321000L, values.get(CanonicalField.DATETIME));
    }

    @Test
    void jsonRule() {
        // The actor's alternateId becomes ACCOUNT, the target's alternateId becomes SUBJECT, and
        // the published text with its Z offset becomes DATETIME.
        CanonicalValues values = PARSER.parse(settings("Okta", "Okta", Product.Type.CLOUD_SERVICE),
            "{\"eventType\":\"core.user.config.user_activated\",\"actor\":{\"alternateId\":\"admin@example.com\"},"
            + "\"target\":[{\"alternateId\":\"alice@example.com\"}],\"published\":\"2014-01-10T14:32:01Z\"}");
        assertEquals(CloudServiceAdminAction.ACTIVATE_USER, values.get(CanonicalField.CLOUD_SERVICE_EVENT_NAME));
        assertEquals("admin@example.com", values.get(CanonicalField.ACCOUNT));
        assertEquals("alice@example.com", values.get(CanonicalField.SUBJECT));
        assertEquals(1389364321000L, values.get(CanonicalField.DATETIME));
    }

    @Test
    void keyValueRuleKeepsTheOneSourcePortOfAnSslVpnEvent() {
        // The src value joins address, port and interface with colons; only the port lands in
        // SOURCE_PORT, once, and the address is expected as ASSIGNED_IP. The quoted time has no
        // offset, so the settings' UTC zone applies.
        CanonicalValues values = PARSER.parse(settings("SonicWALL", "NSA", Product.Type.FIREWALL),
            "id=firewall time=\"2014-01-10 14:32:01\" m=98 service=sslvpn sess=sslvpnc src=10.0.0.5:51234:X1 dst=203.0.113.9:443:X0 proto=tcp/https");
        assertEquals(List.of("51234"), List.copyOf(values.getAll(CanonicalField.SOURCE_PORT)));
        assertEquals(new IpAddressValue("10.0.0.5"), values.get(CanonicalField.ASSIGNED_IP));
        assertEquals(FirewallConnectionStatus.ACCEPT, values.get(CanonicalField.CONNECTION_STATUS));
        assertEquals(1389364321000L, values.get(CanonicalField.DATETIME));
    }

    @Test
    void delimiterRule() {
        // Date and time sit in separate columns, the date with a two-digit year; the action text
        // Assign is expected as OBTAIN, and the trailing comma leaves an empty last column.
        CanonicalValues values = PARSER.parse(settings("Microsoft", "DHCP Server", Product.Type.DHCP),
            "10,01/10/14,14:32:01,Assign,10.0.0.77,laptop7.example.com,001122334455,");
        assertEquals(DhcpAction.OBTAIN, values.get(CanonicalField.HOST_NAME_TO_IP_ACTION));
        assertEquals(new IpAddressValue("10.0.0.77"), values.get(CanonicalField.ASSIGNED_IP));
        assertEquals(1389364321000L, values.get(CanonicalField.DATETIME));
    }

    @Test
    void noopRuleGivesItsDefaultValues() {
        // The message text is arbitrary; DESCRIPTION comes from the rule's own default.
        CanonicalValues values = PARSER.parse(settings("Thinkst", "Canary", Product.Type.HONEYPOT), "anything");
        assertEquals("Honeypot touched", values.get(CanonicalField.DESCRIPTION));
    }

    @Test
    void comparisonRulePicksTheRuleWithTheMostValues() {
        ProductSettings squid = settings("Squid", "Squid", Product.Type.WEB_SERVER);
        // The rule chosen for these settings is a COMPARISON rule, and the pipe and comma forms of
        // one line give equal raw values.
        assertEquals(ParsingRule.Type.COMPARISON, EventParser.getDefaultParsingRuleService().findByProduct(squid).getType());
        RawValues pipe = PARSER.extract(squid, "1389364321.250|10.0.0.5|GET|200|http://example.com/index.html");
        RawValues csv = PARSER.extract(squid, "1389364321.250,10.0.0.5,GET,200,http://example.com/index.html");
        assertEquals(pipe, csv);
        assertEquals("10.0.0.5", pipe.get(RawField.SOURCE_IP));

        // Raw values stay strings; only transform turns the status into the integer 200 and the
        // epoch seconds with fraction .250 into milliseconds ending in 250.
        CanonicalValues values = PARSER.transform(squid, pipe);
        assertEquals(200, values.get(CanonicalField.HTTP_STATUS));
        assertEquals(1389364321250L, values.get(CanonicalField.DATETIME));
    }

    @Test
    void productWithoutARuleGivesNothing() {
        // Both stages give empty values for settings no rule matches, instead of failing.
        assertTrue(PARSER.extract(settings("Nobody", "None", Product.Type.DNS), "x").getFields().isEmpty());
        assertTrue(PARSER.parse(settings("Nobody", "None", Product.Type.DNS), "x").getFields().isEmpty());
    }

    @Test
    void ruleWithAConfigItCannotReadIsAConfigError() {
        // The config holds a number where the parser reads mapping, so extract fails with
        // ParsingRuleConfigException carrying the rule; the callback passed is null.
        ParsingRule rule = new ParsingRule(ParsingRule.Type.DELIMITER, "bad", "{\"mapping\": 5}", ProductPattern.builder().build());
        ParsingRuleConfigException thrown = assertThrows(ParsingRuleConfigException.class,
            () -> new DelimiterParser().extract(rule, "a,b", null));
        assertEquals(rule, thrown.getRule());
    }

    @Test
    void ruleDtoToJsonAndBack() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        ParsingRule rule = EventParser.getDefaultParsingRuleService().findByName("microsoft-dhcp-delimiter");
        // The rule goes to its DTO, to JSON and back; configs are compared as JSON trees, so
        // spacing or key order in the text does not matter.
        ParsingRule read = mapper.readValue(mapper.writeValueAsString(rule.asDto()), ParsingRule.Dto.class).asParsingRule();
        assertEquals(rule.getName(), read.getName());
        assertEquals(rule.getType(), read.getType());
        assertEquals(mapper.readTree(rule.getConfig()), mapper.readTree(read.getConfig()));
        assertTrue(read.isParsable(settings("Microsoft", "DHCP Server", Product.Type.DHCP)));

        // a rule's own syslog flag, with no syslog setting in its product pattern
        ParsingRule syslog = new ParsingRule(rule.getType(), "syslog", rule.getConfig(), ProductPattern.builder().build(), true);
        // The constructor's true flag must survive the DTO round trip on its own, since the empty
        // pattern gives no syslog setting.
        assertTrue(mapper.readValue(mapper.writeValueAsString(syslog.asDto()), ParsingRule.Dto.class).asParsingRule().isSyslogAware());
    }

    @Test
    void addAllIfAbsentCopiesEveryValueOfAnAbsentField() {
        CanonicalValues two = CanonicalValues.builder()
            .add(CanonicalField.ACCOUNT, "alice").add(CanonicalField.ACCOUNT, "bob").add(CanonicalField.SUBJECT, "x").build();
        // SUBJECT is already in the builder, so kept stays and x is dropped, while both ACCOUNT
        // values are copied because that field was absent.
        CanonicalValues merged = CanonicalValues.builder().add(CanonicalField.SUBJECT, "kept").addAllIfAbsent(two).build();
        assertEquals(List.of("alice", "bob"), List.copyOf(merged.getAll(CanonicalField.ACCOUNT)));
        assertEquals(List.of("kept"), List.copyOf(merged.getAll(CanonicalField.SUBJECT)));

        // two source addresses through a chain without override both come out
        RawValues raw = RawValues.builder().add(RawField.SOURCE_IP, "10.0.0.1").add(RawField.SOURCE_IP, "10.0.0.2").build();
        assertEquals(2, PARSER.transform(settings("Any", "Any", Product.Type.FIREWALL), raw).getAll(CanonicalField.SOURCE_IP).size());
    }

    @Test
    void transformerRules() {
        // One WINDOWS-type setting serves most checks; each check builds its own raw values and
        // inspects a single field.
        ProductSettings windows = settings("Microsoft", "Windows", Product.Type.WINDOWS);
        // dictionary
        assertEquals(AuthenticationResult.FAILED_BAD_PASSWORD, PARSER.transform(windows,
            RawValues.builder().add(RawField.AUTH_STATUS, "invalid password").build()).get(CanonicalField.AUTHENTICATION_RESULT));
        // account: lower-cased, and the mail domain stripped for Windows only
        assertEquals("alice", PARSER.transform(windows,
            RawValues.builder().add(RawField.ACCOUNT_NAME, "Alice@Example.com").build()).get(CanonicalField.ACCOUNT));
        // For the cloud-service settings the address is only lower-cased and keeps its domain.
        assertEquals("alice@example.com", PARSER.transform(settings("Okta", "Okta", Product.Type.CLOUD_SERVICE),
            RawValues.builder().add(RawField.ACCOUNT_NAME, "Alice@Example.com").build()).get(CanonicalField.ACCOUNT));
        // Windows event code with its status
        assertEquals(AuthenticationResult.FAILED_ACCOUNT_LOCKED, PARSER.transform(windows, RawValues.builder()
            .add(RawField.WIN32_EVENT_CODE, "4625").add(RawField.WIN32_AUTH_STATUS, "0xc0000234").build())
            .get(CanonicalField.AUTHENTICATION_RESULT));
        // With the same event code, this status gives no AUTHENTICATION_RESULT, unlike the status
        // above that gives FAILED_ACCOUNT_LOCKED.
        assertFalse(PARSER.transform(windows, RawValues.builder()
            .add(RawField.WIN32_EVENT_CODE, "4625").add(RawField.WIN32_AUTH_STATUS, "0x0").build())
            .hasField(CanonicalField.AUTHENTICATION_RESULT));
        // URL
        CanonicalValues url = PARSER.transform(windows,
            RawValues.builder().add(RawField.WEBPROXY_URL, "https://www.example.com/a/b?c=d").build());
        // The URL's scheme becomes PROTOCOL, while WEBPROXY_URL keeps the whole text, path and
        // query included.
        assertEquals("https", url.get(CanonicalField.PROTOCOL));
        assertEquals("https://www.example.com/a/b?c=d", url.get(CanonicalField.WEBPROXY_URL));
        // endpoint: the process path keeps its folders
        assertEquals("C:\\Windows\\cmd.exe", PARSER.transform(windows,
            RawValues.builder().add(RawField.PROCESS_PATH, "C:\\Windows\\cmd.exe").build()).get(CanonicalField.PROCESS_PATH));
        // SQL Server: a query event without its query
        assertFalse(PARSER.transform(settings("Microsoft", "SQL Server", Product.Type.APPLICATION_MONITORING), RawValues.builder()
            .add(RawField.SQL_SERVER_EVENT_CODE, "113").build()).hasField(CanonicalField.APPLICATION_ACTIVITY_TYPE));
    }
}
