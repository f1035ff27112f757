package com.belbeno.razor.parsing.transformer;

import com.google.common.collect.ImmutableMap;
import com.belbeno.razor.common.data.AuthenticationResult;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.FieldMatcher;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawField;
import com.belbeno.razor.parsing.data.RawValues;
import com.belbeno.razor.parsing.data.types.CloudServiceAdminAction;

/**
 * Transformer for Okta Accounts and Events.
 * <p>The Transformer relies heavily on the raw field {@link RawField#OKTA_OBJECT_TYPE}, which describes the type of
 * the event (authentication/login vs. account administration). It also expects there to be a
 * {@link RawField#OKTA_TARGET} which includes the account that is the "target" of the action described in the object
 * type.
 * </p>
 */
final class OktaEventTransformer extends AbstractTransformer {

    /**
     * Only the object type is required. OKTA_TARGET, OKTA_ACTOR and OKTA_MESSAGE are read without
     * being part of the match.
     */
    private static final FieldMatcher<String> MATCHER = FieldMatcher.allOf(RawField.OKTA_OBJECT_TYPE.value());
    // This is used to identify Group events, but will need to be adjusted if a spacial character or any other
    // descriptor is used to identify an Okta item.
    private static final int OKTA_GROUP_LENGTH = 6;
    /**
     * Keys must equal the object type exactly. ImmutableMap.Builder.build throws on a duplicate
     * key.
     */
    private static final ImmutableMap<String, CloudServiceAdminAction> ADMIN_ACTIVITY_MAPPING =
            new ImmutableMap.Builder<String, CloudServiceAdminAction>()
                .put("core.user.config.user_activated", CloudServiceAdminAction.ACTIVATE_USER)
                .put("core.user.config.user_deactivated", CloudServiceAdminAction.DEACTIVATE_USER)
                .put("core.user.config.user_creation.failure", CloudServiceAdminAction.CREATE_USER_FAILURE)
                .put("core.user.config.user_creation.success", CloudServiceAdminAction.CREATE_USER)
                .put("core.user_group_member.user_add", CloudServiceAdminAction.ADD_USER_TO_GROUP)
                .put("core.user_group_member.user_remove", CloudServiceAdminAction.REMOVE_USER_FROM_GROUP)
                .put("core.user.admin_privilege.granted", CloudServiceAdminAction.GRANT_ADMIN_PRIVILEGE)
                .put("core.user.admin_privilege.revoked", CloudServiceAdminAction.REVOKE_ADMIN_PRIVILEGE)
                .build();

    /**
     * Creates a new Okta Event Transformer.
     */
    public OktaEventTransformer() {
        super(MATCHER);
    }

    /**
     * Transforms an event from Okta. If the OKTA_OBJECT_TYPE field value contains auth or login, adds the
     * {@link CanonicalField#AUTHENTICATION_RESULT} field (FAILED_BAD_LOGIN if it also contains fail, SUCCESS otherwise)
     * and the value of the {@link RawField#OKTA_TARGET} field to the {@link CanonicalField#ACCOUNT} field.
     * <p>
     * Otherwise adds the actor as account, the target as subject, and any mapped admin action.
     * </p>
     * 
     * @param settings the product settings
     * @param values the raw values parsed from the event log
     * @return the canonical field-value pairs
     */
    @Override
    public CanonicalValues transform(ProductSettings settings, RawValues values) {
        CanonicalValues.Builder builder = CanonicalValues.builder();
        String oktaEvent = values.get(RawField.OKTA_OBJECT_TYPE);

        // These are plain case-sensitive substring tests. Any type containing "auth" or "login" is
        // an authentication event, and one that also contains "fail" anywhere is a failed login.
        if (oktaEvent.contains("auth") || oktaEvent.contains("login")) {
            if (oktaEvent.contains("fail")) {
                builder.add(CanonicalField.AUTHENTICATION_RESULT, AuthenticationResult.FAILED_BAD_LOGIN);
            } else {
                builder.add(CanonicalField.AUTHENTICATION_RESULT, AuthenticationResult.SUCCESS);
            }
            // Add the account field which for login events is the target
            builder.add(CanonicalField.ACCOUNT, values.get(RawField.OKTA_TARGET));
        } else {
            // Add account and subject as account first and action taken on the account (second)
            builder.add(CanonicalField.ACCOUNT, values.get(RawField.OKTA_ACTOR));
            // For admin events the actor performs the action and the target is the account acted
            // upon.
            builder.add(CanonicalField.SUBJECT, values.get(RawField.OKTA_TARGET));
            // Determine activity type if mapped to a standard activity type
            CloudServiceAdminAction adminAction = ADMIN_ACTIVITY_MAPPING
                    .get(oktaEvent);
            // Types missing from the mapping still get ACCOUNT and SUBJECT, just no event name.
            if (adminAction != null) {
                builder.add(CanonicalField.CLOUD_SERVICE_EVENT_NAME, adminAction);
                if (adminAction.equals(CloudServiceAdminAction.REMOVE_USER_FROM_GROUP) || adminAction.equals(CloudServiceAdminAction.ADD_USER_TO_GROUP)) {
                    // Special case that needs to be broken down from a message like "Remove some user from group Community members."
                    // The group needs to be extracted from the message
                    String message = values.get(RawField.OKTA_MESSAGE);
                    // OKTA_GROUP_LENGTH is the length of "group" plus the space after it. For
                    // "Remove some user from group Community members." indexOf returns 22, and
                    // substring(28) gives "Community members.".
                    int groupIndex = message.indexOf("group");
                    // When the message ends right after "group ", nothing is left to extract and
                    // GROUP_NAME is not added.
                    if (groupIndex >= 0 && (groupIndex + OKTA_GROUP_LENGTH) < message.length())
                        // Sometimes the rest of the string is not present (blank $)
                        builder.add(CanonicalField.GROUP_NAME, message.substring(groupIndex + OKTA_GROUP_LENGTH));
                }
            }
        }
        return builder.build();
    }

    @Override
    public String toString() {
        return "Okta Event and Account Transformer";
    }
}
