/*
 * Unit tests for the parsers that turn one raw log line into RawValues under a ParsingRule. Each
 * test builds a rule from a type and a JSON config, calls extract with a null third argument, and
 * reads the named fields back. The JSON and key-value parsers are given a Guava cache that the
 * test builds itself and then inspects, so the cache size shows how many compiled expressions the
 * parser kept. The last test round-trips a regex ParseExpression through its string form and
 * checks that its flags survive.
 */
package com.belbeno.razor.parsing.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.razor.common.data.ProductPattern;
import com.belbeno.razor.parsing.data.ParseExpression;
import com.belbeno.razor.parsing.data.ParsingRule;
import com.belbeno.razor.parsing.data.RawValues;
import com.google.common.cache.Cache;
import com.google.common.collect.ImmutableList;
import com.google.common.cache.CacheBuilder;
import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ParsersTest {

    /**
     * Every rule gets the name "test" and a product pattern built with no settings, so only the
     * type and the config differ between cases.
     */
    private static ParsingRule rule(ParsingRule.Type type, String config) {
        return new ParsingRule(type, "test", config, ProductPattern.builder().build());
    }

    /**
     * Names under "prefix" and keys under "extension" each map to a list of raw field names. Each
     * list holds one target here, and that target is the key the assertions read, so src comes
     * back as "source.ip".
     */
    private static final String CEF_CONFIG = "{\"messageMapping\": {"
        + "\"prefix\": {\"deviceVendor\": [\"vendor\"], \"name\": [\"name\"], \"severity\": [\"severity\"],"
        + " \"cefDatetime\": [\"datetime\"], \"cefHostname\": [\"host\"]},"
        + "\"extension\": {\"src\": [\"source.ip\"], \"request\": [\"url\"]}}}";

    @Test
    void cefLinesWithAndWithoutSyslogHeader() {
        CommonEventFormatParser parser = new CommonEventFormatParser();
        // A syslog priority, timestamp and host come before the CEF marker. The test expects the
        // whole timestamp, spaces included, and the host as the last word before the marker.
        RawValues values = parser.extract(rule(ParsingRule.Type.CEF, CEF_CONFIG),
            "<134>Jan 10 14:32:01 fe1.example.com CEF:0|FireEye|MPS|7.1|MC|callback|7|src=10.0.0.5 request=http://x/?a=1", null);
        assertEquals("FireEye", values.get("vendor"));
        assertEquals("callback", values.get("name"));
        assertEquals("7", values.get("severity"));
        assertEquals("Jan 10 14:32:01", values.get("datetime"));
        assertEquals("fe1.example.com", values.get("host"));
        assertEquals("10.0.0.5", values.get("source.ip"));
        // The value holds an "=" of its own yet must come back whole, because "a=1" follows "?"
        // and not whitespace, so it must not start a new pair.
        assertEquals("http://x/?a=1", values.get("url"));

        // Without a syslog header the host field must be absent, not empty, which hasField checks.
        RawValues bare = parser.extract(rule(ParsingRule.Type.CEF, CEF_CONFIG), "CEF:0|V|P|1|S|N|3|src=10.0.0.6", null);
        assertEquals("10.0.0.6", bare.get("source.ip"));
        assertFalse(bare.hasField("host"));

        // A line with no CEF marker must fail with IllegalArgumentException rather than yield
        // empty values.
        assertThrows(IllegalArgumentException.class,
            () -> parser.extract(rule(ParsingRule.Type.CEF, CEF_CONFIG), "Jan 10 14:32:01 host plain syslog", null));

        // top-level default values without any case
        String withDefaults = CEF_CONFIG.replace("}}}", "}, \"defaultValues\": {\"category\": [\"malware\"]}}}");
        // Only the final "}}}" is replaced, so the inserted "}" closes extension and defaultValues
        // lands inside messageMapping, beside prefix and extension. The braces still balance. The
        // line carries no category, so "malware" can only come from the defaults.
        assertEquals("malware", parser.extract(rule(ParsingRule.Type.CEF, withDefaults), "CEF:0|V|P|1|S|N|3|src=10.0.0.6", null).get("category"));
    }

    @Test
    void badJsonPathYieldsNothingForThatPathOnly() {
        Cache<String, JsonPath> cache = CacheBuilder.newBuilder().build();
        JsonParser parser = new JsonParser(cache);
        // The user list holds one path that compiles and one that does not. The test expects the
        // good path's value alone, not a failure of the whole extract.
        RawValues values = parser.extract(rule(ParsingRule.Type.JSON,
            "{\"jsonPathExpressionMapping\": {\"user\": [\"$.user\", \"$[[bad\"], \"ids\": [\"$.ids\"]}}"),
            "{\"user\": \"alice\", \"ids\": [1, null, 2]}", null);
        assertEquals(List.of("alice"), List.copyOf(values.getAll("user")));
        // A null array element must give no value and numbers come back as text, so [1, null, 2]
        // yields "1" and "2".
        assertEquals(List.of("1", "2"), List.copyOf(values.getAll("ids")));
        // Three paths were given but only two are cached, one for $.user and one for $.ids, so the
        // path that failed to compile is not kept.
        assertEquals(2, cache.size());
    }

    @Test
    void keyValueParserCachesItsPattern() {
        Cache<String, Pattern> cache = CacheBuilder.newBuilder().build();
        KeyValueParser parser = new KeyValueParser(cache);
        ParsingRule rule = rule(ParsingRule.Type.KEY_VALUE,
            "{\"entryPattern\": \"(\\\\w+)=(\\\\S+)\", \"mapping\": {\"src\": [\"source.ip\"]}}");
        assertEquals("10.0.0.5", parser.extract(rule, "src=10.0.0.5 other=1", null).get("source.ip"));
        assertEquals("10.0.0.6", parser.extract(rule, "src=10.0.0.6", null).get("source.ip"));
        // Two extracts with the same rule leave one cached pattern, so the second call reuses the
        // pattern compiled for the first.
        assertEquals(1, cache.size());
        // An entry pattern with one group cannot give both a key and a value, and the parser must
        // refuse it with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> parser.extract(rule(ParsingRule.Type.KEY_VALUE,
            "{\"entryPattern\": \"(\\\\w+)=\", \"mapping\": {}}"), "a=b", null));
    }

    @Test
    void regexExpressionKeepsItsFlags() throws Exception {
        ParseExpression insensitive = ParseExpression.getInstance(Pattern.compile("x", Pattern.CASE_INSENSITIVE));
        // The pattern is written out with toExpressionString and read back with of; the result
        // must equal the original and still split case-insensitively, on the upper-case X.
        ParseExpression read = ParseExpression.of(ParseExpression.toExpressionString(insensitive));
        assertEquals(insensitive, read);
        assertEquals(List.of("a", "b"), ImmutableList.copyOf(read.getSplitter().split("aXb")));
        // A pattern from the bare string "x" has no flags, so it must not be equal. Equality
        // therefore covers the flags as well as the pattern text.
        assertNotEquals(insensitive, ParseExpression.getInstanceForPattern("x"));
    }
}
