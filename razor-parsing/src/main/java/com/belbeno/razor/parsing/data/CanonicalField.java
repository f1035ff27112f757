package com.belbeno.razor.parsing.data;

import com.belbeno.razor.common.data.AccountModification;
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
import com.belbeno.razor.common.data.OperatingSystemValue;
import com.belbeno.razor.common.data.SessionAction;
import com.belbeno.razor.common.data.VirusInfectionStatus;
import com.belbeno.razor.parsing.data.types.AccountAttributes;
import com.belbeno.razor.parsing.data.types.AdvancedMalware;
import com.belbeno.razor.parsing.data.types.ApplicationActivity;
import com.belbeno.razor.parsing.data.types.CloudServiceAdminAction;
import com.belbeno.razor.parsing.data.types.EndpointModification;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * All value types have a given name, and this should be maintained in the JSON export for compact representation.
 */
public final class CanonicalField<V>
{
    // BE CAREFUL maintaining the static initialisation order
    private static final List<CanonicalField<?>> VALUE_LIST = new ArrayList<>();


    /// The event datetime
    public static final CanonicalField<Long> DATETIME      = new CanonicalField<>("datetime", Long.class);
    /// The event description
    public static final CanonicalField<String> DESCRIPTION   = new CanonicalField<>("description", String.class);
    /// The network protocol
    public static final CanonicalField<String> PROTOCOL      = new CanonicalField<>("protocol", String.class);
    /// The ID of the user session
    public static final CanonicalField<String> SESSION_ID    = new CanonicalField<>("session.id", String.class);


    /// The assessed IP address of the endpoint this event is relevant to
    public static final CanonicalField<IpAddressValue>                ASSET_IP        = new CanonicalField<>("asset.ip", IpAddressValue.class);
    /// The assessed hostname, if any, of the endpoint this event is relevant to
    public static final CanonicalField<HostNameValue>                 ASSET_HOSTNAMES = new CanonicalField<>("asset.hostnames", HostNameValue.class);
    /// The assessed mac address of the endpoint this event is relevant to
    public static final CanonicalField<MacAddressValue>               ASSET_MAC       = new CanonicalField<>("asset.mac", MacAddressValue.class);


    /// The IP address of the Collector observing the event
    public static final CanonicalField<IpAddressValue>                OBSERVING_IP       = new CanonicalField<>("observing.ip", IpAddressValue.class);
    /// The hostname of the Collector observing the event
    public static final CanonicalField<HostNameValue>                 OBSERVING_HOSTNAME = new CanonicalField<>("observing.hostname", HostNameValue.class);
    /// The IP address or Hostname of the Collector observing the event
    public static final CanonicalField<AddressValue>                  OBSERVING_ADDRESS  = new CanonicalField<>("observing.address", AddressValue.class);

    /// Whether an endpoint account is active or not
    public static final CanonicalField<Boolean>                       ACCOUNT_DISABLED = new CanonicalField<>("account.disabled", Boolean.class);
    /// Whether expiry for the account is enforced
    public static final CanonicalField<Boolean>                       ACCOUNT_PASSWORD_EXPIRES = new CanonicalField<>("account.password.expires", Boolean.class);

    /// The IP that a connection has been assigned in a session
    public static final CanonicalField<IpAddressValue>                ASSIGNED_IP     = new CanonicalField<>("assigned.ip", IpAddressValue.class);
    /// The source IP responsible for an event, if any
    public static final CanonicalField<IpAddressValue>                SOURCE_IP       = new CanonicalField<>("source.ip", IpAddressValue.class);
    /// Additional source IPs responsible for an event, if any
    public static final CanonicalField<InetAddress>                   SOURCE_IP_ALL   = new CanonicalField<>("source.ip.all", InetAddress.class);
    /// The source port responsible for an event, if any
    public static final CanonicalField<String>                        SOURCE_PORT     = new CanonicalField<>("source.port", String.class);
    /// The source hostname responsible for an event, if any
    public static final CanonicalField<HostNameValue>                 SOURCE_HOSTNAME = new CanonicalField<>("source.hostname", HostNameValue.class);
    /// Additional source hostnames responsible for an event, if any
    public static final CanonicalField<String>                        SOURCE_HOSTNAME_ALL        = new CanonicalField<>("source.hostname.all", String.class);
    /// The source IP address or Hostname responsible for an event, if any
    public static final CanonicalField<AddressValue>                  SOURCE_ADDRESS  = new CanonicalField<>("source.address", AddressValue.class);

