/*
 * Enumerates the field keys that raw values are stored under, pairing each constant with a
 * lowercase, dot-separated key string. RawValues methods that take a RawField convert it through
 * value(), so the key string, not the constant name, is what ends up in the multimap. toString
 * returns the same key, so string concatenation and formatted messages show the key too.
 */
package com.belbeno.razor.parsing.data;

/**
 * Enum.valueOf and name() work with constant names such as SOURCE_IP, not keys such as source.ip.
 * No lookup from key back to constant is defined here, so code that reads keys from text has to
 * compare against value().
 */
public enum RawField {

   /**
    * DATETIME is the bare key. The constants that follow extend the same datetime prefix with
    * further segments; for example, datetime.epoch.ms adds one more segment to datetime.epoch.
    */
   DATETIME("datetime"),

   DATETIME_DATE("datetime.date"),
   DATETIME_MSDHCP_DATE("datetime.msdhcp.date"),
   DATETIME_TIME("datetime.time"),
   DATETIME_EPOCH("datetime.epoch"),
   DATETIME_EPOCH_MS("datetime.epoch.ms"),
   DATETIME_SNARE("datetime.snare"),
   DATETIME_ZSCALER("datetime.zscaler"),
   /**
    * The key abbreviates the name's TIMEZONE to tz, while the TIMEZONE constant below keeps the
    * full word.
    */
   DATETIME_TIMEZONE_AWARE("datetime.tz.aware"),

