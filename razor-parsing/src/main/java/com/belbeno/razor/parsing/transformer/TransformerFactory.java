/*
 * Builds the Spring-registered Transformer beans that turn parsed raw values (RawValues keyed by
 * RawField) into CanonicalValues keyed by CanonicalField. Reusable single-field transforms are
 * created once as static constants through TransformFactory. They are then wired into
 * SimpleTransformer field mappings, Dictionary lookups that map raw strings to enum or Boolean
 * values, or dedicated transformer classes. Factory methods join these with the private
 * ChainedTransformer. It runs each nested transformer that accepts the raw values, in list order,
 * and merges their results either with override allowed or keeping the first value set for a
 * field.
 */
package com.belbeno.razor.parsing.transformer;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.belbeno.razor.common.data.ActiveDirectoryGroupAttributes;
import com.belbeno.razor.common.data.AddressValue;
import com.belbeno.razor.common.data.AuthenticationResult;
import com.belbeno.razor.common.data.DhcpAction;
import com.belbeno.razor.common.data.EmailAddressValue;
import com.belbeno.razor.common.data.EmailLinkValue;
import com.belbeno.razor.common.data.FirewallConnectionStatus;
import com.belbeno.razor.common.data.HostNameValue;
import com.belbeno.razor.common.data.IpAddressValue;
import com.belbeno.razor.common.data.LogonType;
import com.belbeno.razor.common.data.MacAddressValue;
import com.belbeno.razor.common.data.MetasploitPhishingStage;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.common.data.SessionAction;
import com.belbeno.razor.common.data.VirusInfectionStatus;
import com.belbeno.razor.parsing.SingleValueTransform;
import com.belbeno.razor.parsing.Transform;
import com.belbeno.razor.parsing.Transformer;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawField;
import com.belbeno.razor.parsing.data.RawValues;
import com.belbeno.razor.parsing.data.types.AccountAttributes;
import com.belbeno.razor.parsing.data.types.AdvancedMalware;
import com.belbeno.razor.parsing.data.types.CloudServiceAdminAction;
import com.belbeno.razor.parsing.data.types.EndpointModification;
import com.belbeno.razor.parsing.service.IpService;

