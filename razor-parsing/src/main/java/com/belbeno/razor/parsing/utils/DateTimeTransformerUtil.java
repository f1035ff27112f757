/*
 * Converts datetime texts from log events into epoch milliseconds by trying lists of
 * case-insensitive, US-locale formatters in order and taking the first that parses. Local
 * date-times are placed in the zone given by id, or UTC when the id is empty, while an offset in
 * the text takes precedence. Epoch-second and epoch-millisecond texts are read as numbers instead.
 */
package com.belbeno.razor.parsing.utils;

import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Year;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

/**
 * Reads the datetime texts of log events into epoch milliseconds. Text that can't be read throws
 * an {@link IllegalArgumentException}.
 */
public final class DateTimeTransformerUtil {

    /**
     * Dates, e.g. 2014-01-10, 2014/01/10, 01/10/2014, 01/10/14, 10-Jan-2014.
     */
    private static final List<DateTimeFormatter> DATE_FORMATS = ImmutableList.of(
        formatter("yyyy-MM-dd"), formatter("yyyy/MM/dd"), formatter("MM/dd/yyyy"),
        formatter("MM/dd/yy"), formatter("dd-MMM-yyyy"));

    /**
     * Times, e.g. 14:32:01, 14:32:01.250, 14:32.
     */
    private static final DateTimeFormatter TIME_FORMAT = formatter("H:mm[:ss][.SSSSSSSSS][.SSSSSS][.SSS]");

    /**
     * Date and time in one text, with or without an offset, e.g. 2014-01-10T14:32:01Z,
     * 2014-01-10 14:32:01.250, 10/Jan/2014:14:32:01 +0100, Jan 10 2014 14:32:01, Jan 10 14:32:01
     * or Jan  5 14:32:01 (syslog, the year is this year) and Fri Jan 10 14:32:01 2014.
     */
    private static final List<DateTimeFormatter> DATETIME_FORMATS = ImmutableList.of(
        DateTimeFormatter.ISO_OFFSET_DATE_TIME,
        DateTimeFormatter.ISO_LOCAL_DATE_TIME,
        formatter("yyyy-MM-dd HH:mm:ss[.SSSSSSSSS][.SSSSSS][.SSS][ XXX][ Z]"),
        formatter("yyyy/MM/dd HH:mm:ss[.SSS]"),
        formatter("MM/dd/yyyy HH:mm:ss[.SSS]"),
        formatter("dd/MMM/yyyy:HH:mm:ss[ Z]"),
        formatter("MMM d yyyy HH:mm:ss"),
        formatter("EEE MMM d HH:mm:ss yyyy"),
        new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("MMM [ ]d HH:mm:ss")
            .parseDefaulting(ChronoField.YEAR, Year.now(ZoneOffset.UTC).getValue())
            .toFormatter(Locale.US));

    /**
     * Snare: Fri Jan 10 14:32:01 2014.
     */
    private static final DateTimeFormatter SNARE_FORMAT = formatter("EEE MMM d HH:mm:ss yyyy");

    /**
     * Zscaler: Fri Jan 10 14:32:01 2014, in UTC.
     */
    private static final DateTimeFormatter ZSCALER_FORMAT = SNARE_FORMAT;

    private DateTimeTransformerUtil() {
    }

    /**
     * Case-insensitive parsing accepts month and weekday names in any case, and Locale.US keeps
     * them English whatever the default locale; the default resolver checks a parsed weekday name
     * against the date, so a mismatch fails.
     */
    private static DateTimeFormatter formatter(String pattern) {
        return new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(pattern).toFormatter(Locale.US);
    }

    /**
     * @param date the date, e.g. 2014-01-10
     * @param time the time of day, e.g. 14:32:01
     * @param timeZoneId the zone the two are in
     * @return epoch milliseconds
     */
    public static long transform(String date, String time, String timeZoneId) {
        // A two-digit year read by MM/dd/yy is based on 2000.
        LocalDate localDate = parse(date, DATE_FORMATS, LocalDate::from);
        // TIME_FORMAT takes a one-digit hour and no seconds, but each fraction section needs
        // exactly 9, 6 or 3 digits, so .250 is read while .25 leaves text unparsed and the time is
        // refused.
        LocalTime localTime = parse(time, ImmutableList.of(TIME_FORMAT), LocalTime::from);
        return toEpochMillis(LocalDateTime.of(localDate, localTime), timeZoneId);
    }

