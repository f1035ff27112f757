/*
 * Lists the Windows security event IDs used by the transformers, some also carrying a legacy ID.
 * fromCode resolves either form of an ID to its constant by a linear scan, and returns null when
 * nothing matches.
 */
package com.belbeno.razor.parsing.transformer;

/*
  WINDOWS SECURITY EVENTS

  Some events also carry a legacy event ID, which is matched as well.
 */
public enum Win32NTLogEventCode {

    // authentication (network)
    KERBEROS_AUTHENTICATION_TICKET_REQUEST("4768", "672"),
    KERBEROS_SERVICE_TICKET_REQUEST("4769", "673"),

    // groups
    MEMBER_ADDED_GLOBAL_GROUP("4728"),
    MEMBER_ADDED_LOCAL_GROUP("4732"),
    MEMBER_ADDED_UNIVERSAL_GROUP("4756"),

    // account
    ACCOUNT_CREATED("4720"),
    ACCOUNT_ENABLED("4722"),
    ACCOUNT_LOG_OFF("4634"),
    ACCOUNT_LOG_ON_SUCCESS("4624"),
    ACCOUNT_LOG_ON_FAILURE("4625"),
    ACCOUNT_DISABLED("4725"),
    ACCOUNT_LOCKED_OUT("4740"),
    ACCOUNT_UNLOCKED("4767"),

    // permissions
    USER_RIGHT_ASSIGNED("4704"),

    // misc
    LOGON_ATTEMPT_EXPLICIT_CREDENTIALS("4648"),
    PASSWORD_RESET("4724"),
    ;

    private final String code;
    private final String legacyCode;

    /**
     * Constants declared with one code get a null legacy code.
     */
    Win32NTLogEventCode( final String code ) {
        this(code, null);
    }
    Win32NTLogEventCode( final String code, final String legacyCode ) {
        this.code = code;
        this.legacyCode = legacyCode;
    }

    public String getCode() {
        return code;
    }
    public String getLegacyCode() {
        return legacyCode;
    }

    /**
     * Scans in declaration order and returns the first match on either code. Example: "672" gives
     * KERBEROS_AUTHENTICATION_TICKET_REQUEST. A null or unknown code matches nothing and gives
     * null.
     */
    public static Win32NTLogEventCode fromCode(final String code) {
        for ( Win32NTLogEventCode type : values() ) {
            if ( type.code.equals( code ) ||
                 ((type.legacyCode != null) && type.legacyCode.equals( code )) ) {
                return type;
            }
        }

        return null;
    }
}
