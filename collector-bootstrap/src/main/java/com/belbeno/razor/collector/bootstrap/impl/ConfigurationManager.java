/*
 * Loads the bootstrap settings and keeps them in one OSGi ConfigurationAdmin configuration. start
 * must run first. It copies the properties file into system properties, seeds the configuration
 * with defaults when it has no properties, and installs a proxy authenticator from system
 * properties. getProperty and putProperty then fetch the configuration from ConfigurationAdmin on
 * every call, so a value written through one caller is seen by the others. Values under the
 * fingerprint key are XOR-transformed on both write and read.
 */
package com.belbeno.razor.collector.bootstrap.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

class ConfigurationManager
{
    private static final JavaLogHelper.Logger LOGGER = JavaLogHelper.getLogger(ConfigurationManager.class);

    private static final String CONFIGURATION_ID = "com.belbeno.razor.collector.bootstrap";
    private static final long REGISTRATION_ATTEMPT_FREQUENCY_IN_MILLIS = TimeUnit.SECONDS.toMillis(30);

    private final ServiceTrackers serviceTrackers;
    private final String configPropertiesPath;

    public ConfigurationManager(ServiceTrackers serviceTrackers, String configPropertiesPath)
    {
        this.serviceTrackers = serviceTrackers;
        this.configPropertiesPath = configPropertiesPath;
    }

    /**
     * System properties come first because the defaults for collector.url and collector.purpose,
     * and the https.proxy* values, are read from them, and these may come from the file.
     */
    void start() throws IOException
    {
        initializeSystemProperties();
        initializeConfiguration();
        prepareWebProxyAuthenticator();
    }

    private void initializeSystemProperties() throws IOException
    {
        LOGGER.debug("Reading values from " + configPropertiesPath);
        Properties properties = new Properties();
        // A missing file throws FileNotFoundException, an IOException, which fails start and with
        // it BootstrapProcess.
        try (FileInputStream fis = new FileInputStream(configPropertiesPath))
        {
            properties.load(fis);

            for (Map.Entry<Object, Object> entry : properties.entrySet())
            {
                // A property that is already set, for example by -D on the command line, wins; the
                // file only fills gaps.
                if (System.getProperty(entry.getKey().toString()) != null)
                {
                    continue;
                }

                LOGGER.debug(String.format("Setting %s=%s", entry.getKey().toString(), entry.getValue().toString()));
                System.setProperty(entry.getKey().toString(), entry.getValue().toString());
            }
        }
    }

    private void prepareWebProxyAuthenticator() throws IOException
    {
        // Initialize the authenticator
        String httpsProxyUser = System.getProperty("https.proxyUser");
        // An empty string counts as unset, and then no authenticator is installed.
        if ((httpsProxyUser == null) || (httpsProxyUser.equals("")))
        {
            return;
        }

        // Domain has to be prepended to the user in a windows based environment
        String httpsProxyUserDomain = System.getProperty("https.proxyUserDomain");
        if ((httpsProxyUserDomain != null) && (!httpsProxyUserDomain.equals("")))
        {
            httpsProxyUser = httpsProxyUserDomain + "\\" + httpsProxyUser;
        }

        String httpsProxyPassword = System.getProperty("https.proxyPassword");

        LOGGER.debug("Setting authenticator for proxy");
        Authenticator.setDefault(new ProxyAuthenticator(httpsProxyUser, httpsProxyPassword));
    }

    private void initializeConfiguration() throws IOException
    {
        Configuration collectorConfig = getConfiguration();
        Dictionary<String, Object> configProperties = collectorConfig.getProperties();

        // ConfigurationAdmin returns null properties for a configuration that has never been
        // updated. Defaults are written only then, so an existing configuration keeps its values.
        // No repository URL is seeded, so deployEngine reports failure until one is stored.
        if (configProperties == null)
        {
            configProperties = new Hashtable<>();
            // A system property, possibly loaded from the file, overrides the built-in default.
            configProperties.put(ConfigAdminKey.COLLECTOR_URL, System.getProperty(ConfigAdminKey.COLLECTOR_URL, "http://localhost:8445"));
            configProperties.put(ConfigAdminKey.COLLECTOR_PURPOSE, System.getProperty(ConfigAdminKey.COLLECTOR_PURPOSE, "GENERAL"));
            configProperties.put(ConfigAdminKey.REGISTRATION_PATH, "api/1/collector/register");
            configProperties.put(ConfigAdminKey.COLLECTOR_IS_REGISTERED, false);
            configProperties.put(ConfigAdminKey.REGISTRATION_ATTEMPT_FREQUENCY_IN_MILLIS, REGISTRATION_ATTEMPT_FREQUENCY_IN_MILLIS);
            configProperties.put(ConfigAdminKey.BOOTSTRAP_ENGINE_SYMBOLICNAME, "com.belbeno.razor.collector.engine");

            collectorConfig.update(configProperties);
        }
    }

    private ConfigurationAdmin getConfigAdmin() throws IOException
    {
        try
        {
            return serviceTrackers.waitForConfigurationAdmin();
        }
        catch (InterruptedException ex)
        {
            LOGGER.error("Interrupted while waiting for Configuration Admin service");
            Thread.currentThread().interrupt();
            // The interrupt flag is set again, and the interrupt is rethrown as
            // InterruptedIOException so that callers declaring only IOException can pass it on.
            throw new InterruptedIOException("interrupted while waiting for Configuration Admin service");
        }
    }

    private Configuration getConfiguration() throws IOException
    {
        // Every call looks up the same PID; ConfigurationAdmin creates the configuration if it
        // does not exist yet.
        return getConfigAdmin().getConfiguration(CONFIGURATION_ID);
    }

    /**
     * XORs each UTF-8 byte of the input with the key byte at the same index modulo the key length.
     * The same function serves both putProperty and getProperty, and a null input gives null.
     */
    private String obfuscate(String input)
    {
        final String encoding = "UTF-8";
        byte[] result = null;

        if (input == null)
        {
            return null;
        }

        try
        {
            byte[] inputBytes = input.getBytes(encoding);

            byte[] key = "OBFUSCATION_KEY_PLACEHOLDER".getBytes(encoding);

            result = new byte[inputBytes.length];

            for (int i = 0; i < inputBytes.length; i++)
            {
                result[i] = (byte)(inputBytes[i] ^ key[i % key.length]);
            }

            return new String(result, encoding);
        }
        catch (UnsupportedEncodingException ex)
        {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(String key) throws IOException
    {
        // An unchecked cast, so the caller's target type decides. Assigning the Long stored for
        // the registration frequency to a String would throw ClassCastException at the caller.
        T property = (T) getConfiguration().getProperties().get(key);

        if (key.equals(ConfigAdminKey.FINGERPRINT))
        {
            property = (T)obfuscate(property == null ? null : property.toString());
        }

        return property;

    }

    public void putProperty(String key, Object value) throws IOException
    {
        Configuration config = getConfiguration();
        Dictionary<String, Object> properties = config.getProperties();

        if (key.equals(ConfigAdminKey.FINGERPRINT))
        {
            // The stored form is the transformed string, not the value passed in.
            properties.put(key, obfuscate(value.toString()));
        }
        else
        {
            properties.put(key, value);
        }

        // update persists the whole dictionary, including the one changed entry.
        config.update(properties);
    }
}
