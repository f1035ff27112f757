/*
 * Turns a Checkpoint LEA record into canonical VPN authentication fields, keyed on its action
 * value. The action string is matched case-insensitively against a fixed set of known actions.
 * Every record is tagged with service name VPN, and the action decides whether a session start
 * with success, a plain success or a bad-login failure is recorded. The same raw action is then
 * rewrapped as a firewall status and passed to the injected firewall transformer, whose output is
 * merged in when it accepts the values.
 */
package com.belbeno.razor.parsing.transformer;

import com.google.common.collect.ImmutableSet;
import com.belbeno.razor.common.data.AuthenticationResult;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.common.data.SessionAction;
import com.belbeno.razor.parsing.FieldMatcher;
import com.belbeno.razor.parsing.Transformer;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawField;
import com.belbeno.razor.parsing.data.RawValues;

import java.util.Locale;

/**
 * Extracts canonical values from Checkpoint LEA extract values.
 *
 */
final class CheckpointLeaTransformer extends AbstractTransformer {
    /**
     * Known Checkpoint Actions
     */
    private enum Action {
        /**
         * Each constant's string is the lowercase form that fromString compares against.
         */
        IP_CHANGED("ip changed"), KEYINST("keyinst"), AUTHCRYPT(
                "authcrypt"), AUTHORIZE("authorize"), AUTHCRYPT_FAILED(
                "authcrypt_failed"), REJECT("reject"), UNKNOWN("unknown");

        private String action;

        private Action(final String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }

        /**
         * Determines which known Action the given string represents
         *
         * @param string
         *            Action in string format
         * @return Action type
         */
        public static Action fromString(final String string) {
            // Example: 'AuthCrypt' lowercases to 'authcrypt' and returns AUTHCRYPT; an unlisted
            // value such as 'drop' yields UNKNOWN, which adds no authentication result in
            // transform.
            for (final Action action : Action.values()) {
                if (action.getAction().equals(string.toLowerCase(Locale.US))) {
                    return action;
                }
            }

            return UNKNOWN;
        }
    }

    private static final FieldMatcher<String> MATCHER = FieldMatcher
            .allOf(RawField.CHECKPOINT_ACTION.value());

    /**
     * Actions that count as a VPN session start, but only when an assigned IP is also present.
     */
    private static final ImmutableSet<Action> VPN_INITIATE_ACTIONS =
            ImmutableSet.of(Action.IP_CHANGED, Action.KEYINST);

    private final Transformer firewallTransformer;

    public CheckpointLeaTransformer(final Transformer firewallTransformer) {
        super(MATCHER);
        this.firewallTransformer = firewallTransformer;
    }

    @Override
    public CanonicalValues transform(final ProductSettings settings, final RawValues rawValues) {
        final CanonicalValues.Builder builder = CanonicalValues.builder();

        final String checkpointAction = rawValues.get(RawField.CHECKPOINT_ACTION);
        final Action action = Action.fromString(checkpointAction);
        final String assignedIp = rawValues.getIfPresent(RawField.ASSIGNED_IP, null);

        builder.add(CanonicalField.SERVICE_NAME, "VPN");

        // Checked first. A keyinst record with an assigned IP becomes INITIATE plus SUCCESS; a
        // keyinst record without one matches no branch and adds no authentication result.
        if ((assignedIp != null) && VPN_INITIATE_ACTIONS.contains(action)) {
            builder.add(CanonicalField.SESSION_ACTION, SessionAction.INITIATE);
            builder.add(CanonicalField.AUTHENTICATION_RESULT,
                    AuthenticationResult.SUCCESS);
        } else if ((action == Action.AUTHCRYPT)
                || (action == Action.AUTHORIZE)) {
            builder.add(CanonicalField.AUTHENTICATION_RESULT,
                    AuthenticationResult.SUCCESS);
        } else if ((action == Action.REJECT)
                || (action == Action.AUTHCRYPT_FAILED)) {
            builder.add(CanonicalField.AUTHENTICATION_RESULT,
                    AuthenticationResult.FAILED_BAD_LOGIN);
        }

        // A fresh RawValues holding only the action text in its original case, so the firewall
        // transformer sees none of the record's other fields.
        final RawValues firewallValues =
                RawValues.builder()
                        .add(RawField.FIREWALL_STATUS, checkpointAction)
                        .build();

        // Actions the firewall transformer does not accept add nothing beyond the VPN fields
        // above.
        if (firewallTransformer.isTransformable(firewallValues)) {
            builder.addAll(firewallTransformer.transform(settings,
                    firewallValues));
        }

        return builder.build();
    }

    @Override
    public String toString() {
        return "Checkpoint Lea Transformer";
    }

}