    /**
     * @param datetime date and time in one text; an offset in it wins over the zone
     * @param timeZoneId the zone of a datetime without an offset
     * @return epoch milliseconds
     */
    public static long transform(String datetime, String timeZoneId) {
        // The syslog form without a year gets the current UTC year, read once when the class is
        // initialized, and its optional extra space accepts a day padded to two characters.
        TemporalAccessor parsed = parse(datetime, DATETIME_FORMATS, t -> t);
        LocalDateTime localDateTime = LocalDateTime.from(parsed);
        // Offsets come from ISO_OFFSET_DATE_TIME and the Z or XXX sections; +0100 gives 3600
        // seconds, so a local 10:00 becomes 09:00 UTC and the zone argument is ignored.
        if (parsed.isSupported(ChronoField.OFFSET_SECONDS)) {
            return localDateTime.toInstant(ZoneOffset.ofTotalSeconds(parsed.get(ChronoField.OFFSET_SECONDS))).toEpochMilli();
        }
        return toEpochMillis(localDateTime, timeZoneId);
    }

    /**
     * @param epoch seconds since the epoch, maybe with a fraction, e.g. 1389364321.250
     * @return epoch milliseconds
     */
    public static long transformTimestamp(String epoch) {
        try {
            // movePointRight(3) turns seconds into milliseconds and longValue drops any further
            // fraction, so 12.3456 gives 12345; a null or non-numeric text ends as
            // IllegalArgumentException.
            return new BigDecimal(epoch.trim()).movePointRight(3).longValue();
        } catch (NumberFormatException | NullPointerException e) {
            throw new IllegalArgumentException("Invalid epoch timestamp: " + epoch, e);
        }
    }

    /**
     * @param epochMillis milliseconds since the epoch
     * @return epoch milliseconds
     */
    public static long transformTimestampAsLong(String epochMillis) {
        try {
            // Only a whole number fits; 12.5 or a value past the long range fails in parseLong and
            // is rethrown as IllegalArgumentException.
            return Long.parseLong(epochMillis.trim());
        } catch (NumberFormatException | NullPointerException e) {
            throw new IllegalArgumentException("Invalid epoch milliseconds: " + epochMillis, e);
        }
    }

    /**
     * @param snare a Snare timestamp, e.g. Fri Jan 10 14:32:01 2014
     * @return the same time as an ISO local datetime, e.g. 2014-01-10T14:32:01, for
     * {@link #transform(String, String)}
     */
    public static String convertSnareTimestamp(String snare) {
        LocalDateTime localDateTime = parse(snare, ImmutableList.of(SNARE_FORMAT), LocalDateTime::from);
        // Seconds are always printed, and a fraction only when it is not zero.
        return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(localDateTime);
    }

    /**
     * @param date a Microsoft DHCP log date, e.g. 01/10/14
     * @param time the time of day, e.g. 14:32:01
     * @param timeZoneId the zone the two are in
     * @return epoch milliseconds
     */
    public static long transformMicrosoftDhcp(String date, String time, String timeZoneId) {
        // The date goes through DATE_FORMATS, where MM/dd/yy reads the two-digit year.
        return transform(date, time, timeZoneId);
    }

    /**
     * @param timestamp a Zscaler timestamp in UTC, e.g. Fri Jan 10 14:32:01 2014
     * @return epoch milliseconds
     */
    public static long transformZscalerTimestamp(String timestamp) {
        LocalDateTime localDateTime = parse(timestamp, ImmutableList.of(ZSCALER_FORMAT), LocalDateTime::from);
        // No zone argument is taken: the text is always read as UTC.
        return localDateTime.toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    private static long toEpochMillis(LocalDateTime localDateTime, String timeZoneId) {
        // A null or empty id means UTC; an unknown id makes ZoneId.of throw DateTimeException
        // rather than IllegalArgumentException.
        ZoneId zone = Strings.isNullOrEmpty(timeZoneId) ? ZoneOffset.UTC : ZoneId.of(timeZoneId);
        // ZonedDateTime.of moves a local time inside a daylight-saving gap forward by the gap's
        // length, and in an overlap takes the earlier offset.
        return ZonedDateTime.of(localDateTime, zone).toInstant().toEpochMilli();
    }

    private static <T> T parse(String text, List<DateTimeFormatter> formats,
            Function<TemporalAccessor, T> query) {
        if (text != null) {
            String trimmed = text.trim();
            for (DateTimeFormatter format : formats) {
                try {
                    // A DateTimeException from the query, as when a match lacks the fields the
                    // query needs, also falls through to the next format.
                    return query.apply(format.parse(trimmed));
                } catch (DateTimeException e) {
                    // try the next format
                }
            }
        }
        // A null text skips the loop and is refused here too; the message shows the untrimmed
        // text.
        throw new IllegalArgumentException("Unreadable date or time: " + text);
    }
}
