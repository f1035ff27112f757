/*
 * Turns a timestamp found in raw fields into a single long value stored under
 * CanonicalField.DATETIME. Each supported input layout is described by a field matcher, and the OR
 * of all of them is handed to AbstractTransformer as MATCHER. transform tests the layouts in a
 * fixed order and uses the first match, calling the matching DateTimeTransformerUtil conversion.
 * Most branches use the product's time zone, while one reads the zone from the message itself.
 */
package com.belbeno.razor.parsing.transformer;

import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.FieldMatcher;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawField;
import com.belbeno.razor.parsing.data.RawValues;
import com.belbeno.razor.parsing.utils.DateTimeTransformerUtil;

/**
 * Normalize datetime fields into a single datetime field.
 */
public final class DateTimeTransformer extends AbstractTransformer {

    private static final FieldMatcher<String> MULTI_FIELD_MATCHER = FieldMatcher.allOf(
		RawField.DATETIME_DATE.value(), RawField.DATETIME_TIME.value());

    private static final FieldMatcher<String> SINGLE_FIELD_MATCHER = FieldMatcher.allOf(
		RawField.DATETIME.value());

    private static final FieldMatcher<String> EPOCH_FIELD_MATCHER = FieldMatcher.allOf(
            RawField.DATETIME_EPOCH.value());

    private static final FieldMatcher<String> EPOCH_MS_FIELD_MATCHER = FieldMatcher.allOf(
            RawField.DATETIME_EPOCH_MS.value());

    private static final FieldMatcher<String> SNARE_FIELD_MATCHER = FieldMatcher.allOf(
            RawField.DATETIME_SNARE.value());

    private static final FieldMatcher<String> TIMEZONE_AWARE_FIELD_MATCHER = FieldMatcher.allOf(
        RawField.DATETIME_TIMEZONE_AWARE.value(), RawField.TIMEZONE.value());

    private static final FieldMatcher<String> MS_DHCP_FIELD_MATCHER = FieldMatcher.allOf(
        RawField.DATETIME_MSDHCP_DATE.value(), RawField.DATETIME_TIME.value());

    private static final FieldMatcher<String> ZSCALER_FIELD_MATCHER = FieldMatcher.allOf(
        RawField.DATETIME_ZSCALER.value());

    /**
     * The order of this OR chain does not set priority; the if-chain in transform does.
     */
    private static final FieldMatcher<String> MATCHER = MULTI_FIELD_MATCHER.or(SINGLE_FIELD_MATCHER)
        .or(EPOCH_FIELD_MATCHER).or(SNARE_FIELD_MATCHER).or(EPOCH_MS_FIELD_MATCHER)
        .or(TIMEZONE_AWARE_FIELD_MATCHER)
        .or(MS_DHCP_FIELD_MATCHER)
        .or(ZSCALER_FIELD_MATCHER);

    public DateTimeTransformer() {
        super(MATCHER);
    }

    @Override
    public CanonicalValues transform(
            final ProductSettings settings,
            final RawValues values) {

	final CanonicalValues.Builder builder = CanonicalValues.builder();
    // Default zone for branches that parse local date and time text; the epoch and Zscaler
    // branches do not receive it.
    String timeZoneId = settings.getTimeZoneId();
    long canonicalTime;

	// Order matters: this multi-field check runs before MS_DHCP_FIELD_MATCHER, and both need
	// DATETIME_TIME, so values holding DATETIME_DATE, DATETIME_MSDHCP_DATE and DATETIME_TIME take
	// this branch.
	if (DateTimeTransformer.MULTI_FIELD_MATCHER.matches(values.getFields())) {
		String date = values.get(RawField.DATETIME_DATE);
		String time = values.get(RawField.DATETIME_TIME);
		canonicalTime = DateTimeTransformerUtil.transform(date, time, timeZoneId);
    } else if (DateTimeTransformer.EPOCH_FIELD_MATCHER.matches(values.getFields())) {
        String milisecondsSinceEpoch = values.get(RawField.DATETIME_EPOCH);
        // DATETIME_EPOCH goes through transformTimestamp, while DATETIME_EPOCH_MS below uses
        // transformTimestampAsLong; neither passes a time zone.
        canonicalTime = DateTimeTransformerUtil.transformTimestamp(milisecondsSinceEpoch);
    } else if (DateTimeTransformer.EPOCH_MS_FIELD_MATCHER.matches(values.getFields())) {
        String milisecondsSinceEpoch = values.get(RawField.DATETIME_EPOCH_MS);
        canonicalTime = DateTimeTransformerUtil.transformTimestampAsLong(milisecondsSinceEpoch);
    } else if (DateTimeTransformer.SNARE_FIELD_MATCHER.matches(values.getFields())) {
        String snareTimestamp = values.get(RawField.DATETIME_SNARE);
        // The Snare value is first rewritten as a datetime string, then parsed with the product's
        // zone.
        String datetime = DateTimeTransformerUtil.convertSnareTimestamp(snareTimestamp);
        canonicalTime = DateTimeTransformerUtil.transform(datetime, timeZoneId);
    } else if (DateTimeTransformer.TIMEZONE_AWARE_FIELD_MATCHER.matches(values.getFields())) {
        //use the timezone contained in the message instead of the default 
        String datetime = values.get(RawField.DATETIME_TIMEZONE_AWARE);
        // Only the local variable changes, so the product's zone is left untouched for other
        // messages.
        timeZoneId = values.get(RawField.TIMEZONE);
        canonicalTime = DateTimeTransformerUtil.transform(datetime, timeZoneId);
    } else if (DateTimeTransformer.MS_DHCP_FIELD_MATCHER.matches(values.getFields())) {
        String date = values.get(RawField.DATETIME_MSDHCP_DATE);
        String time = values.get(RawField.DATETIME_TIME);
        canonicalTime = DateTimeTransformerUtil.transformMicrosoftDhcp(date, time, timeZoneId);
    } else if (DateTimeTransformer.ZSCALER_FIELD_MATCHER.matches(values.getFields())) {
        String zscalerTimestamp = values.get(RawField.DATETIME_ZSCALER);
        canonicalTime = DateTimeTransformerUtil.transformZscalerTimestamp(zscalerTimestamp);
    } else {
        // On input that MATCHER accepts, every other pattern has been ruled out here, so this
        // covers SINGLE_FIELD_MATCHER; DATETIME is read without that matcher being checked.
        String datetime = values.get(RawField.DATETIME);
        canonicalTime = DateTimeTransformerUtil.transform(datetime, timeZoneId);
    }

    // Exactly one canonical field is produced, whichever branch ran.
    builder.add(CanonicalField.DATETIME, canonicalTime);

    return builder.build();
    }

    @Override
    public String toString() {
        return "Datetime Transformer";
    }
}
