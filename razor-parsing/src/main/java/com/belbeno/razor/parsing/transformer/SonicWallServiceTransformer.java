package com.belbeno.razor.parsing.transformer;

import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.FieldMatcher;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawField;
import com.belbeno.razor.parsing.data.RawValues;

/**
 * Transformer for SonicWall services. Adds a canonical service name (vpn for VPN sessions and logouts) and the
 * account of the event.
 */
public class SonicWallServiceTransformer extends AbstractTransformer {
    private static final FieldMatcher<String> MATCHER = FieldMatcher.allOf(RawField.SONICWALL_SERVICE.value());
    private static final String VPN = "vpn";

    /**
     * Creates a new Sonicwall Service Transformer.
     */
    public SonicWallServiceTransformer() {
        super(MATCHER);
    }

    /**
     * Transforms the list of raw values to canonical values. Checks the value of {@link RawField#SONICWALL_MESSAGE} and
     * {@link RawField#SONICWALL_SESSION} to deduce if the message is a logout or information about the session is needed.
     *
     * An account is added from the message if the log indicates that the user logged out.
     *
     * @param settings product settings field
     * @param values the raw values to be transformed
     * @return canonical version of the values fields
     */
    @Override
    public CanonicalValues transform(ProductSettings settings, RawValues values) {
        CanonicalValues.Builder canonicalBuilder = CanonicalValues.builder();

        String serviceName = values.get(RawField.SONICWALL_SERVICE);
        // An absent session or message defaults to an empty string, so the string tests below need
        // no null checks.
        String session =  values.getIfPresent(RawField.SONICWALL_SESSION, "");
        String message = values.getIfPresent(RawField.SONICWALL_MESSAGE, "");

        boolean isLogout = isLogout(message);
        addServiceName(canonicalBuilder,isLogout,serviceName,session);
        addAccount(canonicalBuilder, values,isLogout,message);

        return canonicalBuilder.build();

    }

    /**
     * @param message the message field of a raw value
     * @return true the log message indicates that the user logged out. false otherwise.
     */
    private boolean isLogout(String message) {
        // Both words must appear somewhere in the message, with case matching exactly.
        if (message.contains("User") && message.contains("logout")){
            return true;
        }
        return false;
    }

    /**
     * Sets the service name to be vpn if the serviceName is sslvpn or the session is vpnc or sslvpnc. If a user logged out the service name
     * of vpn will be used.
     *
     * @param builder current transformation builder
     * @param isLogout true the log message indicates a logout event. false otherwise.
     * @param serviceName the service name.
     * @param session the session.
     */
    private void addServiceName(CanonicalValues.Builder builder, boolean isLogout, String serviceName, String session) {
        // The service name is compared case-insensitively, but the session values must match
        // exactly. A logout is always reported as vpn, whatever the raw service. Service "sslvpn"
        // or session "vpnc" gives vpn; service "http" with an empty session passes "http" through.
        if (serviceName.equalsIgnoreCase("sslvpn") || session.equals("vpnc") || session.equals("sslvpnc") || isLogout) {
            builder.add(CanonicalField.SERVICE_NAME,VPN);
        } else {
            builder.add(CanonicalField.SERVICE_NAME,serviceName);
        }
    }

    /**
     * Adds a canonical account field to the builder object based on a logout
     * event in the Sonicwall log file, or else on the raw account field.
     *
     * @param builder current transformation builder
     * @param values list of raw values on which the transformation will be applied
     * @param isLogout true the log message indicates a logout event. false otherwise.
     * @param message the log message being parsed
     */
    private void addAccount(CanonicalValues.Builder builder, RawValues values, boolean isLogout, String message) {
        if (isLogout) {
            // Every occurrence of "User " and " logout" is removed, so "User alice logout" gives
            // "alice". Any other text in the message remains part of the account.
            builder.add(CanonicalField.ACCOUNT, message.replace("User ","").replace(" logout",""));
        } else if (values.hasField(RawField.SONICWALL_ACCOUNT)) {
            // Only the first raw account value is used. A logout message takes precedence over
            // this field.
            builder.add(CanonicalField.ACCOUNT, values.getAll(RawField.SONICWALL_ACCOUNT).iterator().next());
        }
    }
}