    /// The destination IP responsible for an event, if any
    public static final CanonicalField<IpAddressValue>                DESTINATION_IP       = new CanonicalField<>("destination.ip", IpAddressValue.class);
    /// Additional destination IPs responsible for an event, if any
    public static final CanonicalField<InetAddress>                   DESTINATION_IP_ALL   = new CanonicalField<>("destination.ip.all", InetAddress.class);
    /// The destination port for targeted attacks, if any
    public static final CanonicalField<String>                        DESTINATION_PORT     = new CanonicalField<>("destination.port", String.class);
    /// The destination hostname responsible for an event, if any
    public static final CanonicalField<HostNameValue>                 DESTINATION_HOSTNAME = new CanonicalField<>("destination.hostname", HostNameValue.class);
    /// Additional destination hostnames responsible for an event, if any
    public static final CanonicalField<String>                        DESTINATION_HOSTNAME_ALL = new CanonicalField<>("destination.hostname.all", String.class);
    /// The destination IP address or Hostname responsible for an event, if any
    public static final CanonicalField<AddressValue>                  DESTINATION_ADDRESS = new CanonicalField<>("destination.address", AddressValue.class);

    /// Whether a port connection was allowed or denied
    public static final CanonicalField<FirewallConnectionStatus>      CONNECTION_STATUS = new CanonicalField<>("connection.status", FirewallConnectionStatus.class);

    /// The dns query name
    public static final CanonicalField<HostNameValue>                 DNS_QUERY_NAME = new CanonicalField<>("dns.query", HostNameValue.class);

    /// Whether the result of a DNS query was successful
    public static final CanonicalField<Boolean>                       DNS_RESOLVER_SUCCESS = new CanonicalField<>("dns.resolver.success", Boolean.class);

    /// The action taken on an account
    public static final CanonicalField<AccountModification>           ACCOUNT_MODIFICATION   = new CanonicalField<>("account.modification", AccountModification.class);

    /// The action taken on a hostname to ip binding
    public static final CanonicalField<DhcpAction>                    HOST_NAME_TO_IP_ACTION   = new CanonicalField<>("hostnametoip.action", DhcpAction.class);

    /// The name of the account used to carry out an action, if any
    public static final CanonicalField<String>                        ACCOUNT_NAME          = new CanonicalField<>("account.name", String.class);
    /// The display name of the account used to carry out an action, if any
    public static final CanonicalField<String>                        ACCOUNT_DISPLAY_NAME  = new CanonicalField<>("account.displayName", String.class);
    /// The domain of the account used to carry out an action, if any
    public static final CanonicalField<String>                        ACCOUNT_DOMAIN        = new CanonicalField<>("account.domain", String.class);
    /// The security identifier of the account used to carry out an action, if any
    public static final CanonicalField<String>                        ACCOUNT_SID           = new CanonicalField<>("account.sid", String.class);
    /// The account, if any, that an event describes
    public static final CanonicalField<String>                        ACCOUNT               = new CanonicalField<>("account", String.class);
    /// The account, if any, that an action originates from
    public static final CanonicalField<String>                        SOURCE_ACCOUNT        = new CanonicalField<>("source.account", String.class);
    /// A organisational account alias or secondary identifier
    public static final CanonicalField<String>                        LOCAL_ACCOUNT         = new CanonicalField<>("local.account", String.class);
    /**
     * Exported as "account.alias" and separate from LOCAL_ACCOUNT above, which is exported as
     * "local.account". Both hold Strings.
     */
    public static final CanonicalField<String>                        ACCOUNT_ALIAS         = new CanonicalField<>("account.alias", String.class);
    /// The proxy address for a user from the active directory LDAP server
    public static final CanonicalField<String>                        LDAP_PROXY_ADDRESS    = new CanonicalField<>("ldap.proxy.address", String.class);

