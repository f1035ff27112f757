/*
 * Turns the timeGenerated text of a Win32 NT event log record into epoch milliseconds: apply keeps
 * the yyyyMMddHHmmss prefix, and parse reads those digits as a UTC time.
 */
package com.belbeno.razor.parsing.transformer;

import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.SingleValueTransform;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

final class Win32NTLogEventDateTimeTransform extends SingleValueTransform<Long> {
    /**
     * Length of the yyyyMMddHHmmss prefix; the fractional part starts at this index and is
     * dropped. A value shorter than this makes substring throw StringIndexOutOfBoundsException,
     * not the IllegalArgumentException below.
     */
    private static final int WIN32_TIMESTAMP_NANO_INDEX = 14;
    private static final String WMI_DATE_FORMAT = "yyyyMMddHHmmss";
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    public Win32NTLogEventDateTimeTransform() {
        super("Win32 Date");
    }

    @Override public Long apply(ProductSettings settings, String value) {
        String scrubbedTimestamp = value.substring(0, WIN32_TIMESTAMP_NANO_INDEX); // ignore the nano-seconds
        try {
            return parse(scrubbedTimestamp).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("The Win32 NT Event Log timeGenerated field is not formatted correctly", e);
        }
    }

    private static Date parse(String timestamp) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat(WMI_DATE_FORMAT);
        // Setting the calendar to UTC makes the digits read as UTC rather than in the JVM's
        // default zone; a new formatter per call means no parser state is shared between calls.
        formatter.setCalendar(new GregorianCalendar(UTC));
        return formatter.parse(timestamp);
    }

}
