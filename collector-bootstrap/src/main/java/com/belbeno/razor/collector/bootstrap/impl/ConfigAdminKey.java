/*
 * Holds the property keys used both in the bootstrap's ConfigurationAdmin configuration and as
 * system property names. The private constructor prevents instances.
 */
package com.belbeno.razor.collector.bootstrap.impl;

final class ConfigAdminKey
{
    public static final String COLLECTOR_URL = "collector.url";
    public static final String COLLECTOR_PURPOSE = "collector.purpose";
    public static final String REGISTRATION_PATH = "server.registerPath";
    public static final String AGENT_KEY = "collector.key";
    /**
     * Values under this key pass through ConfigurationManager's XOR transform on every write and
     * read.
     */
    public static final String FINGERPRINT = "collector.self";
    public static final String COLLECTOR_IS_REGISTERED = "collector.registeredFlag";
    /**
     * Stored as a long in milliseconds; the seeded default is 30000.
     */
    public static final String REGISTRATION_ATTEMPT_FREQUENCY_IN_MILLIS = "registration.frequency";
    public static final String BOOTSTRAP_REPOSITORY_URL = "bootstrap.repo.url";
    public static final String BOOTSTRAP_ENGINE_SYMBOLICNAME = "bootstrap.engine.symbolicname";

    private ConfigAdminKey()
    {
    }
}