    /// The name of the subject account used to carry out an action, if any
    public static final CanonicalField<String>                        SUBJECT_NAME   = new CanonicalField<>("subject.name", String.class);
    /// The domain of the subject account used to carry out an action, if any
    public static final CanonicalField<String>                        SUBJECT_DOMAIN = new CanonicalField<>("subject.domain", String.class);
    /// The security identifier of the subject account used to carry out an action, if any
    public static final CanonicalField<String>                        SUBJECT_SID    = new CanonicalField<>("subject.sid", String.class);
    /// The subject, if any, that an event describes
    public static final CanonicalField<String>                        SUBJECT        = new CanonicalField<>("subject", String.class);

    /// The name of the group resource
    public static final CanonicalField<String>                                    GROUP_NAME   = new CanonicalField<>("group.name", String.class);
    /// The distribution scope of the group resource
    public static final CanonicalField<ActiveDirectoryGroupAttributes.Scope>      GROUP_SCOPE  = new CanonicalField<>("group.scope", ActiveDirectoryGroupAttributes.Scope.class);
    /// The domain of the group resource
    public static final CanonicalField<String>                                    GROUP_DOMAIN = new CanonicalField<>("group.domain", String.class);
    /// The member of the group resource, if any
    public static final CanonicalField<String>                                    MEMBER       = new CanonicalField<>("member", String.class);
    /**
     * Exported as "sso.target", with a String value. It sits with the group fields but has its own
     * name.
     */
    public static final CanonicalField<String>                                    SSO_TARGET   = new CanonicalField<>("sso.target", String.class);

    /// Whether an authentication attempt is successful or not
    public static final CanonicalField<AuthenticationResult>                      AUTHENTICATION_RESULT = new CanonicalField<>("authentication.result", AuthenticationResult.class);

    /// The action a user session has taken
    public static final CanonicalField<SessionAction>                 SESSION_ACTION        = new CanonicalField<>("session.action", SessionAction.class);

    /// The name of the service targeted in an attack, if any
    public static final CanonicalField<String>                        SERVICE_NAME    = new CanonicalField<>("service.name", String.class);
    /// The assessed IP address of the service targeted in an attack, if any
    public static final CanonicalField<IpAddressValue>                SERVICE_IP      = new CanonicalField<>("service.ip", IpAddressValue.class);
    /// The assessed hostname of the service targeted in an attack, if any
    public static final CanonicalField<HostNameValue>                 SERVICE_HOSTNAME= new CanonicalField<>("service.hostname", HostNameValue.class);
    /// The assessed IP address or Hostname of the service targeted in an attack, if any
    public static final CanonicalField<AddressValue>                  SERVICE_ADDRESS = new CanonicalField<>("service.address", AddressValue.class);

    /// The useragent string related to the action taken by a session ID
    public static final CanonicalField<String>                        HTTP_USERAGENT = new CanonicalField<>("http.useragent", String.class);

    /// The http method used in a session ID
    public static final CanonicalField<String>                        HTTP_METHOD = new CanonicalField<>("http.method", String.class);

    /// The http status some session ID
    public static final CanonicalField<Integer>                       HTTP_STATUS = new CanonicalField<>("http.status.code", Integer.class);

    /// The given name of a user
    public static final CanonicalField<String>                        USER_GIVEN_NAME = new CanonicalField<>("user.name.given", String.class);

    /// The surname of a user
    public static final CanonicalField<String>                        USER_SUR_NAME = new CanonicalField<>("user.name.sur", String.class);

    /// The department of a user
    public static final CanonicalField<String>                        USER_DEPARTMENT = new CanonicalField<>("user.department", String.class);

    /// The title of a user
    public static final CanonicalField<String>                        USER_TITLE = new CanonicalField<>("user.title", String.class);