import java.net.InetAddress;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public final class TransformerFactory {
    /**
     * Private, so other code cannot create an instance with new; every field, method and nested
     * class here is static.
     */
    private TransformerFactory() {
    }

    /**
     * Strings are converted to lowercase.
     */
    private static final SingleValueTransform<String> LOWERCASE = TransformFactory.createLowercasingTransform();

    /**
     * Strings are preserved.
     */
    private static final SingleValueTransform<String> NOOP_PRESERVE_CASE = TransformFactory.createNoopTransform();

    /**
     * BOOL is shared by the account flags and DNS_RESOLVER_SUCCESS mappings, so this transform and
     * the constants around it are reused by every transformer that refers to them and must hold no
     * per-call state.
     */
    private static final Transform<Boolean> BOOL = TransformFactory.createBooleanTransform();

    /**
     * Parses Long values; used for ACCOUNT_PASSWORD_LAST_SET and METASPLOIT_CAMPAIGN_ID.
     */
    private static final Transform<Long> LONG = TransformFactory.createLongTransform();

    private static final Transform<Float> FLOAT = TransformFactory.createFloatTransform();

    /**
     * Return a string value holding a numeric port or the name of a standard port if the source
     * value is a recognized port name. Names are converted to lower case. Returns empty set if
     * source value is not a valid port.
     */
    private static final Transform<String> PORT = TransformFactory.createPortTransform();

    /**
     * Return the IP address value if it resembles an IP address. Strips leading and
     * trailing whitespaces, but not from between inner strings. Returns an empty set if the source
     * value does not resemble an IP address e.g: '1009.1.1.1'. Does not validate the IP address
     * value.
     */
    private static final Transform<IpAddressValue> INET = TransformFactory.createInetAddressTransform();

    /**
     * Return the IP address value if it resembles an IP address. Strips extraneous trailing colon
     * from sophos source IP addresses. Returns an empty set if the source value does not resemble
     * an IP address e.g: '1009.1.1.1'. Does not validate the IP address value.
     */
    private static final Transform<IpAddressValue> INET_SOPHOS = TransformFactory.createStripIPv4TrailingColonTransform();

    /**
     * Return the IP address value even if localhost. The intention is to support
     * searching for 127.0.0.1 even if the IP address does not parse correctly.
     * Does not validate the IP address value.
     */
    private static final Transform<InetAddress> INET_ALL = TransformFactory.createInetLoopbackAddressTransform();

    /**
     * Return the address value, whether it be an IP address or hostname. Does not validate
     * the value.
     */
    private static final Transform<AddressValue> ADDR = TransformFactory.createNetworkAddressTransform();

    private static final Transform<String> REPLACE_SPACE = TransformFactory.createSpaceToUnderscoreTransform();
    /**
     * Built by createStringRemoveQuotesTransform; it feeds DESCRIPTION from a vendor IDS
     * description, while RawField.DESCRIPTION reaches the same canonical field unchanged.
     */
    private static final Transform<String> REMOVE_QUOTE = TransformFactory.createStringRemoveQuotesTransform();

    /**
     * Fields containing a dash are filtered, otherwise the raw value is preserved
     */
    private static final Transform<String> NOT_DASH = TransformFactory.createNotDashTransform();

    /**
     * Return account status
     */
    private static final SingleValueTransform<AccountAttributes.Status> USER_ACCOUNT_CONTROL = TransformFactory.createUserAccountControlTransform();

    /**
     * return true if machine account
     */
    private static final SingleValueTransform<Boolean>  MACHINE_ACCOUNT = TransformFactory.createMachineAccountTransform();

    /**
     * Return normalized MAC address. Return an empty set if the source value is not a valid MAC address.
     */
    private static final SingleValueTransform<MacAddressValue> MAC = TransformFactory.createMacAddressTransform();

    /**
     * Return lower-case hostname. Returns empty string if the hostname fails to parse.
     */
    private static final SingleValueTransform<HostNameValue> HOST = TransformFactory.createHostnameTransform();
    /**
     * Built by createLocalhostTransform and used only for the SOURCE_HOSTNAME_ALL and
     * DESTINATION_HOSTNAME_ALL targets, beside the ordinary HOST mappings of the same raw hostname
     * fields.
     */
    private static final Transform<String> HOST_ALL = TransformFactory.createLocalhostTransform();

    /**
     * Return trimmed and lower-case value, unless we suspect the input is an email address. In that
     * case we return the local portion of the email address only.
     */
    private static final SingleValueTransform<String> ACCT = TransformFactory.createWinAccountTransform();

    /**
     * Return trimmed account display name.
     */
    private static final SingleValueTransform<String> ACCT_DISPLAY_NAME = TransformFactory.createAccountDisplayNameTransform();

    /**
     * Return input in the same case as the input, trimmed, validate no ASCII characters < 0x20. Return
     * an empty set if the source value is not a valid Windows SID. Only support the majority of most
     * common use cases.
     */
    private static final SingleValueTransform<String> SID = TransformFactory.createWindowsSidTransform();

    /**
     * Account name from F5 ASCII logs.
     */
    private static final SingleValueTransform<String> F5_ASCII_ACCT = TransformFactory.createF5AsciiAccountTransform();

    /**
     * Account name from Check Point logs.
     */
    private static final SingleValueTransform<String> CHECKPOINT_ACCT = TransformFactory.createCheckpointAccountTransform();

    /**
     * Return trimmed LDAP URL
     */
    private static final Transform<String> LDAP_PROXY_ADDRESS = TransformFactory.createLdapProxyAddressTransform();

    /**
     * Return email address object. If unparseable, will not add a value to the result.
     */
    private static final SingleValueTransform<EmailAddressValue> EMAIL_ADDR = TransformFactory.createEmailAddressTransform();

    /**
     * Return email link object parsed from JSON
     */
    private static final SingleValueTransform<EmailLinkValue> EMAIL_LINK = TransformFactory.createJsonTransform(EmailLinkValue.class);

    /**
     * Return raw port number from URL
     */
    private static final SingleValueTransform<String> URL_PORT = TransformFactory.createUrlPortTransform();
    /**
     * Derives a PROTOCOL value from DESTINATION_PORT; in the base network mapping it shares the
     * PROTOCOL target with PORT applied to RawField.PROTOCOL.
     */
    private static final SingleValueTransform<String> PORT_PROTOCOL = TransformFactory.createPortProtocolTransform();

    /**
     * Produces an Integer status; only the HTTP transformer uses it, for HTTP_STATUS_CODE.
     */
    private static final SingleValueTransform<Integer> HTTP_STATUS = TransformFactory.createHttpStatusTransform();

    /**
     * Fills LOGON_PROCESS_NAME from LOGON_PROCESS_PATH, while PROCESS_PATH itself is copied
     * unchanged by NOOP_PRESERVE_CASE.
     */
    private static final SingleValueTransform<String> PATH_TO_FILE = TransformFactory.createPathToFileTransform();

    /**
     * Created directly rather than through TransformFactory; the only user is the date-time
     * SimpleTransformer in createWin32NTLogEventTransformer, which writes DATETIME.
     */
    private static final Transform<Long> WIN32_DATETIME = new Win32NTLogEventDateTimeTransform();

    /**
     * Never mapped on its own; it exists to be combined with HOST and ADDR in the two wrapped
     * transforms below.
     */
    private static final Transform<String> WIN32_SERVICE_HOST = TransformFactory.createWinServiceHostTransform();
    /**
     * Static fields initialise in source order, so HOST, ADDR and WIN32_SERVICE_HOST must stay
     * declared above these two lines, or wrap would be handed null.
     */
    private static final Transform<HostNameValue> WIN32_HOST = TransformFactory.wrap(HOST, WIN32_SERVICE_HOST);
    /**
     * With WIN32_HOST, this lets one RawField.WIN32_SERVICE_NAME value feed both
     * DESTINATION_HOSTNAME and DESTINATION_ADDRESS in the base network mapping.
     */
    private static final Transform<AddressValue> WIN32_ADDR = TransformFactory.wrap(ADDR, WIN32_SERVICE_HOST);

    /**
     * Maps ANTIVIRUS_ACTION to a VirusInfectionStatus; the same raw field is also copied verbatim
     * to ANTIVIRUS_RAW_ACTION, so the original text stays available next to the enum.
     */
    private static final SingleValueTransform<VirusInfectionStatus> ANTIVIRUS_ACTION = TransformFactory.createAntivirusActionTransform();

    /**
     * IDS Severity to canonical constant.
     */
    private static final SingleValueTransform<String> IDS_SEVERITY = TransformFactory.createIdsSeverityTransform();

    /**
     * Strip leading "snort-" string off the IDS Span value
     */
    private static final Transform<String> IDS_SNORT_ID = TransformFactory.createIdsSnortIdTransform();

    /**
     * Long parser shared by the BYTES_RECEIVED, BYTES_SENT and BYTES mappings of the network
     * connection transformer.
     */
    private static final Transform<Long> BYTES = TransformFactory.createBytesTransform();

    /**
     * Maps an alert severity to the AdvancedMalware.Severity enum for
     * ADVANCED_MALWARE_ALERT_SEVERITY.
     */
    private static final Transform<AdvancedMalware.Severity> ADVANCED_MALWARE_ALERT_SEVERITY = TransformFactory.createAdvancedMalwareAlertSeverityTransform();
    /**
     * This and the next transform both read RawField.ADVANCED_MALWARE_ALERT_URL: one URL yields an
     * AddressValue for SOURCE_ADDRESS and a protocol string for PROTOCOL.
     */
    private static final SingleValueTransform<AddressValue> ADVANCED_MALWARE_ALERT_URL_TO_ADDR = TransformFactory.createAdvancedMalwareAlertUrlToAddrTransform();
    private static final SingleValueTransform<String> ADVANCED_MALWARE_ALERT_URL_TO_PROTOCOL = TransformFactory.createAdvancedMalwareAlertUrlToProtocolTransform();

    /**
     * Vendor hostname transform writing SOURCE_HOSTNAME, the same target that SOURCE_HOSTNAME and
     * WIN32_COMPUTER_NAME reach through HOST.
     */
    private static final Transform<HostNameValue> CHECKPOINT_HOST = TransformFactory.createCheckpointHostnameTransform();

    /**
     * RawField.PROTOCOL fans out to four canonical fields in the base network mapping; this and
     * NETWORK_PROTOCOL produce the TRANSPORT_PROTOCOL and NETWORK_PROTOCOL values.
     */
    private static final SingleValueTransform<String> TRANSPORT_PROTOCOL = TransformFactory.createTransportProtocolTransform();
    private static final SingleValueTransform<String> NETWORK_PROTOCOL = TransformFactory.createNetworkProtocolTransform();

    /**
     * Creates a chained transformer for the specified transformers in the order returned by
     * {@link ImmutableList#copyOf(Object[])}.
     * <p>
     * The chained transformers panic if errors were encountered in any of the nested transformers.
     */
    public static Transformer chain(Transformer... transformers) {
        // ImmutableList.copyOf rejects null elements with a NullPointerException, so a null
        // transformer fails here, when the chain is built, rather than later during transform.
        return chain(ImmutableList.copyOf(transformers));
    }

    /**
     * Creates a chained transformer for the specified transformers in the order returned by
     * {@link ImmutableList#copyOf(Collection)}.
     * <p>
     * The chained transformers panic if errors were encountered in any of the nested transformers.
     */
    public static Transformer chain(Collection<? extends Transformer> transformers) {
        // Passes allowOverride = true, so ChainedTransformer merges every nested result with
        // CanonicalValues.Builder.addAll.
        return chain(transformers, true);
    }

    /**
     * Creates a chained transformer for the specified transformers in the order returned by
     * {@link ImmutableList#copyOf(Object[])}, however does not allow lower precedence transformers
     * to override values of higher precedence transformers.
     * <p>
     * If several transformers populate the same field, the value of the highest precedence
     * transformer that has populated the field will be used.
     * <p>
     * The chained transformers panic if errors were encountered in any of the nested transformers.
     */
    public static Transformer chainWithoutOverride(Transformer... transformers) {
        // Array form funnels into the Collection overload, which fixes the order before the chain
        // is built.
        return chainWithoutOverride(ImmutableList.copyOf(transformers));
    }

    /**
     * Creates a chained transformer for the specified transformers in the order returned by
     * {@link ImmutableList#copyOf(Collection)}, however does not allow lower precedence
     * transformers to override values of higher precedence transformers.
     * <p>
     * If several transformers populate the same field, the value of the highest precedence
     * transformer that has populated the field will be used.
     * <p>
     * The chained transformers panic if errors were encountered in any of the nested transformers.
     */
    public static Transformer chainWithoutOverride(Collection<? extends Transformer> transformers) {
        // Passes allowOverride = false, so ChainedTransformer merges with addAllIfAbsent and list
        // position alone decides which transformer's value a shared field keeps.
        return chain(transformers, false);
    }

    /**
     * Single construction point for both chain kinds; an empty collection gives a chain whose
     * isTransformable is false and whose transform returns an empty CanonicalValues.
     */
    private static Transformer chain(Collection<? extends Transformer> transformers,
            boolean allowOverride) {
        return new ChainedTransformer(ImmutableList.copyOf(transformers), allowOverride);
    }

    /**
     * Builds the account chain from plain field mappings, the group-scope enum dictionary, account
     * modification and group handling, joined with override allowed. In the field mappings several
     * raw fields (ACCOUNT_NAME, ACCOUNT, ACCOUNT_DN and two vendor account fields) all target
     * CanonicalField.ACCOUNT, and SUBJECT_NAME is read three times, for SUBJECT_NAME,
     * SOURCE_ACCOUNT and SUBJECT. How competing rows for one target combine is settled inside
     * SimpleTransformer.
     */
    @Bean
    public static Transformer createAccountTransformer() {
        // generic Account transform
        final Transformer lowerCasingTransformer = SimpleTransformer.builder("Account Transformer")
                .add(RawField.ACCOUNT_NAME, ACCT, CanonicalField.ACCOUNT_NAME)
                .add(RawField.ACCOUNT_NAME, ACCT, CanonicalField.ACCOUNT)
                .add(RawField.ACCOUNT, ACCT_DISPLAY_NAME, CanonicalField.ACCOUNT_DISPLAY_NAME)
                .add(RawField.ACCOUNT_DOMAIN, LOWERCASE, CanonicalField.ACCOUNT_DOMAIN)
                .add(RawField.ACCOUNT_SID, SID, CanonicalField.ACCOUNT_SID)
                .add(RawField.ACCOUNT_ALIAS, ACCT, CanonicalField.ACCOUNT_ALIAS)
                .add(RawField.ACCOUNT, ACCT, CanonicalField.ACCOUNT) // polycom lync
                .add(RawField.LOCAL_ACCOUNT, ACCT, CanonicalField.LOCAL_ACCOUNT)
                .add(RawField.SOURCE_ACCOUNT, ACCT, CanonicalField.SOURCE_ACCOUNT)
                .add(RawField.SUBJECT_NAME, NOT_DASH, CanonicalField.SUBJECT_NAME)
                .add(RawField.SUBJECT_NAME, ACCT, CanonicalField.SOURCE_ACCOUNT)
                .add(RawField.SUBJECT_NAME, LOWERCASE, CanonicalField.SUBJECT)
                .add(RawField.SUBJECT_DOMAIN, LOWERCASE, CanonicalField.SUBJECT_DOMAIN)
                .add(RawField.SUBJECT, ACCT, CanonicalField.SUBJECT) // microsoft lync
                .add(RawField.GROUP_NAME, LOWERCASE, CanonicalField.GROUP_NAME)
                .add(RawField.GROUP_DOMAIN, LOWERCASE, CanonicalField.GROUP_DOMAIN)
                .add(RawField.ACCOUNT_DN, ACCT, CanonicalField.ACCOUNT)
                .add(RawField.CHECKPOINT_ACCOUNT, CHECKPOINT_ACCT, CanonicalField.ACCOUNT)
                .add(RawField.F5_ASCII_ACCOUNT, F5_ASCII_ACCT, CanonicalField.ACCOUNT)
                .add(RawField.SSO_TARGET, LOWERCASE, CanonicalField.SSO_TARGET)
                .add(RawField.LDAP_PROXY_ADDRESS, LDAP_PROXY_ADDRESS, CanonicalField.LDAP_PROXY_ADDRESS)
                .add(RawField.ACCOUNT_DISABLED, BOOL, CanonicalField.ACCOUNT_DISABLED)
                .add(RawField.ACCOUNT_PASSWORD_EXPIRES, BOOL, CanonicalField.ACCOUNT_PASSWORD_EXPIRES)
                .build();

        // dictionary mapping Enum values
        final Dictionary dictionary = Dictionary.builder()
                .putEnumConstants(RawField.GROUP_SCOPE, CanonicalField.GROUP_SCOPE, ActiveDirectoryGroupAttributes.Scope.class)
                .build();
        // The Scope dictionary has no add entries of its own; GROUP_SCOPE is filled only from the
        // enum constants registered by putEnumConstants.
        final Transformer groupScope = new DictionaryTransformer("Enum Group Scope Transformer", dictionary);

        // createAccountModificationTransformer builds its own GroupTransformer, so this chain
        // holds two separate GroupTransformer instances: this one and the one nested in the
        // modification transformer.
        final Transformer groupTransformer = createGroupTransformer();
        final Transformer accountModification = createAccountModificationTransformer();

        // Because override is allowed, groupTransformer's results are merged last, after those of
        // accountModification and the earlier two.
        return chain(lowerCasingTransformer, groupScope, accountModification, groupTransformer);
    }

    /**
     * Copies activity content and type unchanged, lowercases name and version, and reads WIKI_URL
     * twice: as activity content and, through URL_PORT, as the application port.
     */
    @Bean
    public static Transformer createApplicationTransformer() {
        // APPLICATION_PORT has two sources, the port taken from WIKI_URL and
        // RawField.APPLICATION_PORT normalised by PORT; SimpleTransformer decides how they combine
        // when both are present.
        return SimpleTransformer.builder("Application Transformer")
                .add(RawField.APPLICATION_ACTIVITY_CONTENT, NOOP_PRESERVE_CASE, CanonicalField.APPLICATION_ACTIVITY_CONTENT)
                .add(RawField.APPLICATION_ACTIVITY_TYPE, NOOP_PRESERVE_CASE, CanonicalField.APPLICATION_ACTIVITY_TYPE)
                .add(RawField.WIKI_URL, NOOP_PRESERVE_CASE, CanonicalField.APPLICATION_ACTIVITY_CONTENT)
                .add(RawField.WIKI_URL, URL_PORT, CanonicalField.APPLICATION_PORT)
                .add(RawField.APPLICATION_NAME, LOWERCASE, CanonicalField.APPLICATION_TYPE)
                .add(RawField.APPLICATION_PORT, PORT, CanonicalField.APPLICATION_PORT)
                .add(RawField.APPLICATION_VERSION, LOWERCASE, CanonicalField.APPLICATION_VERSION)
                .build();
    }

    /**
     * Maps an asset's IP, hostnames, MAC and resolver outcome.
     */
    @Bean
    public static Transformer createAssetTransformer() {
        // This and the base network mapping are the only SimpleTransformers in this class built
        // with neverOverwrite and ignoreErrors.
        return SimpleTransformer.builder("Asset (IP <-> hostname Transformer")
                .add(RawField.ASSET_IP,INET, CanonicalField.ASSET_IP)
                .add(RawField.ASSET_HOSTNAME, HOST, CanonicalField.ASSET_HOSTNAMES)
                .add(RawField.ASSET_MAC,MAC, CanonicalField.ASSET_MAC)
                .add(RawField.DNS_RESOLVER_SUCCESS,BOOL, CanonicalField.DNS_RESOLVER_SUCCESS)
                .neverOverwrite()
                .ignoreErrors()
                .build();
    }

    /**
     * Fills a single AUTHENTICATION_RESULT from several raw fields. AUTH_STATUS accepts the
     * AuthenticationResult constants plus exact and substring entries. Each later put switches to
     * another raw field (vendor message, VPN event id, RADIUS packet type, cloud event name) with
     * its own keys, which is why the key "3" can appear under two fields.
     */
    @Bean
    public static Transformer createAuthTransformer() {
        // A Dictionary containing Authentication Map for certain source types which contains GenAuth; which determines result.
        final Dictionary dictionary = Dictionary.builder()
                .putEnumConstants(RawField.AUTH_STATUS, CanonicalField.AUTHENTICATION_RESULT, AuthenticationResult.class)
                .addContains("success", AuthenticationResult.SUCCESS)
                .addContains("succeed", AuthenticationResult.SUCCESS)
                .addContains("fail", AuthenticationResult.FAILED_BAD_LOGIN)
                .add("invalid password", AuthenticationResult.FAILED_BAD_PASSWORD)
                .add("failed: api security token required", AuthenticationResult.FAILED_OTHER)
                .add("LOGIN", AuthenticationResult.SUCCESS)
                .add("FAILED_LOGIN", AuthenticationResult.FAILED_BAD_LOGIN)
                .addContains("accept", AuthenticationResult.SUCCESS)
                .add("failed password", AuthenticationResult.FAILED_BAD_PASSWORD)
                .add("failed password for invalid user", AuthenticationResult.FAILED_OTHER)
                .add("failed publickey for invalid user", AuthenticationResult.FAILED_OTHER)
                // SonicWall
                .put(RawField.SONICWALL_MESSAGE, CanonicalField.AUTHENTICATION_RESULT)
                .add("User login successful", AuthenticationResult.SUCCESS)
                .add("User login failed", AuthenticationResult.FAILED_BAD_LOGIN)
                .add("VPN zone remote user login allowed", AuthenticationResult.SUCCESS)
                // Microsoft VPN
                .put(RawField.MICROSOFT_VPN_EVENTID, CanonicalField.AUTHENTICATION_RESULT)
                .add("4", AuthenticationResult.SUCCESS)
                .add("3", AuthenticationResult.FAILED_BAD_LOGIN)
                // RADIUS
                .put(RawField.RADIUS_PACKET_TYPE, CanonicalField.AUTHENTICATION_RESULT)
                .add("2", AuthenticationResult.SUCCESS)
                .add("3", AuthenticationResult.FAILED_BAD_LOGIN)
                // Cloud Service
                .put(RawField.CLOUD_SERVICE_EVENT_NAME, CanonicalField.AUTHENTICATION_RESULT)
                .add("LOGIN", AuthenticationResult.SUCCESS)
                .add("ADMIN_LOGIN", AuthenticationResult.SUCCESS)
                .add("FAILED_LOGIN", AuthenticationResult.FAILED_BAD_LOGIN)
                .build();

        // One DictionaryTransformer carries every section, so any of these raw fields can produce
        // the result; which wins when several are present is decided inside DictionaryTransformer.
        return new DictionaryTransformer("Authentication Dictionary Transformer", dictionary);
    }

    /**
     * Registers a dedicated event transformer class directly, with no chaining around it.
     */
    @Bean
    public static Transformer createOktaEventTransformer() {
        return new OktaEventTransformer();
    }

    /**
     * Chains four transformers with override allowed: field copies for identity type and policy
     * name, a parameter transformer, an enum dictionary for CLOUD_SERVICE_EVENT_NAME, and an
     * operation-error transformer, so the last two are merged after the first two.
     */
    @Bean
    public static Transformer createCloudServiceTransformer() {
        // Besides the CloudServiceAdminAction constants, each addContains entry maps event names
        // containing its text to an action; two different entries, CreateUser and NEW_USER, both
        // lead to CREATE_USER.
        final Dictionary cloudEventTypes = Dictionary.builder()
                .putEnumConstants(RawField.CLOUD_SERVICE_EVENT_NAME, CanonicalField.CLOUD_SERVICE_EVENT_NAME,
                        CloudServiceAdminAction.class)
                .addContains("AddUserToGroup", CloudServiceAdminAction.ADD_USER_TO_GROUP)
                .addContains("CreateAccessKey", CloudServiceAdminAction.CREATE_ACCESS_KEY)
                .addContains("CreateLoginProfile", CloudServiceAdminAction.CREATE_LOGIN_PROFILE)
                .addContains("CreateUser", CloudServiceAdminAction.CREATE_USER)
                .addContains("DeleteAccessKey", CloudServiceAdminAction.DELETE_ACCESS_KEY)
                .addContains("DeleteLoginProfile", CloudServiceAdminAction.DELETE_LOGIN_PROFILE)
                .addContains("DeleteUserPolicy", CloudServiceAdminAction.DELETE_USER_POLICY)
                .addContains("DeleteUser", CloudServiceAdminAction.DELETE_USER)
                .addContains("PutUserPolicy", CloudServiceAdminAction.PUT_USER_POLICY)
                .addContains("RemoveUserFromGroup", CloudServiceAdminAction.REMOVE_USER_FROM_GROUP)
                .addContains("UpdateLoginProfile", CloudServiceAdminAction.UPDATE_LOGIN_PROFILE)
                .addContains("NEW_USER", CloudServiceAdminAction.CREATE_USER)
                .addContains("GROUP_CREATION", CloudServiceAdminAction.CREATE_GROUP)
                .addContains("GROUP_DELETION", CloudServiceAdminAction.DELETE_GROUP)
                .addContains("GROUP_EDITED", CloudServiceAdminAction.EDIT_GROUP)
                .asBuilder()
                .build();
        final Transformer cloudEventTypeTransformer = new DictionaryTransformer("Enum Cloud Event Operation Status Transformer", cloudEventTypes);

        // Both fields are copied with their case kept.
        final Transformer awsTransformer = SimpleTransformer.builder("AWS Transformer")
                .add(RawField.AWS_USER_IDENTITY_TYPE, NOOP_PRESERVE_CASE, CanonicalField.AWS_USER_IDENTITY_TYPE)
                .add(RawField.POLICY_NAME, NOOP_PRESERVE_CASE, CanonicalField.POLICY_NAME)
                .build();

        final Transformer cloudServiceOperationErrorTransformer = new CloudServiceOperationErrorTransformer();
        final Transformer googleTransformer = new GoogleParameterTransformer();

        return chain(awsTransformer, googleTransformer, cloudEventTypeTransformer, cloudServiceOperationErrorTransformer);
    }

    /**
     * Registers the date-time transformer class directly.
     */
    @Bean
    public static Transformer createDateTimeTransformer() {
        return new DateTimeTransformer();
    }

    /**
     * Combines a dedicated HTTP-service transformer, the generic lowercasing of SERVICE_NAME and
     * AUTH_SERVICE, and a vendor service transformer, without override. If the first and second
     * both produce SERVICE_NAME, the first one's value is kept and the generic lowercased name is
     * dropped for that field.
     */
    @Bean
    public static Transformer createServiceTransformer() {
        // generic Service transformer
        final Transformer noopTransformer = SimpleTransformer.builder("Service Transformer")
                .add(RawField.SERVICE_NAME, LOWERCASE, CanonicalField.SERVICE_NAME)
                .add(RawField.AUTH_SERVICE, LOWERCASE, CanonicalField.AUTHENTICATION_SERVICE)
                .build();

        final Transformer lyncAgent = new MicrosoftLyncHttpServiceTransformer();
        final Transformer sonicWallTransform = new SonicWallServiceTransformer();

        // ORDER IS IMPORTANT: earlier transformers take precedence
        return chainWithoutOverride(lyncAgent, noopTransformer, sonicWallTransform);
    }

    /**
     * Maps DHCP daemon action text and numeric event ids to DhcpAction OBTAIN or RELEASE, both
     * written to HOST_NAME_TO_IP_ACTION.
     */
    @Bean
    public static Transformer createDhcpTransformer() {
        // No putEnumConstants here, so only the listed keys lead to a DhcpAction; several
        // different ids share the same action.
        final Dictionary dictionary = Dictionary.builder()
                .put(RawField.DHCPD_ACTION, CanonicalField.HOST_NAME_TO_IP_ACTION)
                .add("Added new", DhcpAction.OBTAIN)
                .add("Removed", DhcpAction.RELEASE)
                .add("ASSIGN", DhcpAction.OBTAIN)
                .add("DHCPACK", DhcpAction.OBTAIN)
                .add("DHCPRELEASE", DhcpAction.RELEASE)
                .put(RawField.MICROSOFT_DHCP_EVENTID, CanonicalField.HOST_NAME_TO_IP_ACTION)
                .add("11", DhcpAction.OBTAIN)   // IP Lease Granted
                .add("11003", DhcpAction.OBTAIN)   // IP Lease Granted
                .add("11004", DhcpAction.OBTAIN)   // IP lease renewed
                .add("12", DhcpAction.RELEASE)  // IP lease deleted
                .add("11007", DhcpAction.RELEASE)  // IP lease deleted
                .add("10", DhcpAction.OBTAIN)   // A new IP lease - 'show IP leases' display is updated.
                .add("11005", DhcpAction.OBTAIN)   // A new IP lease. 'show IP leases' display is updated.
                .add("15", DhcpAction.RELEASE) // DhcpNacked-NackSentToClient
                .add("11006", DhcpAction.RELEASE) // DhcpDeclined-IPAlreadyInUse
                .add("16", DhcpAction.RELEASE) // DHCPNatAddressPairUpdated)
                .add("17", DhcpAction.RELEASE) // IP Already in use
                .add("18", DhcpAction.RELEASE) // other
                .add("11018", DhcpAction.RELEASE) //  network address table updated
                .add("11019", DhcpAction.RELEASE) //  network address table entry removed
                .add("13", DhcpAction.RELEASE) // DhcpFailOverDatabaseWriteFailure
                .add("14", DhcpAction.RELEASE) // DhcpFailOverCommunicationFailed
                .add("11014", DhcpAction.RELEASE) // DhcpFailOverCommunicationFailed
                .add("11015", DhcpAction.RELEASE) // DhcpFailOverException
                .build();

        return new DictionaryTransformer("DHCP Transformer", dictionary);
    }

    /**
     * DNS_QUERY goes through HOST, so a query name receives the same hostname normalisation as the
     * network hostname fields.
     */
    @Bean
    public static Transformer createDnsTransformer() {
        return SimpleTransformer.builder("DNS Query Transformer")
                .add(RawField.DNS_QUERY, HOST, CanonicalField.DNS_QUERY_NAME)
                .build();
    }

    /**
     * Sender and recipient become EmailAddressValue objects and the link is parsed from JSON into
     * EmailLinkValue; subject and id are kept verbatim, the id landing in MESSAGE_ID.
     */
    @Bean
    public static Transformer createEmailTransformer() {
        return SimpleTransformer.builder("Email Link Transformer")
                .add(RawField.EMAIL_SENDER, EMAIL_ADDR, CanonicalField.EMAIL_SENDER)
                .add(RawField.EMAIL_RECIPIENT, EMAIL_ADDR, CanonicalField.EMAIL_RECIPIENT)
                .add(RawField.EMAIL_SUBJECT, NOOP_PRESERVE_CASE, CanonicalField.EMAIL_SUBJECT)
                .add(RawField.EMAIL_ID, NOOP_PRESERVE_CASE, CanonicalField.MESSAGE_ID)
                .add(RawField.EMAIL_LINK, EMAIL_LINK, CanonicalField.EMAIL_LINK)
                .build();
    }

    /**
     * Five single-purpose dictionaries plus one SimpleTransformer, chained with override allowed.
     * Both logon dictionaries write LOGON_TYPE: the first from numeric WIN32_LOGON_TYPE codes, the
     * second from words in RawField.LOGON_TYPE.
     */
    @Bean
    public static Transformer createEndpointTransformer() {
        // Windows Logon Type transform
        final Dictionary windowsLogonTypeDictionary = Dictionary.builder()
                .put(RawField.WIN32_LOGON_TYPE, CanonicalField.LOGON_TYPE)
                .add("2", LogonType.INTERACTIVE)
                .add("3", LogonType.NETWORK)
                .add("7", LogonType.UNLOCK)
                .add("10", LogonType.REMOTE)
                .add("11", LogonType.CACHED)
                .build();
        final Transformer windowsLogonTypeTransformer = new DictionaryTransformer("Windows Logon Type Transformer", windowsLogonTypeDictionary);

        // generic Logon Type transform
        final Dictionary logonTypeDictionary = Dictionary.builder()
                .put(RawField.LOGON_TYPE, CanonicalField.LOGON_TYPE)
                .add("interactive", LogonType.INTERACTIVE)
                .add("network", LogonType.NETWORK)
                .add("unlock", LogonType.UNLOCK)
                .add("remote", LogonType.REMOTE)
                .add("cached", LogonType.CACHED)
                .add("unknown", LogonType.UNKNOWN)
                .build();
        // Unlike the numeric table this one has an explicit "unknown" entry for LogonType.UNKNOWN;
        // when both raw fields are present its result is merged after the numeric one because the
        // chain allows override.
        final Transformer logonTypeTransformer = new DictionaryTransformer("Logon Type Transformer", logonTypeDictionary);

        // map install result values to enum
        final Dictionary productInstallResultDictionary = Dictionary.builder()
                .put(RawField.PRODUCT_INSTALL_RESULT, CanonicalField.MODIFICATION_RESULT)
                .add("success", EndpointModification.Result.SUCCESS)
                .add("failure", EndpointModification.Result.FAILURE)
                .build();
        // This dictionary and the next two each map two fixed words to an EndpointModification
        // enum: Result, Type and Action respectively.
        final Transformer productInstallResultTransformer = new DictionaryTransformer("Product Install Result Transformer", productInstallResultDictionary);

        // map modification type to enum
        final Dictionary modificationTypeDictionary = Dictionary.builder()
                .put(RawField.MODIFICATION_TYPE, CanonicalField.MODIFICATION_TYPE)
                .add("process", EndpointModification.Type.PROCESS)
                .add("daemon", EndpointModification.Type.DAEMON)
                .build();
        final Transformer modificationTypeTransformer = new DictionaryTransformer("Modification Type Transformer", modificationTypeDictionary);

        // modification action
        final Dictionary modificationActionDictionary = Dictionary.builder()
                .put(RawField.MODIFICATION_ACTION, CanonicalField.MODIFICATION_ACTION)
                .add("install", EndpointModification.Action.INSTALL)
                .add("uninstall", EndpointModification.Action.UNINSTALL)
                .build();
        final Transformer modificationActionTransformer = new DictionaryTransformer("Modification Action Transformer", modificationActionDictionary);

        // endpoint agent loosely coupled parse, producing transient canonical values
        final SimpleTransformer endpointTransformer = SimpleTransformer.builder("Rapid7 Endpoint Monitor Transformer")
                .add(RawField.PRODUCT_NAME, NOOP_PRESERVE_CASE, CanonicalField.PRODUCT_NAME)
                .add(RawField.PRODUCT_VERSION, NOOP_PRESERVE_CASE, CanonicalField.PRODUCT_VERSION)
                .add(RawField.PRODUCT_MANUFACTURER, NOOP_PRESERVE_CASE, CanonicalField.PRODUCT_MANUFACTURER)
                .add(RawField.PRODUCT_ACCOUNT, NOOP_PRESERVE_CASE, CanonicalField.PRODUCT_ACCOUNT)
                .add(RawField.LOGON_PROCESS_PATH, PATH_TO_FILE, CanonicalField.LOGON_PROCESS_NAME)
                .add(RawField.PROCESS_PATH, NOOP_PRESERVE_CASE, CanonicalField.PROCESS_PATH)
                .add(RawField.WORKING_DIRECTORY, NOOP_PRESERVE_CASE, CanonicalField.WORKING_DIRECTORY)
                .build();

        // endpointTransformer runs last; its targets (product, process and directory fields) do
        // not overlap the dictionaries' LOGON_TYPE and MODIFICATION_* targets.
        return chain(windowsLogonTypeTransformer, logonTypeTransformer, productInstallResultTransformer, modificationTypeTransformer, modificationActionTransformer, endpointTransformer);
    }

    /**
     * An outer chain with override allowed, holding the generic status dictionary followed by an
     * inner chain without override over the two vendor dictionaries.
     */
    @Bean
    public static Transformer createFirewallTransformer() {
        // Substring entries map free-form firewall status text to ACCEPT or DENY.
        final Dictionary dictionary = Dictionary.builder()
                .put(RawField.FIREWALL_STATUS, CanonicalField.CONNECTION_STATUS)
                .addContains("accept", FirewallConnectionStatus.ACCEPT)
                .addContains("reject", FirewallConnectionStatus.DENY)
                .addContains("denied", FirewallConnectionStatus.DENY)
                .addContains("deny", FirewallConnectionStatus.DENY)
                .addContains("rejected", FirewallConnectionStatus.DENY)
                .addContains("drop", FirewallConnectionStatus.DENY)
                .addContains("dropped", FirewallConnectionStatus.DENY)
                .addContains("allow", FirewallConnectionStatus.ACCEPT)
                .addContains("discard", FirewallConnectionStatus.DENY)
                .addContains("refuse", FirewallConnectionStatus.DENY)
                .addContains("pass", FirewallConnectionStatus.ACCEPT)
                .addContains("block", FirewallConnectionStatus.DENY)
                .addContains("permit", FirewallConnectionStatus.ACCEPT)
                .asBuilder()
                .build();

        // for SonicWALL
        final Dictionary sonicWallMessageCodeDictionary = Dictionary.builder()
                .put(RawField.SONICWALL_MESSAGE_CODE, CanonicalField.CONNECTION_STATUS)
                // PERMIT
                .add("98", FirewallConnectionStatus.ACCEPT)
                .add("97", FirewallConnectionStatus.ACCEPT)
                // DENY
                .add("37", FirewallConnectionStatus.DENY)
                .add("38", FirewallConnectionStatus.DENY)
                .build();

        // for SonicWALL with no message code
        final Dictionary sonicWallMessageDictionary = Dictionary.builder()
                .put(RawField.SONICWALL_MESSAGE, CanonicalField.CONNECTION_STATUS)
                .addContains("deny", FirewallConnectionStatus.DENY)
                .addContains("denied", FirewallConnectionStatus.DENY)
                .addContains("reject", FirewallConnectionStatus.DENY)
                .addContains("drop", FirewallConnectionStatus.DENY)
                .build();

        // Example: with message code "98" and a message containing "denied", the inner chain keeps
        // ACCEPT from the code dictionary because it comes first, and that result is then added on
        // top of the generic dictionary's output.
        return chain(
                new DictionaryTransformer("Firewall Transformer", dictionary),
                chainWithoutOverride(
                        new DictionaryTransformer("SonicWALL Message Code Transformer", sonicWallMessageCodeDictionary),
                        new DictionaryTransformer("SonicWALL Message Transformer", sonicWallMessageDictionary)));
    }

    /**
     * Method is lowercased, the status code becomes an Integer through HTTP_STATUS, and the user
     * agent is kept verbatim.
     */
    @Bean
    public static Transformer createHttpTransformer() {
        return SimpleTransformer.builder("HTTP Transformer")
                .add(RawField.HTTP_USERAGENT, NOOP_PRESERVE_CASE, CanonicalField.HTTP_USERAGENT)
                .add(RawField.HTTP_METHOD, LOWERCASE, CanonicalField.HTTP_METHOD)
                .add(RawField.HTTP_STATUS_CODE, HTTP_STATUS, CanonicalField.HTTP_STATUS)
                .build();
    }

    @Bean
    public static Transformer createIisTransformer() {
        return new MicrosoftIisTransformer();
    }

    /**
     * Registers the full-name transformer class directly.
     */
    @Bean
    public static Transformer createFullNameTransformer() {
        return new FullNameTransformer();
    }

    /**
     * Creates a simple transformer returning canonical fields related to address and port data.
     */
    private static Transformer createBaseNetworkAddressTransformer() {
        // Not a bean itself; createNetworkAddressTransformer shares one instance among the vendor
        // wrappers and the chain. Many raw fields fan out: SOURCE_IP fills SOURCE_IP via INET,
        // SOURCE_ADDRESS via ADDR and SOURCE_IP_ALL via INET_ALL. SOURCE_ADDRESS, in turn, can
        // come from SOURCE_ADDRESS, SOURCE_HOSTNAME, WIN32_COMPUTER_NAME or SOURCE_IP.
        return SimpleTransformer.builder("Network Address Transformer")
                .add(RawField.SOURCE_PORT, PORT, CanonicalField.SOURCE_PORT)
                .add(RawField.DESTINATION_PORT, PORT, CanonicalField.DESTINATION_PORT)
                .add(RawField.PROTOCOL, PORT, CanonicalField.DESTINATION_PORT)
                .add(RawField.PROTOCOL, PORT, CanonicalField.PROTOCOL)
                .add(RawField.PROTOCOL, TRANSPORT_PROTOCOL, CanonicalField.TRANSPORT_PROTOCOL)
                .add(RawField.PROTOCOL, NETWORK_PROTOCOL, CanonicalField.NETWORK_PROTOCOL)
                .add(RawField.DESTINATION_PORT, PORT_PROTOCOL, CanonicalField.PROTOCOL)
                .add(RawField.SOURCE_IP, INET, CanonicalField.SOURCE_IP)
                .add(RawField.SOPHOS_SOURCE_IP, INET_SOPHOS, CanonicalField.SOURCE_IP)
                .add(RawField.DESTINATION_IP, INET, CanonicalField.DESTINATION_IP)
                .add(RawField.SERVICE_IP, INET, CanonicalField.SERVICE_IP)
                .add(RawField.ASSIGNED_IP, INET, CanonicalField.ASSIGNED_IP)
                .add(RawField.OBSERVING_IP, INET, CanonicalField.OBSERVING_IP)
                .add(RawField.SOURCE_HOSTNAME, HOST, CanonicalField.SOURCE_HOSTNAME)
                .add(RawField.DESTINATION_HOSTNAME, HOST, CanonicalField.DESTINATION_HOSTNAME)
                .add(RawField.SERVICE_HOSTNAME, HOST, CanonicalField.SERVICE_HOSTNAME)
                .add(RawField.OBSERVING_HOSTNAME, HOST, CanonicalField.OBSERVING_HOSTNAME)
                .add(RawField.WIN32_COMPUTER_NAME, HOST, CanonicalField.SOURCE_HOSTNAME)
                .add(RawField.CHECKPOINT_SOURCE_HOSTNAME, CHECKPOINT_HOST, CanonicalField.SOURCE_HOSTNAME)
                .add(RawField.SOURCE_ADDRESS, ADDR, CanonicalField.SOURCE_ADDRESS)
                .add(RawField.DESTINATION_ADDRESS, ADDR, CanonicalField.DESTINATION_ADDRESS)
                .add(RawField.SERVICE_ADDRESS, ADDR, CanonicalField.SERVICE_ADDRESS)
                .add(RawField.OBSERVING_ADDRESS, ADDR, CanonicalField.OBSERVING_ADDRESS)
                .add(RawField.SOURCE_HOSTNAME, ADDR, CanonicalField.SOURCE_ADDRESS)
                .add(RawField.DESTINATION_HOSTNAME, ADDR, CanonicalField.DESTINATION_ADDRESS)
                .add(RawField.SERVICE_HOSTNAME, ADDR, CanonicalField.SERVICE_ADDRESS)
                .add(RawField.WIN32_COMPUTER_NAME, ADDR, CanonicalField.SOURCE_ADDRESS)
                .add(RawField.OBSERVING_HOSTNAME, ADDR, CanonicalField.OBSERVING_ADDRESS)
                .add(RawField.SOURCE_IP, ADDR, CanonicalField.SOURCE_ADDRESS)
                .add(RawField.DESTINATION_IP, ADDR, CanonicalField.DESTINATION_ADDRESS)
                .add(RawField.SERVICE_IP, ADDR, CanonicalField.SERVICE_ADDRESS)
                .add(RawField.OBSERVING_IP, ADDR, CanonicalField.OBSERVING_ADDRESS)
                .add(RawField.WIN32_SERVICE_NAME, WIN32_HOST, CanonicalField.DESTINATION_HOSTNAME)
                .add(RawField.WIN32_SERVICE_NAME, WIN32_ADDR, CanonicalField.DESTINATION_ADDRESS)
                .add(RawField.SOURCE_IP, INET_ALL, CanonicalField.SOURCE_IP_ALL)
                .add(RawField.DESTINATION_IP, INET_ALL, CanonicalField.DESTINATION_IP_ALL)
                .add(RawField.SOURCE_HOSTNAME, HOST_ALL, CanonicalField.SOURCE_HOSTNAME_ALL)
                .add(RawField.DESTINATION_HOSTNAME, HOST_ALL, CanonicalField.DESTINATION_HOSTNAME_ALL)
                .add(RawField.HONEYPOT_PAYLOAD, LOWERCASE, CanonicalField.HONEYPOT_PAYLOAD)
                .neverOverwrite()
                .ignoreErrors()
                .build();
    }

    /**
     * Spring supplies IpService as a bean argument; it is passed only to the second vendor
     * wrapper.
     */
    @Bean
    public static Transformer createNetworkAddressTransformer(IpService ipService) {
        // One base instance is built and shared, so both wrappers and the chain hold the same
        // object.
        final Transformer base = createBaseNetworkAddressTransformer();
        final Transformer sonicWall = new SonicWallTransformer(base);
        final Transformer cisco = new CiscoTransformer(base, ipService);
        // Without override the vendor wrappers come first and their values win; base runs last and
        // only fills fields that neither wrapper produced.
        return chainWithoutOverride(sonicWall, cisco, base);
    }

    /**
     * Parses the three byte counters into Long values with BYTES.
     */
    @Bean
    public static Transformer createNetworkConnectionTransformer() {
        return SimpleTransformer.builder("Network Connection Transformer")
                .add(RawField.BYTES_RECEIVED, BYTES, CanonicalField.BYTES_RECEIVED)
                .add(RawField.BYTES_SENT, BYTES, CanonicalField.BYTES_SENT)
                .add(RawField.BYTES, BYTES, CanonicalField.BYTES)
                .build();
    }

    /**
     * SESSION_ACTION accepts SessionAction constants and substring keys. The vendor message field
     * accepts the constants too, plus exact phrases and a logout substring. The VPN event id maps
     * only "4", to INITIATE; createAuthTransformer maps the same id value to SUCCESS, so one event
     * can yield both SESSION_ACTION and AUTHENTICATION_RESULT.
     */
    @Bean
    public static Transformer createSessionTransformer() {
        // A Dictionary containing Session Start (Login) and Session End (Logout) Maps for certain source types.
        final Dictionary dictionary = Dictionary.builder()
                .putEnumConstants(RawField.SESSION_ACTION, CanonicalField.SESSION_ACTION, SessionAction.class)
                .addContains("start", SessionAction.INITIATE)
                .addContains("end", SessionAction.TERMINATE)
                .addContains("up", SessionAction.INITIATE)
                .addContains("down", SessionAction.TERMINATE)
                .addContains("config-succ", SessionAction.INITIATE)
                .addContains("config-release", SessionAction.TERMINATE)
                .addContains("accept", SessionAction.INITIATE)
                .addContains("disconnect", SessionAction.TERMINATE)
                .addContains("vpn_connect", SessionAction.INITIATE)
                // SonicWall
                .putEnumConstants(RawField.SONICWALL_MESSAGE, CanonicalField.SESSION_ACTION, SessionAction.class)
                .add("NetExtender connected", SessionAction.INITIATE)
                .add("NetExtender disconnected", SessionAction.TERMINATE)
                .add("SSLVPN zone remote user login allowed", SessionAction.INITIATE)
                .addContains("logout", SessionAction.TERMINATE)
                // Microsoft VPN
                .put(RawField.MICROSOFT_VPN_EVENTID, CanonicalField.SESSION_ACTION)
                .add("4", SessionAction.INITIATE)
                .build();

        return new DictionaryTransformer("Session Dictionary Transformer", dictionary);
    }

    @Bean
    public static Transformer createSqlServerTransformer() {
        return new SqlServerEventTransformer();
    }

    /**
     * Names, department, title, office and photo are copied verbatim; identifier, members, manager
     * and direct reports are lowercased. USER_ACCOUNT_CONTROL is read twice, for account status
     * and for the machine flag, and password-last-set is parsed as a Long.
     */
    @Bean
    public static Transformer createUserTransformer() {
        // Map user directory field values to canonical fields
        return SimpleTransformer.builder("User Transformer")
                .add(RawField.USER_GIVEN_NAME, NOOP_PRESERVE_CASE, CanonicalField.USER_GIVEN_NAME)
                .add(RawField.USER_SUR_NAME, NOOP_PRESERVE_CASE, CanonicalField.USER_SUR_NAME)
                .add(RawField.USER_DEPARTMENT, NOOP_PRESERVE_CASE, CanonicalField.USER_DEPARTMENT)
                .add(RawField.USER_TITLE, NOOP_PRESERVE_CASE, CanonicalField.USER_TITLE)
                .add(RawField.USER_OBJECT_IDENTIFIER, LOWERCASE, CanonicalField.USER_OBJECT_IDENTIFIER)
                .add(RawField.USER_ACCOUNT_CONTROL, USER_ACCOUNT_CONTROL, CanonicalField.USER_ACCOUNT_CONTROL)
                .add(RawField.USER_ACCOUNT_CONTROL, MACHINE_ACCOUNT, CanonicalField.USER_IS_MACHINE)
                .add(RawField.ACCOUNT_PASSWORD_LAST_SET, LONG, CanonicalField.ACCOUNT_PASSWORD_LAST_SET)
                .add(RawField.MEMBER, LOWERCASE, CanonicalField.MEMBER)
                .add(RawField.OFFICE_LOCATION, NOOP_PRESERVE_CASE, CanonicalField.OFFICE_LOCATION)
                .add(RawField.USER_THUMBNAIL_PHOTO, NOOP_PRESERVE_CASE, CanonicalField.USER_THUMBNAIL_PHOTO)
                .add(RawField.USER_MANAGER, LOWERCASE, CanonicalField.USER_MANAGER)
                .add(RawField.USER_DIRECT_REPORT, LOWERCASE, CanonicalField.USER_DIRECT_REPORT)
                .build();
    }

    /**
     * Chains the event transformer with a date-time SimpleTransformer with override allowed, so if
     * the event transformer also sets DATETIME, the WIN32_DATETIME result is merged after it.
     */
    @Bean
    public static Transformer createWin32NTLogEventTransformer() {
        Transformer authTransformer = new Win32NTLogEventTransformer();

        final Transformer timeTransformer = SimpleTransformer.builder("Win32 Date Time Transformer")
                .add(RawField.WIN32_TIME_GENERATED, WIN32_DATETIME, CanonicalField.DATETIME)
                .build();

        return chain(authTransformer, timeTransformer);

    }

    /**
     * Action is both mapped to an enum and kept raw; threat, file and type are copied verbatim.
     */
    @Bean
    public static Transformer createAntiVirusTransformer() {
        return SimpleTransformer.builder("Antivirus Transformer")
                .add(RawField.ANTIVIRUS_ACTION, ANTIVIRUS_ACTION, CanonicalField.ANTIVIRUS_ACTION)
                .add(RawField.ANTIVIRUS_ACTION, NOOP_PRESERVE_CASE, CanonicalField.ANTIVIRUS_RAW_ACTION)
                .add(RawField.ANTIVIRUS_THREAT, NOOP_PRESERVE_CASE, CanonicalField.ANTIVIRUS_THREAT)
                .add(RawField.ANTIVIRUS_THREAT_FILE, NOOP_PRESERVE_CASE, CanonicalField.ANTIVIRUS_THREAT_FILE)
                .add(RawField.ANTIVIRUS_THREAT_TYPE, NOOP_PRESERVE_CASE, CanonicalField.ANTIVIRUS_THREAT_TYPE)
                .build();
    }

    /**
     * Chains the field copies first and the phishing-stage enum dictionary second, with override
     * allowed; the dictionary lists only the MetasploitPhishingStage constants.
     */
    @Bean
    public static Transformer createMetasploitTransformer() {
        final Dictionary metasploitTypes = Dictionary.builder()
                .putEnumConstants(RawField.METASPLOIT_TYPE, CanonicalField.METASPLOIT_TYPE, MetasploitPhishingStage.class)
                .build();
        final Transformer metasploitTypeTransformer = new DictionaryTransformer("Enum Group Scope Transformer", metasploitTypes);

        final Transformer simpleMetasploitTransformer = SimpleTransformer.builder("Metasploit Transformer")
                .add(RawField.METASPLOIT_BROWSER_NAME, NOOP_PRESERVE_CASE, CanonicalField.METASPLOIT_BROWSER_NAME)
                .add(RawField.METASPLOIT_BROWSER_VERSION, NOOP_PRESERVE_CASE, CanonicalField.METASPLOIT_BROWSER_VERSION)
                .add(RawField.METASPLOIT_CAMPAIGN_ID, LONG, CanonicalField.METASPLOIT_CAMPAIGN_ID)
                .add(RawField.METASPLOIT_OS_NAME, NOOP_PRESERVE_CASE, CanonicalField.METASPLOIT_OS_NAME)
                .add(RawField.METASPLOIT_OS_VERSION, NOOP_PRESERVE_CASE, CanonicalField.METASPLOIT_OS_VERSION)
                .add(RawField.METASPLOIT_WEB_PAGE_ID, NOOP_PRESERVE_CASE, CanonicalField.METASPLOIT_WEB_PAGE_ID)
                .build();
        
        return chain(simpleMetasploitTransformer, metasploitTypeTransformer);
    }

    /**
     * Maps action words to a Boolean WEBPROXY_BLOCKED: "blocked" and "DENIED" give true, the four
     * other entries false, and any other value has no entry in the table.
     */
    @Bean
    public static Transformer createWebProxyActionTransformer() {
        final Dictionary proxyAction = Dictionary.builder()
                .put(RawField.WEBPROXY_ACTION, CanonicalField.WEBPROXY_BLOCKED)
                .add("blocked", true)
                .add("allowed", false)
                .add("permitted", false)
                .add("PROXIED", false)
                .add("OBSERVED", false)
                .add("DENIED", true) // for Bro
                .build();

        return new DictionaryTransformer("Web proxy action transformer", proxyAction);
    }

    /**
     * Two raw fields feed IDS_SIGNATURE (the signature and the snort id) and two feed DESCRIPTION
     * (the plain description and a vendor description with quotes removed).
     */
    @Bean
    public static Transformer createIdsTransformer() {
        return SimpleTransformer.builder("IDS Transformer")
                .add(RawField.IDS_SIGNATURE, NOOP_PRESERVE_CASE, CanonicalField.IDS_SIGNATURE)
                .add(RawField.IDS_GENERATOR_ID, NOOP_PRESERVE_CASE, CanonicalField.IDS_GENERATOR_ID)
                .add(RawField.IDS_SEVERITY, IDS_SEVERITY, CanonicalField.IDS_SEVERITY)
                .add(RawField.DESCRIPTION, NOOP_PRESERVE_CASE, CanonicalField.DESCRIPTION)
                .add(RawField.IDS_SNORT_ID, IDS_SNORT_ID, CanonicalField.IDS_SIGNATURE)
                .add(RawField.MCAFEE_IDS_DESCRIPTION, REMOVE_QUOTE, CanonicalField.DESCRIPTION)
                .build();
    }

    /**
     * The alert URL yields both SOURCE_ADDRESS and PROTOCOL through the two URL transforms
     * declared above.
     */
    @Bean
    public static Transformer createAdvancedMalwareAlertTransformer() {
        return SimpleTransformer.builder("Advanced Malware Alert Transformer")
                .add(RawField.ADVANCED_MALWARE_ALERT_SEVERITY, ADVANCED_MALWARE_ALERT_SEVERITY, CanonicalField.ADVANCED_MALWARE_ALERT_SEVERITY)
                .add(RawField.ADVANCED_MALWARE_ALERT_NAME, NOOP_PRESERVE_CASE, CanonicalField.ADVANCED_MALWARE_ALERT_NAME)
                .add(RawField.ADVANCED_MALWARE_ALERT_SIGNATURE, NOOP_PRESERVE_CASE, CanonicalField.ADVANCED_MALWARE_ALERT_SIGNATURE)
                .add(RawField.ADVANCED_MALWARE_ALERT_URL, ADVANCED_MALWARE_ALERT_URL_TO_ADDR, CanonicalField.SOURCE_ADDRESS)
                .add(RawField.ADVANCED_MALWARE_ALERT_URL, ADVANCED_MALWARE_ALERT_URL_TO_PROTOCOL, CanonicalField.PROTOCOL)
                .build();
    }

    @Bean
    public static Transformer createCheckpointLeaTransformer() {
        // createFirewallTransformer is a static @Bean method, so Spring does not intercept this
        // direct call; the wrapper receives its own firewall chain rather than the registered
        // bean.
        return new CheckpointLeaTransformer(createFirewallTransformer());
    }

    public static Transformer createWebProxyIncompleteUrlTransformer() {
        return new WebProxyIncompleteUrlTransformer();
    }

    @Bean
    public static Transformer createWebProxyUniversalUrlTransformer() {
        // Each call builds a fresh incomplete-URL transformer and hands it to the universal one.
        return new WebProxyUniversalUrlTransformer(createWebProxyIncompleteUrlTransformer());
    }

    @VisibleForTesting
    static Transformer createAccountModificationTransformer() {
        return new AccountModificationTransformer(createGroupTransformer());
    }

    /**
     * Called from createAccountTransformer and from createAccountModificationTransformer; every
     * call returns a new instance.
     */
    @VisibleForTesting
    static Transformer createGroupTransformer() {
        return new GroupTransformer();
    }

    /**
     * Runs its nested transformers in a fixed order and merges their CanonicalValues into one
     * result. allowOverride picks addAll or addAllIfAbsent for every merge. It is only reached
     * through the chain factory methods.
     */
    private static class ChainedTransformer implements Transformer {
        /**
         * Shared by every chain instance, so nested chains log under the same logger name.
         */
        private static final Logger LOGGER = LoggerFactory.getLogger(ChainedTransformer.class);
        /**
         * Fixed order: it sets both run order and, without override, which transformer's value a
         * shared field keeps.
         */
        private final List<Transformer> transformers;
        /**
         * true merges each result with addAll, false with addAllIfAbsent.
         */
        private final boolean allowOverride;

        public ChainedTransformer(Collection<Transformer> transformers, boolean allowOverride) {
            // Held as an ImmutableList, so the order cannot change after construction.
            this.transformers = ImmutableList.copyOf(transformers);
            this.allowOverride = allowOverride;
        }

        /**
         * Returns true at the first nested transformer that accepts the values; an empty list
         * gives false.
         */
        @Override
        public boolean isTransformable(final RawValues values) {
            for (Transformer transformer : transformers) {
                if (transformer.isTransformable(values)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Each nested transformer is checked again here, so ones that do not accept the values are
         * skipped even though the chain as a whole reported itself transformable.
         */
        @Override
        public CanonicalValues transform(final ProductSettings settings,
                final RawValues values) {
            // A fresh builder on every call; the chain keeps no state between calls.
            CanonicalValues.Builder builder = CanonicalValues.builder();
            // Example: with override off and nested [A, B] both setting PROTOCOL, A's value ends
            // up in the result and B's is dropped for that field.
            for (Transformer transformer : transformers) {
                // Trace logs every check and debug logs only the transformers that run; both
                // include the settings and the transformer's toString.
                LOGGER.trace("checking if {} raw values transformable by: {}", settings, transformer);
                if (transformer.isTransformable(values)) {
                    LOGGER.debug("transforming {} raw values using transformer: {}", settings, transformer);
                    try {
                        // A RuntimeException from a nested transformer is not caught here, so it
                        // leaves the loop and everything merged so far is discarded.
                        CanonicalValues normalized = transformer.transform(settings, values);
                        if (allowOverride) {
                            builder.addAll(normalized);
                        } else {
                            builder.addAllIfAbsent(normalized);
                        }
                    } catch (Error err) {
                        // Only java.lang.Error is caught: it is logged with the transformer and
                        // raw values, then rethrown unchanged, so the failure still reaches the
                        // caller.
                        logError(err, transformer, values);
                        throw err;
                    }
                }
            }

            // An empty result means no nested transformer ran or none produced values.
            return builder.build();
        }

        /**
         * Builds one message naming the transformer and the raw values; passing the Error as the
         * final SLF4J argument also logs its stack trace.
         */
        private static void logError(final Error thrown, final Transformer transformer, final RawValues values) {
            final StringBuilder msg = new StringBuilder("transformer ")
                    .append(transformer)
                    .append(" threw Java Error attempting to transform raw values: ")
                    .append(values)
                    .append(". Error: ")
                    .append(thrown.getMessage());

            LOGGER.error(msg.toString(), thrown);
        }

        /**
         * Returns a string representation that includes the sub-transformers.
         */
        @Override
        public String toString() {
            // Nested chains print recursively through Joiner, e.g. "Chained
            // Transformer(overrideAllowed = false, [A, B])" for two members whose toString values
            // are A and B.
            return new StringBuilder("Chained Transformer(")
                    .append("overrideAllowed = ")
                    .append(allowOverride)
                    .append(", [")
                    .append(Joiner.on(", ").join(transformers))
                    .append("])")
                    .toString();
        }
    }

}
