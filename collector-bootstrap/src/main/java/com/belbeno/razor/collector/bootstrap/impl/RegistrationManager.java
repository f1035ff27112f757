/*
 * Performs the collector's one-time registration over HTTP and stores the server's answer in
 * configuration. checkRegistration returns at once if the registered flag is already true.
 * Otherwise it loops: register() POSTs the collector purpose as properties text and parses the
 * reply, and the three required keys are copied into the ConfigurationManager. The registered flag
 * is set only after all three are stored. Any IOException is logged and retried after a sleep,
 * until success or interruption.
 */
package com.belbeno.razor.collector.bootstrap.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Registers the collector with the collector server once. The request and the answer are
 * java.util.Properties text; the answer holds the agent key, the fingerprint and the repository
 * URL under their ConfigAdminKey names.
 */
class RegistrationManager
{
    private static final JavaLogHelper.Logger LOGGER = JavaLogHelper.getLogger(RegistrationManager.class);

    /**
     * Every one of these keys must be present in the answer, or the attempt counts as failed.
     */
    private static final String[] REGISTRATION_KEYS = {
        ConfigAdminKey.AGENT_KEY, ConfigAdminKey.FINGERPRINT, ConfigAdminKey.BOOTSTRAP_REPOSITORY_URL };

    private final ConfigurationManager configManager;

    public RegistrationManager(ConfigurationManager configManager)
    {
        this.configManager = configManager;
    }

    /**
     * Registers the collector unless it is registered already, trying again every
     * registration.frequency ms until the server accepts it or the thread is interrupted.
     */
    public void checkRegistration() throws IOException
    {
        // Boolean.TRUE.equals treats a missing (null) flag as not registered.
        if (Boolean.TRUE.equals(configManager.getProperty(ConfigAdminKey.COLLECTOR_IS_REGISTERED)))
        {
            LOGGER.info("Collector is registered");
            return;
        }

        // The frequency property is read as any Number, whether Integer or Long, and converted to
        // milliseconds.
        long frequencyMillis = ((Number) configManager.getProperty(ConfigAdminKey.REGISTRATION_ATTEMPT_FREQUENCY_IN_MILLIS)).longValue();
        while (!Thread.currentThread().isInterrupted())
        {
            try
            {
                Properties registration = register();
                // Keys are stored one at a time, so if a later key is missing the earlier ones are
                // already written. Because the registered flag stays unset, the next attempt
                // overwrites them.
                for (String key : REGISTRATION_KEYS)
                {
                    String value = registration.getProperty(key);
                    if (value == null)
                    {
                        throw new IOException("registration answer has no " + key);
                    }
                    configManager.putProperty(key, value);
                }
                // Set last, so a true flag always means all three keys were stored.
                configManager.putProperty(ConfigAdminKey.COLLECTOR_IS_REGISTERED, true);
                LOGGER.info("Collector registered");
                return;
            }
            catch (IOException ex)
            {
                // Connection errors, a non-200 status and a missing key all land here and lead to
                // another attempt.
                LOGGER.error("Registration failed, retrying in " + frequencyMillis + " ms", ex);
            }

            try
            {
                Thread.sleep(frequencyMillis);
            }
            catch (InterruptedException ex)
            {
                // Restores the interrupt flag that sleep cleared, so the loop condition sees it
                // and ends.
                Thread.currentThread().interrupt();
            }
        }
        // Interruption ends the method normally, with no exception; the caller can tell only from
        // the thread's interrupt flag.
        LOGGER.error("Registration interrupted");
    }

    private Properties register() throws IOException
    {
        String collectorUrl = configManager.getProperty(ConfigAdminKey.COLLECTOR_URL);
        String registrationPath = configManager.getProperty(ConfigAdminKey.REGISTRATION_PATH);
        // The URL and path are joined with exactly one "/", so a trailing slash on the URL or a
        // leading one on the path doubles it.
        URL url = new URL(collectorUrl + "/" + registrationPath);
        LOGGER.info("Registering collector with " + url);

        Properties request = new Properties();
        // String.valueOf turns a missing purpose into the text "null" instead of failing.
        request.setProperty(ConfigAdminKey.COLLECTOR_PURPOSE, String.valueOf(configManager.<Object>getProperty(ConfigAdminKey.COLLECTOR_PURPOSE)));
        StringWriter body = new StringWriter();
        // Properties.store also writes a timestamp comment line before the entries.
        request.store(body, null);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try
        {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream())
            {
                // The body is encoded as UTF-8 to match the charset declared in the Content-Type
                // header.
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode completes the request; only 200 is accepted, so any other status,
            // even another 2xx, is retried.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("server refused registration with status " + status);
            }
            Properties answer = new Properties();
            try (InputStream in = connection.getInputStream())
            {
                // A UTF-8 reader is used because Properties.load on a raw InputStream would decode
                // ISO-8859-1.
                answer.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            return answer;
        }
        finally
        {
            // Disconnect runs whether the request succeeds or throws.
            connection.disconnect();
        }
    }
}
