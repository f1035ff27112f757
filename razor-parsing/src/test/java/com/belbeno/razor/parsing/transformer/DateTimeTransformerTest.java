/*
 * Tests that DateTimeTransformer turns each kind of raw date-time field into epoch milliseconds,
 * reading local times in the product's zone, Europe/Berlin here. Each case builds RawValues with
 * the raw helper, runs transform, and compares the result with one reference instant, moved by
 * whole hours where a zone applies.
 */
package com.belbeno.razor.parsing.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.razor.common.data.Product;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.RawField;
import com.belbeno.razor.parsing.data.RawValues;

import java.time.Year;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class DateTimeTransformerTest {

    /** 2014-01-10T14:32:01Z */
    private static final long EPOCH_MILLIS = 1389364321000L;
    /**
     * One hour in milliseconds, the gap between Berlin's winter offset and UTC.
     */
    private static final long HOUR = 3600000L;
    /**
     * Berlin is the zone in which every local time below is read.
     */
    private static final ProductSettings BERLIN = new ProductSettings(
        new Product("Any", "Any", "", Product.Type.FIREWALL), "Europe/Berlin");

    /**
     * Each call uses a fresh transformer and returns only the canonical DATETIME value.
     */
    private static long transform(RawValues values) {
        return new DateTimeTransformer().transform(BERLIN, values).get(CanonicalField.DATETIME);
    }

    /**
     * The more array holds field and value pairs in turn. An odd count throws
     * ArrayIndexOutOfBoundsException, and an element of the wrong type throws ClassCastException.
     */
    private static RawValues raw(RawField field, String value, Object... more) {
        RawValues.Builder builder = RawValues.builder().add(field, value);
        for (int i = 0; i < more.length; i += 2) {
            builder.add((RawField) more[i], (String) more[i + 1]);
        }
        return builder.build();
    }

    @Test
    void eachBranchReadsItsFormat() {
        // local times in the product's zone, Berlin being an hour ahead in January
        assertEquals(EPOCH_MILLIS - HOUR, transform(raw(RawField.DATETIME_DATE, "2014-01-10", RawField.DATETIME_TIME, "14:32:01")));
        assertEquals(EPOCH_MILLIS - HOUR, transform(raw(RawField.DATETIME, "2014-01-10 14:32:01")));
        // A day-name format with the year last must give the same local time as the numeric forms.
        assertEquals(EPOCH_MILLIS - HOUR, transform(raw(RawField.DATETIME_SNARE, "Fri Jan 10 14:32:01 2014")));
        // syslog's space-padded day, in this year
        assertEquals(ZonedDateTime.of(Year.now(ZoneOffset.UTC).getValue(), 1, 5, 14, 32, 1, 0, ZoneId.of("Europe/Berlin")).toInstant().toEpochMilli(),
            transform(raw(RawField.DATETIME, "Jan  5 14:32:01")));
        // an offset in the text wins over the product's zone
        assertEquals(EPOCH_MILLIS, transform(raw(RawField.DATETIME, "2014-01-10T14:32:01Z")));
        // 16:32:01 at +0200 is 14:32:01 UTC, the same instant as the form ending in Z.
        assertEquals(EPOCH_MILLIS, transform(raw(RawField.DATETIME, "10/Jan/2014:16:32:01 +0200")));
        // the zone carried in the event
        assertEquals(EPOCH_MILLIS + 5 * HOUR,
            transform(raw(RawField.DATETIME_TIMEZONE_AWARE, "2014-01-10 14:32:01", RawField.TIMEZONE, "America/New_York")));
        // epoch times and Zscaler's UTC time
        assertEquals(EPOCH_MILLIS + 250, transform(raw(RawField.DATETIME_EPOCH, "1389364321.250")));
        // This field already holds milliseconds and must be taken as is.
        assertEquals(EPOCH_MILLIS, transform(raw(RawField.DATETIME_EPOCH_MS, "1389364321000")));
        // This is the same text as the day-name case above but read as UTC, so no hour is taken
        // off.
        assertEquals(EPOCH_MILLIS, transform(raw(RawField.DATETIME_ZSCALER, "Fri Jan 10 14:32:01 2014")));
    }

    @Test
    void unreadableDatetimeFails() {
        // Free text that matches no format must throw rather than fall back to some default time.
        assertThrows(IllegalArgumentException.class, () -> transform(raw(RawField.DATETIME, "yesterday")));
        // NumberFormatException is a subclass of IllegalArgumentException, so a plain number-parse
        // failure on "12ab" also meets this assertion.
        assertThrows(IllegalArgumentException.class, () -> transform(raw(RawField.DATETIME_EPOCH_MS, "12ab")));
    }
}