    /// The AD object identifier of a user
    public static final CanonicalField<String>                        USER_OBJECT_IDENTIFIER = new CanonicalField<>("user.object.identifier", String.class);

    /// The user account control code
    public static final CanonicalField<AccountAttributes.Status>      USER_ACCOUNT_CONTROL = new CanonicalField<>("user.account.control", AccountAttributes.Status.class);

    /// The user's thumbnail photo
    public static final CanonicalField<String>                        USER_THUMBNAIL_PHOTO = new CanonicalField<>("user.thumbnail.photo", String.class);

    /// The user's manager
    public static final CanonicalField<String>                        USER_MANAGER = new CanonicalField<>("user.manager", String.class);

    /// The user's direct report
    public static final CanonicalField<String>                        USER_DIRECT_REPORT = new CanonicalField<>("user.direct.report", String.class);

    /// Whether the user account is a machine account
    public static final CanonicalField<Boolean>                       USER_IS_MACHINE = new CanonicalField<>("user.account.is_machine", Boolean.class);

    /// The user's password last set property
    public static final CanonicalField<Long>                          ACCOUNT_PASSWORD_LAST_SET = new CanonicalField<>("account.password.last.set", Long.class);


    /// User's office location
    public static final CanonicalField<String>                        OFFICE_LOCATION = new CanonicalField<>("office.location", String.class);


    /// The device ID of the endpoint connected to the network, if any
    public static final CanonicalField<String>                        DEVICE_ID               = new CanonicalField<>("device.id", String.class);
    /// The type of device that has logged an event, if any
    public static final CanonicalField<String>                        DEVICE_TYPE             = new CanonicalField<>("device.type", String.class);

    /// The type of OS running on the endpoint this event is relevant to
    public static final CanonicalField<OperatingSystemValue>          OPERATING_SYSTEM        = new CanonicalField<>("operating.system", OperatingSystemValue.class);
    /// The name of OS family running on the endpoint this event is relevant to
    public static final CanonicalField<String>                        OPERATING_SYSTEM_FAMILY = new CanonicalField<>("operating.system.family", String.class);
    /// The type of OS family running on the endpoint this event is relevant to
    public static final CanonicalField<OperatingSystemValue.Family>   OPERATING_SYSTEM_FAMILY_TYPE = new CanonicalField<>("operating.system.family.type", OperatingSystemValue.Family.class);

    /// The name of the malware, is any
    public static final CanonicalField<String>                        ANTIVIRUS_THREAT      = new CanonicalField<>("antivirus.threat", String.class);
    /**
     * Exported as "antivirus.action" and typed to VirusInfectionStatus. The unmapped text goes in
     * ANTIVIRUS_RAW_ACTION below.
     */
    public static final CanonicalField<VirusInfectionStatus>          ANTIVIRUS_ACTION      = new CanonicalField<>("antivirus.action", VirusInfectionStatus.class);
    /// The raw name of the antivirus action if available, e.g "Fixed"
    public static final CanonicalField<String>                        ANTIVIRUS_RAW_ACTION  = new CanonicalField<>("antivirus.raw.action", String.class);
    /// The raw name of the infected file if available
    public static final CanonicalField<String>                        ANTIVIRUS_THREAT_FILE = new CanonicalField<>("antivirus.threat.file", String.class);
    /// The type of the threat if available
    public static final CanonicalField<String>                        ANTIVIRUS_THREAT_TYPE = new CanonicalField<>("antivirus.threat.type", String.class);

    /// The type of Metasploit phishing action
    public static final CanonicalField<MetasploitPhishingStage>        METASPLOIT_TYPE = new CanonicalField<>("metasploit.type", MetasploitPhishingStage.class);
    /// The id number of the Metasploit campaign
    public static final CanonicalField<Long>                           METASPLOIT_CAMPAIGN_ID = new CanonicalField<>("metasploit.campaign.id", Long.class);
    /// The name of the affected browser
    public static final CanonicalField<String>                         METASPLOIT_BROWSER_NAME = new CanonicalField<>("metasploit.browser.name", String.class);
    /// The version number of the affected browser
    public static final CanonicalField<String>                         METASPLOIT_BROWSER_VERSION = new CanonicalField<>("metasploit.browser.version", String.class);
    /// The name of the affected OS
    public static final CanonicalField<String>                         METASPLOIT_OS_NAME = new CanonicalField<>("metasploit.os.name", String.class);
    /// The version number of the affected OS
    public static final CanonicalField<String>                         METASPLOIT_OS_VERSION = new CanonicalField<>("metasploit.os.version", String.class);
    /// The id number of the malicious Metasploit web page
    public static final CanonicalField<String>                         METASPLOIT_WEB_PAGE_ID = new CanonicalField<>("metasploit.web.page.id", String.class);


