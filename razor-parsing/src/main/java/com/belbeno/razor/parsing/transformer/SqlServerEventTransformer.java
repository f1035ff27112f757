/*
 * Turns a SQL Server audit record into canonical values, keyed by its event code. Three groups of
 * codes are handled. Logon codes give an authentication result. Admin codes are looked up in a
 * table of AdminEvent entries, which yield an admin event name, an optional target permission and
 * the command result. Query-execution codes yield the statement's first word as the activity type,
 * plus the result. Each recognised code also gets subject domain and name; an unrecognised code
 * returns an empty result.
 */
package com.belbeno.razor.parsing.transformer;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.belbeno.razor.common.data.AuthenticationResult;
import com.belbeno.razor.common.data.DomainAndAccountName;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.FieldMatcher;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawField;
import com.belbeno.razor.parsing.data.RawValues;
import com.belbeno.razor.parsing.data.types.ApplicationActivity;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class SqlServerEventTransformer extends AbstractTransformer {

    /**
     * The event code is the only required field; transform reads it with get and no default.
     */
    private static final FieldMatcher<String> MATCHER = FieldMatcher.allOf( RawField.SQL_SERVER_EVENT_CODE.value() );

    public SqlServerEventTransformer() {
        super( MATCHER );
    }

    /* Logon events */
    private static final Set<String> AUTHENTICATION_CODES = ImmutableSet.of( "14", "15", "20" );
    /**
     * Only an ACTIVITY_RESULT of "1" or "0" has an entry here.
     */
    private static final ImmutableMap<String, AuthenticationResult> AUTHENTICATION_RESULT_MAPPING =
        ImmutableMap.of( "1", AuthenticationResult.SUCCESS, "0", AuthenticationResult.FAILED_OTHER );

    /**
     * Sub-event codes 1, 2 and 3 mean grant, revoke and deny. Several admin codes share this
     * table.
     */
    private static final ImmutableMap<String, ApplicationActivity.Action> GRANT_REVOKE_DENY_GENERAL_MAPPING =
        ImmutableMap.of( "1", ApplicationActivity.Action.GRANT,
            "2", ApplicationActivity.Action.REVOKE,
            "3", ApplicationActivity.Action.DENY );

    /**
     * Sub-event codes 1 and 2 mean add and drop.
     */
    private static final ImmutableMap<String, ApplicationActivity.Action> LOGIN_MAPPING =
            ImmutableMap.of( "1", ApplicationActivity.Action.ADD,
                    "2", ApplicationActivity.Action.DROP );


    /* Admin Events / Login Events */
    private static final ImmutableMap<String, AdminEvent> ADMIN_ACTIVITY_CODE_MAPPING =
        new ImmutableMap.Builder<String, AdminEvent>()
            .put( "102", new AdminEvent( ApplicationActivity.Target.DATABASE_OBJECT, GRANT_REVOKE_DENY_GENERAL_MAPPING ) )
            .put( "103", new AdminEvent( ApplicationActivity.Target.DATABASE_OBJECT, GRANT_REVOKE_DENY_GENERAL_MAPPING ) )
            .put( "104", new AdminEvent( ApplicationActivity.Target.LOGIN, LOGIN_MAPPING ) )
            .put( "105", new AdminEvent( ApplicationActivity.Target.LOGIN, GRANT_REVOKE_DENY_GENERAL_MAPPING ) )
            .put( "107", new AdminEvent( ApplicationActivity.Action.RESET_PASSWORD ) )
            .put( "108", new AdminEvent( ApplicationActivity.Target.LOGIN, LOGIN_MAPPING ) )
            .put( "109", new AdminEvent( ApplicationActivity.Target.LOGIN,
                ImmutableMap.of( "1", ApplicationActivity.Action.ADD, "2", ApplicationActivity.Action.DROP,
                    "3", ApplicationActivity.Action.GRANT, "4", ApplicationActivity.Action.REVOKE ) ) )
            .put( "110", new AdminEvent( ApplicationActivity.Target.LOGIN,
                ImmutableMap.of( "1", ApplicationActivity.Action.ADD, "2", ApplicationActivity.Action.DROP,
                    "3", ApplicationActivity.Action.CHANGE_GROUP ) ) )
            .put( "111", new AdminEvent( ApplicationActivity.Target.LOGIN, LOGIN_MAPPING ) )
            .put( "112", new AdminEvent( ApplicationActivity.Action.RESET_PASSWORD ) )
            .put( "117", new AdminEvent(
                ImmutableMap.of( "1", ApplicationActivity.Action.START_AUDITING, "2", ApplicationActivity.Action.STOP_AUDITING ) ) )
            .put( "171", new AdminEvent( ApplicationActivity.Target.DATABASE_OBJECT, GRANT_REVOKE_DENY_GENERAL_MAPPING ) )
            .put( "172", new AdminEvent( ApplicationActivity.Target.DATABASE_OBJECT, GRANT_REVOKE_DENY_GENERAL_MAPPING ) )
            .build();

    /* Run Query Event */
    private static final Set<String> QUERY_EXECUTION_CODE = ImmutableSet.of( "113", "114", "118", "128", "129", "131", "176" );

    @Override
    public CanonicalValues transform(final ProductSettings settings, final RawValues values) {

        CanonicalValues.Builder builder = CanonicalValues.builder();

        // The three code sets do not overlap, so the order of the branches below does not change
        // which one runs.
        String eventCode = values.get( RawField.SQL_SERVER_EVENT_CODE );
        if ( AUTHENTICATION_CODES.contains( eventCode ) ) {

            // With no result field, a logon event adds nothing at all.
            String authResultValue = values.getIfPresent( RawField.ACTIVITY_RESULT, null );
            if ( authResultValue != null ) {
                builder.add( CanonicalField.AUTHENTICATION_RESULT, AUTHENTICATION_RESULT_MAPPING.get(authResultValue) );
            }

        } else if ( ADMIN_ACTIVITY_CODE_MAPPING.containsKey( eventCode ) ) {

            AdminEvent event =  ADMIN_ACTIVITY_CODE_MAPPING.get( eventCode );

            String subEventCode = values.getIfPresent( RawField.SQL_SERVER_SUBEVENT_CODE, null );

            // A fixed action wins. Otherwise the sub-event code is looked up, so entries whose
            // mapping is null are never dereferenced. Example: code "104" with sub-event "2" gives
            // DROP with target LOGIN. Code "107" gives RESET_PASSWORD whatever the sub-event. A
            // missing or unknown sub-event gives no name.
            ApplicationActivity.Action eventName = event.getEventName() != null ? event.getEventName() : event.getSubEventMapping().get( subEventCode );
            ApplicationActivity.Target targetPermission = event.getTargetPermission();

            if ( eventName != null ) {
                builder.add( CanonicalField.APPLICATION_ADMIN_EVENT_NAME, eventName );
            }

            // Name and target are added independently, so an unknown sub-event can still produce a
            // target permission.
            if ( targetPermission != null ) {
                builder.add( CanonicalField.APPLICATION_ADMIN_TARGET_PERMISSION, targetPermission );
            }

            transformCommandExecutionResult( builder, values );

        } else if ( QUERY_EXECUTION_CODE.contains( eventCode ) ) {

            // Example: "select * from t" has its first space at 6, giving "SELECT". An empty
            // query, a single word with no space, or a leading space (idx 0) adds no type.
            String actualQuery = values.getIfPresent( RawField.APPLICATION_ACTIVITY_CONTENT, "" );
            int idx = actualQuery.indexOf( ' ' );
            if ( idx > 0 ) {
                String queryType = actualQuery.substring( 0, idx ).toUpperCase( Locale.US );
                builder.add( CanonicalField.APPLICATION_ACTIVITY_TYPE, queryType );
            }

            transformCommandExecutionResult( builder, values );
       } else {
            // Unrecognised codes return here, before the subject fields are added.
            return builder.build();
       }

        // Reached by all three recognised groups, so each of them carries subject fields.
        transformAccountName( builder, values );

        return builder.build();
    }


    /**
     * "0" maps to FAILED and "1" to SUCCESS; any other value, or no value, adds nothing.
     */
    private void transformCommandExecutionResult(CanonicalValues.Builder builder, RawValues values) {
        String result = values.getIfPresent( RawField.ACTIVITY_RESULT, null );
        if ( result == null ) {
            return;
        }

        if ( result.equals( "0" ) ) {
            builder.add( CanonicalField.ACTIVITY_RESULT, ApplicationActivity.Result.FAILED );

        } else if ( result.equals( "1" ) ) {
            builder.add( CanonicalField.ACTIVITY_RESULT, ApplicationActivity.Result.SUCCESS );
        }
    }

    /**
     * The subject is split by DomainAndAccountName, and each part is added only when it is
     * non-null.
     */
    private void transformAccountName(CanonicalValues.Builder builder, RawValues values) {
        String accountName = values.getIfPresent( RawField.SUBJECT, null );

        if ( accountName != null ) {
            DomainAndAccountName domainAndAccount = DomainAndAccountName.fromAccount( accountName );
            String domain = domainAndAccount.getDomain();
            String account = domainAndAccount.getAccount();

            if ( domain != null ) {
                builder.add( CanonicalField.SUBJECT_DOMAIN, domainAndAccount.getDomain() );
            }

            if ( account != null) {
                builder.add( CanonicalField.SUBJECT_NAME, domainAndAccount.getAccount() );
            }

        }
    }

    /**
     * Either a fixed action with no target and no mapping, or a sub-event mapping with an optional
     * target. Every table entry sets exactly one of the action and the mapping, and transform
     * relies on that.
     */
    private static final class AdminEvent {

        private final ApplicationActivity.Action eventName;
        private final ApplicationActivity.Target targetPermission;
        private final Map<String, ApplicationActivity.Action> subEventCodeMapping;

        /**
         * Used for code "117", whose sub-events start or stop auditing; it has no target.
         */
        AdminEvent( Map<String, ApplicationActivity.Action> subEventCodeMapping ) {
            this.subEventCodeMapping = subEventCodeMapping;
            this.eventName = null;
            this.targetPermission = null;
        }

        AdminEvent( ApplicationActivity.Target targetPermission, Map<String, ApplicationActivity.Action> subEventCodeMapping ) {
            this.eventName = null;
            this.subEventCodeMapping = subEventCodeMapping;
            this.targetPermission = targetPermission;
        }

        /**
         * Used for codes "107" and "112"; the sub-event code is ignored for these.
         */
        AdminEvent( ApplicationActivity.Action eventName ) {
            this.eventName = eventName;
            this.targetPermission = null;
            this.subEventCodeMapping = null;
        }

        ApplicationActivity.Action getEventName() {
            return eventName;
        }

        ApplicationActivity.Target getTargetPermission() {
            return targetPermission;
        }
        Map<String, ApplicationActivity.Action> getSubEventMapping() {
            return subEventCodeMapping;
        }

    }

    @Override
    public String toString() {
        return "SQL Server Event Transformer";
    }
}