   /**
    * Most keys mirror the constant name with underscores turned into dots and lowercase letters,
    * but several below do not. Take the key from value() rather than deriving it from the name.
    */
   TIMEZONE("timezone"),
   AUTH_STATUS("auth.status"),
   SESSION_ACTION("session.action"),
   FIREWALL_STATUS("firewall.connection.status"),
   CONNECTION_DIRECTION("connection.direction"),
   CISCO_CONNECTION_DIRECTION("cisco.connection.direction"),
   ASSET_HOSTNAME("asset.hostname"),
   ASSET_IP("asset.ip"),
   ASSET_MAC("asset.mac"),
   ASSET_CRITICALITY("asset.criticality"),
   APPLICATION_ACTIVITY_TYPE("application.activity.type"),
   NEXPOSE_OS("nexpose.os"),
   SOURCE_ADDRESS("source.address"),
   SOURCE_HOSTNAME("source.hostname"),
   SOURCE_IP("source.ip"),
   /**
    * The vendor prefix stays in front here, giving sophos.source.ip rather than a source.ip
    * variant.
    */
   SOPHOS_SOURCE_IP("sophos.source.ip"),
   SOURCE_PORT("source.port"),
   DESTINATION_ADDRESS("destination.address"),
   DESTINATION_HOSTNAME("destination.hostname"),
   DESTINATION_IP("destination.ip"),
   DESTINATION_PORT("destination.port"),
   CISCO_ADDRESS_FIRST("cisco.address.first"),
   CISCO_ADDRESS_SECOND("cisco.address.second"),
   ASSIGNED_ADDRESS("assigned.address"),
   ASSIGNED_HOSTNAME("assigned.hostname"),
   ASSIGNED_IP("assigned.ip"),
   PROTOCOL("protocol"),
   DESCRIPTION("description"),
   DNS_QUERY("dns.query"),
   ACCOUNT_MODIFICATION("account.modification"),
   ACCOUNT_PRIVILEGE_MODIFICATION("account.privilege.modification"),
   ACCOUNT_NAME("account.name"),
   ACCOUNT_DOMAIN("account.domain"),
   ACCOUNT_SID("account.sid"),
   ACCOUNT_DN("account.dn"),
   ACCOUNT_ALIAS("account.alias"),
   ACCOUNT_PASSWORD_LAST_SET("account.password.last.set"),
   ACCOUNT_PASSWORD_EXPIRES("account.password.expires"),
   ACCOUNT_DISABLED("account.disabled"),
   ACCOUNT("account"),
   SOURCE_ACCOUNT("source.account"),
   LOCAL_ACCOUNT("local.account"),
   F5_ASCII_ACCOUNT("f5.ascii.account"),
   OBSERVING_IP("observing.ip"),
   OBSERVING_HOSTNAME("observing.hostname"),
   OBSERVING_ADDRESS("observing.address"),
   LDAP_PROXY_ADDRESS("ldap.proxy.address"),
   /**
    * These two keys reverse the word order of their names: user.name.given and user.name.sur.
    */
   USER_GIVEN_NAME("user.name.given"),
   USER_SUR_NAME("user.name.sur"),
   USER_DEPARTMENT("user.department"),
   USER_TITLE("user.title"),
   USER_OBJECT_IDENTIFIER("user.object.identifier"),
   USER_ACCOUNT_CONTROL("user.account.control"),
   USER_THUMBNAIL_PHOTO("user.thumbnail.photo"),
   USER_MANAGER("user.manager"),
   USER_DIRECT_REPORT("user.direct.report"),
   OFFICE_LOCATION("office.location"),
   SUBJECT_NAME("subject.name"),
   SUBJECT_DOMAIN("subject.domain"),
   SUBJECT("subject"),
   GROUP("group"),
   GROUP_NAME("group.name"),
   GROUP_SCOPE("group.scope"),
   GROUP_DOMAIN("group.domain"),
   MEMBER("member"),
   SERVICE_NAME("service.name"),
   SERVICE_ADDRESS("service.address"),
   SERVICE_HOSTNAME("service.hostname"),
   SERVICE_IP("service.ip"),
   SSO_TARGET("sso.target"),
   WRAPPER_PAYLOAD("wrapper.payload"),
   /**
    * Each WIN32 constant uses the wmi prefix in its key, and several suffixes differ from the
    * name. For example, WIN32_COMPUTER_NAME maps to wmi.hostname and WIN32_INSERTION_STRINGS maps
    * to wmi.details.
    */
   WIN32_EVENT_CODE("wmi.event.code"),
   WIN32_COMPUTER_NAME("wmi.hostname"),
   WIN32_INSERTION_STRINGS("wmi.details"),
   WIN32_TIME_GENERATED("wmi.generated.time"),
   WIN32_AUTH_STATUS("wmi.auth.status"),
   WIN32_LOGON_TYPE("wmi.logon.type"),
   WIN32_SERVICE_NAME("wmi.service.name"),
   ANTIVIRUS_THREAT("antivirus.threat"),
   ANTIVIRUS_ACTION("antivirus.action"),
   ANTIVIRUS_THREAT_FILE("antivirus.threat.file"),
   ANTIVIRUS_THREAT_TYPE("antivirus.threat.type"),
   HTTP_STATUS_CODE("http.status.code"),
   HTTP_SUBSTATUS_CODE("http.substatus.code"),
   HTTP_METHOD("http.method"),
   HTTP_USERAGENT("http.useragent"),
   SESSION_ID("session.id"),
   IIS_CONTEXT("iis.context"),
   IIS_QUERY("iis.query"),
   IIS_REQUEST_TYPE("iis.request.type"),
   IIS_STATUS_CODE("iis.status.code"),
   SONICWALL_ACCOUNT("sonicwall.account"),
   SONICWALL_SOURCE("sonicwall.source"),
   SONICWALL_DESTINATION("sonicwall.destination"),
   SONICWALL_MESSAGE_CODE("sonicwall.message.code"),
   SONICWALL_MESSAGE("sonicwall.message"),
   SONICWALL_SERVICE("sonicwall.service"),
   /**
    * Unlike its neighbours, this key is shortened to sonicwall.sess.
    */
   SONICWALL_SESSION("sonicwall.sess"),
   WEBPROXY_HOSTNAME("webproxy.hostname"),
   WEBPROXY_PATH("webproxy.path"),
   WEBPROXY_URL("webproxy.url"),
   WEBPROXY_ACTION("webproxy.action"),
   BYTES("bytes"),
   BYTES_RECEIVED("bytes.received"),
   BYTES_SENT("bytes.sent"),
   OPERATING_SYSTEM_FAMILY("operating.system.family"),
   DHCPD_ACTION("dhcpd.action"),
   MICROSOFT_DHCP_EVENTID("microsoft.dhcp.eventid"),
   MICROSOFT_DHCP_DESCRIPTION("microsoft.dhcp.description"),
   EMAIL_SENDER("email.sender"),
   EMAIL_RECIPIENT("email.recipient"),
   EMAIL_SUBJECT("email.subject"),
   EMAIL_LINK("email.link"),
   EMAIL_ID("email.id"),
   METASPLOIT_TYPE("metasploit.type"),
   METASPLOIT_CAMPAIGN_ID("metasploit.campaign.id"),
   METASPLOIT_BROWSER_NAME("metasploit.browser.name"),
   METASPLOIT_BROWSER_VERSION("metasploit.browser.version"),
   METASPLOIT_OS_NAME("metasploit.os.name"),
   METASPLOIT_OS_VERSION("metasploit.os.version"),
   METASPLOIT_WEB_PAGE_ID("metasploit.web.page.id"),
   MCAFEE_IDS_DESCRIPTION("mcafee.ids.description"),
   FULL_NAME("full.name"),
   LOGON_TYPE("logon.type"),
   LOGON_PROCESS_PATH("logon.process.path"),
   PRODUCT_NAME("product.name"),
   PRODUCT_VERSION("product.version"),
   PRODUCT_MANUFACTURER("product.manufacturer"),
   PRODUCT_INSTALL_RESULT("product.install.result"),
   PRODUCT_ACCOUNT("product.account"),
   MODIFICATION_TYPE("modification.type"),
   MODIFICATION_ACTION("modification.action"),
   AWS_ERROR_CODE("aws.error.code"),
   AWS_USER_IDENTITY_TYPE("aws.user.identity.type"),
   OKTA_OBJECT_TYPE("okta.object.type"),
   OKTA_TARGET("okta.target"),
   OKTA_ACTOR("okta.actor"),
   OKTA_MESSAGE("okta.message"),
   ACTIVITY_RESULT("activity.result"),
   APPLICATION_ACTIVITY_CONTENT("application.activity.content"),
   APPLICATION_NAME("application.name"),
   APPLICATION_PORT("application.port"),
   APPLICATION_VERSION("application.version"),
   /**
    * The key joins the two name words into sqlserver, with no dot between them.
    */
   SQL_SERVER_EVENT_CODE("sqlserver.event.code"),
   SQL_SERVER_SUBEVENT_CODE("sqlserver.subevent.code"),
   CLOUD_SERVICE_EVENT_NAME("cloud.service.event.name"),
   EVENT_VALUE("event.value"),
   POLICY_NAME("policy.name"),
   WORKING_DIRECTORY("working.directory"),
   PROCESS_PATH("process.path"),
   HONEYPOT_PAYLOAD("honeypot.payload"),
   MICROSOFT_VPN_EVENTID("microsoft.vpn.eventid"),
   WIKI_URL("wiki.url"),
   IDS_SIGNATURE("ids.signature"),
   IDS_SEVERITY("ids.severity"),
   IDS_GENERATOR_ID("ids.generator.id"),
   IDS_SNORT_ID("ids.snort.id"),
   RADIUS_PACKET_TYPE("radius.packet.type"),
   CEF_HOST("cef.host"),
   DOMAIN_AND_ACCOUNT("domain.and.account"),
   DNS_RESOLVER_SUCCESS("dns.resolver.success"),
   /**
    * This group uses the amd prefix in its keys. Only the name key keeps the word alert, as
    * amd.alert.name; the others drop it, as in amd.severity.
    */
   ADVANCED_MALWARE_ALERT_SEVERITY("amd.severity"),
   ADVANCED_MALWARE_ALERT_NAME("amd.alert.name"),
   ADVANCED_MALWARE_ALERT_SIGNATURE("amd.signature"),
   ADVANCED_MALWARE_ALERT_URL("amd.url"),
   AUTH_SERVICE("auth.service"),
   GOOGLE_PARAMETERS("google.parameters"),
   CHECKPOINT_ACTION("checkpoint.action"),
   CHECKPOINT_ACCOUNT("checkpoint.account"),
   /**
    * The semicolon after this constant ends the list. Inserting a constant anywhere above shifts
    * the ordinal of every later constant, which changes ordinal() and compareTo results for them.
    */
   CHECKPOINT_SOURCE_HOSTNAME("checkpoint.source.hostname");

   /**
    * Set once in the constructor and never reassigned, so each constant's key stays the same for
    * the life of the program.
    */
   private final String value;

   RawField(String value) {
      this.value = value;
   }

   /**
    * The explicit accessor that RawValues uses to turn a constant into its key; toString below
    * returns the same string.
    */
   public String value() {
      return value;
   }

   @Override
   public String toString() {
      return value;
   }
}