    /// The URL of the page a web proxy request relates to
    public static final CanonicalField<String>                        WEBPROXY_URL = new CanonicalField<>("webproxy.url", String.class);
    /// Whether the web proxy will not allow the request based on its acceptable usage rules
    public static final CanonicalField<Boolean>                       WEBPROXY_BLOCKED = new CanonicalField<>("webproxy.blocked", Boolean.class);

    /// The number of bytes sent/received as part of an event
    public static final CanonicalField<Long>                          BYTES_RECEIVED = new CanonicalField<>("bytes.received", Long.class);
    /**
     * Exported as "bytes.sent". Like BYTES_RECEIVED it holds a Long, so counts above the int range
     * fit.
     */
    public static final CanonicalField<Long>                          BYTES_SENT     = new CanonicalField<>("bytes.sent", Long.class);
    /**
     * Exported under the bare name "bytes", also as a Long, and separate from the sent and
     * received fields.
     */
    public static final CanonicalField<Long>                          BYTES          = new CanonicalField<>("bytes", Long.class);

    /// The ID of an email message
    public static final CanonicalField<String>                        MESSAGE_ID   = new CanonicalField<>("email.id", String.class);
    /// The sender of an email message
    public static final CanonicalField<EmailAddressValue>             EMAIL_SENDER = new CanonicalField<>("email.sender", EmailAddressValue.class);
    /// The recipient of an email message, sometimes we have multiple
    public static final CanonicalField<EmailAddressValue>             EMAIL_RECIPIENT = new CanonicalField<>("email.recipient", EmailAddressValue.class);
    /// The subject line of an email message
    public static final CanonicalField<String>                        EMAIL_SUBJECT = new CanonicalField<>("email.subject", String.class);
    /// An url extracted from an email message
    public static final CanonicalField<EmailLinkValue>                EMAIL_LINK = new CanonicalField<>("email.link", EmailLinkValue.class);

    /// The logon type for authentication
    public static final CanonicalField<LogonType>                     LOGON_TYPE = new CanonicalField<>("logon.type", LogonType.class);

    /// The authentication process name
    public static final CanonicalField<String>                        LOGON_PROCESS_NAME = new CanonicalField<>("logon.process.name", String.class);


    /// The name of the product
    public static final CanonicalField<String>                         PRODUCT_NAME = new CanonicalField<>("product.name", String.class);
    /// The version of the product
    public static final CanonicalField<String>                         PRODUCT_VERSION = new CanonicalField<>("product.version", String.class);
    /// The manufacturer of the product
    public static final CanonicalField<String>                         PRODUCT_MANUFACTURER = new CanonicalField<>("product.manufacturer", String.class);
    /// An account associated with the product
    public static final CanonicalField<String>                         PRODUCT_ACCOUNT = new CanonicalField<>("product.account", String.class);

    /// The modification type, if any.
    public static final CanonicalField<EndpointModification.Type>      MODIFICATION_TYPE = new CanonicalField<>("modification.type", EndpointModification.Type.class);
    /// The modification action, if any.
    public static final CanonicalField<EndpointModification.Action>    MODIFICATION_ACTION = new CanonicalField<>("modification.action", EndpointModification.Action.class);
    /// The modification result, if any.
    public static final CanonicalField<EndpointModification.Result>    MODIFICATION_RESULT = new CanonicalField<>("modification.result", EndpointModification.Result.class);

