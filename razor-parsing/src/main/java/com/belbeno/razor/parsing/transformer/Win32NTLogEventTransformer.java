/*
 * Derives the canonical authentication result of a Win32 NT event log record from its event code
 * and authentication status. isTransformable first needs the matcher built on both raw fields to
 * accept the record. It then maps the code to a Win32NTLogEventCode and checks that the dictionary
 * has a translation for that constant's name and the status. transform repeats the same lookup and
 * adds the resulting field and value. Every instance shares the static dictionary and matcher.
 */
package com.belbeno.razor.parsing.transformer;

import com.belbeno.razor.common.data.AuthenticationResult;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.FieldMatcher;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawField;
import com.belbeno.razor.parsing.data.RawValues;

/**
 *
 * CanonicalField   RawField
 * AUTHENTICATION_RESULT <- WIN32_EVENT_CODE + WIN32_AUTH_STATUS
 */
final class Win32NTLogEventTransformer extends AbstractTransformer {
    /**
     * Each put opens a section keyed by an event code constant's name that writes
     * AUTHENTICATION_RESULT, and the add calls after it map status strings within that section.
     * The two Kerberos sections hold the same table, in which both "-" and "0x0" count as success.
     * For example, a Kerberos authentication ticket request with status "0x18" becomes
     * FAILED_BAD_PASSWORD.
     */
    private static final Dictionary DICTIONARY = Dictionary.builder()
            .put(Win32NTLogEventCode.ACCOUNT_LOG_ON_FAILURE.name(), CanonicalField.AUTHENTICATION_RESULT)
            .add("0xc0000064", AuthenticationResult.FAILED_BAD_LOGIN)
            .add("0xc000006a", AuthenticationResult.FAILED_BAD_PASSWORD)
            .add("0xc000006d", AuthenticationResult.FAILED_BAD_LOGIN)
            .add("0xc000006f", AuthenticationResult.FAILED_OTHER)
            .add("0xc0000070", AuthenticationResult.FAILED_OTHER)
            .add("0xc0000071", AuthenticationResult.FAILED_OTHER)
            .add("0xc0000072", AuthenticationResult.FAILED_ACCOUNT_DISABLED)
            .add("0xc000015b", AuthenticationResult.FAILED_OTHER)
            .add("0xc0000193", AuthenticationResult.FAILED_OTHER)
            .add("0xc0000224", AuthenticationResult.FAILED_OTHER)
            .add("0xc0000234", AuthenticationResult.FAILED_ACCOUNT_LOCKED)
            .put(Win32NTLogEventCode.KERBEROS_AUTHENTICATION_TICKET_REQUEST.name(), CanonicalField.AUTHENTICATION_RESULT)
            .add("-", AuthenticationResult.SUCCESS)
            .add("0x0", AuthenticationResult.SUCCESS)
            .add("0x6", AuthenticationResult.FAILED_BAD_LOGIN)
            .add("0x12", AuthenticationResult.FAILED_ACCOUNT_DISABLED)
            .add("0x18", AuthenticationResult.FAILED_BAD_PASSWORD)
            .put(Win32NTLogEventCode.KERBEROS_SERVICE_TICKET_REQUEST.name(), CanonicalField.AUTHENTICATION_RESULT)
            .add("-", AuthenticationResult.SUCCESS)
            .add("0x0", AuthenticationResult.SUCCESS)
            .add("0x6", AuthenticationResult.FAILED_BAD_LOGIN)
            .add("0x12", AuthenticationResult.FAILED_ACCOUNT_DISABLED)
            .add("0x18", AuthenticationResult.FAILED_BAD_PASSWORD)
            .build();

    private static final FieldMatcher<String> MATCHER = FieldMatcher.allOf(RawField.WIN32_EVENT_CODE.value(), RawField.WIN32_AUTH_STATUS.value());

    public Win32NTLogEventTransformer() {
        super(MATCHER);
    }

    @Override public boolean isTransformable(RawValues values) {
        if (!super.isTransformable(values)) {
            return false;
        }
        Win32NTLogEventCode code = Win32NTLogEventCode.fromCode(values.get(RawField.WIN32_EVENT_CODE));
        String status = values.get(RawField.WIN32_AUTH_STATUS);
        // fromCode gives null for an event code it does not recognise, and such records are
        // rejected here before the dictionary is consulted.
        return code == null ? false : DICTIONARY.containsTranslation(code.name(), status);
    }

    @Override public CanonicalValues transform(ProductSettings settings, RawValues values) {
        CanonicalValues.Builder builder = CanonicalValues.builder();
        Win32NTLogEventCode eventCode = Win32NTLogEventCode.fromCode(values.get(RawField.WIN32_EVENT_CODE));
        String authStatus = values.get(RawField.WIN32_AUTH_STATUS);
        // Only an unknown code is guarded here, and it yields empty values. A status with no
        // translation goes to lookup unchecked, so isTransformable is what screens such records
        // out.
        if (eventCode != null) {
            addToValues(builder, DICTIONARY.lookup(eventCode.name(), authStatus));
        }
        return builder.build();
    }

    private static <V> void addToValues(CanonicalValues.Builder builder, Dictionary.Entry<V> entry) {
        builder.add(entry.getCanonicalField(), entry.getCanonicalValue());
    }

    @Override public String toString() {
        return "Win32 NT Log Event Auth Transformer";
    }

}
