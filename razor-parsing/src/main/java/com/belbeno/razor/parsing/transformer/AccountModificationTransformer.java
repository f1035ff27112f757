/*
 * Maps an account-modification event to canonical fields: the modification type, plus account
 * domain and name when a combined domain-and-account field is present. The group involved comes
 * from a plain group-name field or, failing that, from a raw group field handed to an injected
 * group transformer. A member-added-to-security-group event whose group is one of five built-in
 * administrative groups is reported as privilege escalation instead. The only field required for
 * this transformer to accept input is the account-modification field.
 */
package com.belbeno.razor.parsing.transformer;

import com.google.common.collect.ImmutableSet;
import com.belbeno.razor.common.data.AccountModification;
import com.belbeno.razor.common.data.DomainAndAccountName;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.FieldMatcher;
import com.belbeno.razor.parsing.Transformer;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawField;
import com.belbeno.razor.parsing.data.RawValues;

import java.util.Locale;
import java.util.Set;

final class AccountModificationTransformer extends AbstractTransformer {
    private static final FieldMatcher<String> MATCHER = FieldMatcher
            .allOf(RawField.ACCOUNT_MODIFICATION.value());

    private final Transformer groupTransformer;

    /**
     * Stored lowercase and compared against the lowercased group name, so 'Domain Admins' and
     * 'DOMAIN ADMINS' both match, while a name with a domain prefix or extra spaces does not.
     */
    private static final Set<String> PRIVILEGED_GROUPS = ImmutableSet.of("domain admins", "enterprise admins",
            "backup operators", "administrators", "schema admins");

    public AccountModificationTransformer(final Transformer groupTransformer) {
        super(MATCHER);
        this.groupTransformer = groupTransformer;
    }

    @Override
    public CanonicalValues transform(final ProductSettings settings, final RawValues rawValues) {
        final CanonicalValues.Builder builder = CanonicalValues.builder();
        AccountModification accountModification =
                AccountModification.valueOf(rawValues.get(RawField.ACCOUNT_MODIFICATION));
        String groupName = null;

        // GROUP_NAME wins when both fields exist, and the group transformer is consulted only for
        // GROUP; with neither field, groupName stays null and no escalation can follow.
        if (rawValues.hasField(RawField.GROUP_NAME)) {
            groupName = rawValues.get(RawField.GROUP_NAME);
        }
        else if (rawValues.hasField(RawField.GROUP)) {
            groupName = getNameFromGroup(settings, rawValues);
        }

        // Account fields are optional; without DOMAIN_AND_ACCOUNT the output carries only the
        // modification type.
        if (rawValues.hasField(RawField.DOMAIN_AND_ACCOUNT)) {
            final DomainAndAccountName domainAndAccount =
                    DomainAndAccountName.fromAccount(rawValues.get(RawField.DOMAIN_AND_ACCOUNT));

            builder.add(CanonicalField.ACCOUNT_DOMAIN, domainAndAccount.getDomain());
            builder.add(CanonicalField.ACCOUNT_NAME, domainAndAccount.getAccount());
        }

        // Runs after the group name is settled, because the upgrade to PRIVILEGE_ESCALATION
        // depends on it.
        accountModification = toAccountModification(accountModification, groupName);
        builder.add(CanonicalField.ACCOUNT_MODIFICATION, accountModification);

        return builder.build();
    }

    private AccountModification toAccountModification(final AccountModification actual, final String groupName) {
        AccountModification transformed = actual;
        if ((actual == AccountModification.MEMBER_ADDED_TO_SECURITY_GROUP) &&
                isPrivilegeEscalated(groupName)) {
            transformed = AccountModification.PRIVILEGE_ESCALATION;
        }

        return transformed;
    }

    /**
     * Returns null both when the group transformer rejects the values and when its output lacks
     * GROUP_NAME, so the caller treats either case as no group.
     */
    private String getNameFromGroup(final ProductSettings settings, final RawValues rawValues) {
        if (groupTransformer.isTransformable(rawValues)) {
            final CanonicalValues canonicalValues = groupTransformer.transform(settings, rawValues);

            return canonicalValues.getIfPresent(CanonicalField.GROUP_NAME, null);
        }

        return null;
    }

    /**
     * Null never escalates. Locale.US keeps the lowercasing independent of the default locale;
     * under a Turkish locale, for example, 'I' would become a dotless i and 'ADMINISTRATORS' would
     * miss the set.
     */
    private boolean isPrivilegeEscalated(final String groupName) {
        if ((groupName != null) &&
                PRIVILEGED_GROUPS.contains(groupName.toLowerCase(Locale.US))) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return "Account Modification Transformer";
    }

}