    /**
     * Exported as "cloud.service.event.name", but typed to CloudServiceAdminAction rather than
     * String, so values must be of that type.
     */
    public static final CanonicalField<CloudServiceAdminAction>        CLOUD_SERVICE_EVENT_NAME = new CanonicalField<>("cloud.service.event.name", CloudServiceAdminAction.class);

    /// AWS specific fields. Should abstract for other cloud providers.
    public static final CanonicalField<String>                         AWS_USER_IDENTITY_TYPE = new CanonicalField<>("aws.user.identity.type", String.class);

    /**
     * Exported as "cloud.service.operation.error", with a Boolean value.
     */
    public static final CanonicalField<Boolean>                        CLOUD_SERVICE_OPERATION_ERROR = new CanonicalField<>("cloud.service.operation.error", Boolean.class);

    /**
     * Exported as "policy.name", with a plain String value.
     */
    public static final CanonicalField<String>                         POLICY_NAME = new CanonicalField<>("policy.name", String.class);

    /**
     * The exported name "cloud.service.toggle" does not follow the constant name, so lookups by
     * name must use that string. The value is a Boolean.
     */
    public static final CanonicalField<Boolean>                        ACTION_TOGGLE = new CanonicalField<>("cloud.service.toggle", Boolean.class);

    // Application Discovery
    ///  A reference to the means by which an appliance/software was detected on the network
    public static final CanonicalField<String>                         APPLICATION_TYPE = new CanonicalField<>("application.name", String.class);

    ///  A port related to an manufacturing application
    public static final CanonicalField<String>                         APPLICATION_PORT = new CanonicalField<>("application.port", String.class);

    ///  A version number of a manufacturing application drawn from fingerprinting its network traffic
    public static final CanonicalField<String>                         APPLICATION_VERSION = new CanonicalField<>("application.version", String.class);
    /**
     * Exported as "application.activity.content", with a plain String value.
     */
    public static final CanonicalField<String>                         APPLICATION_ACTIVITY_CONTENT = new CanonicalField<>("application.activity.content", String.class);
    /**
     * Exported as "application.activity.type". The value is a free String here, not an enum.
     */
    public static final CanonicalField<String>                         APPLICATION_ACTIVITY_TYPE = new CanonicalField<>("application.activity.type", String.class);
    /**
     * The exported name is "activity.result", with no "application." prefix. Its value type is the
     * nested ApplicationActivity.Result, not a String.
     */
    public static final CanonicalField<ApplicationActivity.Result>     ACTIVITY_RESULT = new CanonicalField<>("activity.result", ApplicationActivity.Result.class);

    // Application Admin Activity
    public static final CanonicalField<ApplicationActivity.Action>     APPLICATION_ADMIN_EVENT_NAME = new CanonicalField<>("application.admin.event.name", ApplicationActivity.Action.class);
    /**
     * Exported as "application.admin.target.permission", typed to the nested
     * ApplicationActivity.Target.
     */
    public static final CanonicalField<ApplicationActivity.Target>     APPLICATION_ADMIN_TARGET_PERMISSION = new CanonicalField<>("application.admin.target.permission", ApplicationActivity.Target.class);

    /**
     * Exported as "working.directory", with a String value.
     */
    public static final CanonicalField<String>                        WORKING_DIRECTORY = new CanonicalField<>("working.directory", String.class);

    // Honeypots
    public static final CanonicalField<String>                        PROCESS_PATH = new CanonicalField<>("process.path", String.class);
    /**
     * Exported as "honeypot.payload", with a String value.
     */
    public static final CanonicalField<String>                        HONEYPOT_PAYLOAD  = new CanonicalField<>("honeypot.payload", String.class);

    // IDS
    public static final CanonicalField<String>                        IDS_SIGNATURE = new CanonicalField<>("ids.signature", String.class);
    /**
     * Exported as "ids.severity". The value is a String, unlike ADVANCED_MALWARE_ALERT_SEVERITY,
     * which uses an enum.
     */
    public static final CanonicalField<String>                        IDS_SEVERITY = new CanonicalField<>("ids.severity", String.class);
    /**
     * Exported as "ids.generator.id". The value is kept as a String, not a number.
     */
    public static final CanonicalField<String>                        IDS_GENERATOR_ID = new CanonicalField<>("ids.generator.id", String.class);

    // Advanced Malware Detection Appliances
    public static final CanonicalField<AdvancedMalware.Severity>      ADVANCED_MALWARE_ALERT_SEVERITY = new CanonicalField<>("amd.severity", AdvancedMalware.Severity.class);
    /**
     * Exported as "amd.alert.name", sharing the "amd." prefix with the other advanced malware
     * fields.
     */
    public static final CanonicalField<String>                        ADVANCED_MALWARE_ALERT_NAME = new CanonicalField<>("amd.alert.name", String.class);
    /**
     * Exported as "amd.signature", with a String value.
     */
    public static final CanonicalField<String>                        ADVANCED_MALWARE_ALERT_SIGNATURE = new CanonicalField<>("amd.signature", String.class);

    /**
     * Exported as "authentication.service", with a String value.
     */
    public static final CanonicalField<String>                        AUTHENTICATION_SERVICE = new CanonicalField<>("authentication.service", String.class);

    /**
     * Exported as "transport.protocol", separate from the general "protocol" field near the top.
     */
    public static final CanonicalField<String>                        TRANSPORT_PROTOCOL = new CanonicalField<>("transport.protocol", String.class);
    /**
     * Exported as "network.protocol", also separate from "protocol" and "transport.protocol".
     */
    public static final CanonicalField<String>                        NETWORK_PROTOCOL = new CanonicalField<>("network.protocol", String.class);

    /**
     * The exported name is the only key valueOf searches by, so each name must stay unique. If two
     * fields shared a name, the one declared later could never be found by name.
     */
    private final String   name;
    /**
     * Holding Class<V> ties the runtime type to the generic parameter. For example, getValueType()
     * on SOURCE_IP yields IpAddressValue.class, while SOURCE_IP_ALL yields InetAddress.class.
     */
    private final Class<V> type;


    /**
     * The constructor is private, so the public constants are the only instances. With no equals
     * override, fields compare by identity, and == is reliable.
     */
    private CanonicalField(String name, Class<V> type)
    {
        this.name = name;
        this.type = type;

        // Every constant registers itself here as it is built, so VALUE_LIST must be declared and
        // initialised above all the constants. Static initialisers run in source order, and a
        // constant placed above VALUE_LIST would find it still null and fail class initialisation
        // with a NullPointerException. The list is only written during class initialisation, which
        // the JVM runs once and makes visible to all threads, so later reads need no locking.
        VALUE_LIST.add(this);
    }


    /**
     * Returns the dotted name used as the field's key in export, and the name valueOf accepts.
     */
    public String getName()
    {
        return name;
    }


    /**
     * Returns the class recorded when the field was built. Callers can use it to check or cast a
     * value before storing it under this field.
     */
    public Class<V> getValueType()
    {
        return type;
    }


    /**
     * Returns the same string as getName(), so concatenating a field or printing it gives the
     * exported name, not the constant name.
     */
    @Override
    public String toString()
    {
        return name;
    }


    /**
     * Returns a new array on every call, so callers may change it without touching VALUE_LIST.
     * Fields appear in declaration order, so moving a constant changes its position here.
     */
    public static CanonicalField<?>[] values()
    {
        return VALUE_LIST.toArray(new CanonicalField<?>[VALUE_LIST.size()]);
    }


    /**
     * Looks a field up by its exported dotted name, such as "source.ip", and not by the Java
     * constant name as Enum.valueOf would. The scan is linear over every field and returns the
     * first match. An unknown name throws IllegalArgumentException, and so does null, because
     * equals(null) is false for every field.
     */
    public static CanonicalField<?> valueOf(String name)
    {
        for (CanonicalField<?> field : VALUE_LIST)
        {
            if (field.name.equals(name))
            {
                return field;
            }
        }

        throw new IllegalArgumentException("no field found with name: " + name);
    }
}
