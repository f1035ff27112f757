/*
 * Builds file wrappers from a path: a local FileWrapper when no share configuration is given,
 * otherwise an SMB wrapper that uses NTLM authentication with a credential looked up through the
 * data source callback. Logins of the form DOMAIN\account are split into domain and account name
 * for that authentication.
 */
package com.belbeno.razor.collector.common;

import com.google.common.annotations.VisibleForTesting;
import com.belbeno.razor.collector.api.ConfigurationException;
import com.belbeno.razor.collector.api.IDataSourceCallback;
import com.belbeno.razor.collector.protocol.Credential;

import java.net.MalformedURLException;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileWrapperFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileWrapperFactory .class);

    static {
        // Runs once when the class loads, before any static method here can create an SmbFile, so
        // jcifs resolves host names through DNS only.
        Config.setProperty("jcifs.resolveOrder", "DNS");
    }

    private FileWrapperFactory() {

    }

    /**
     * The callback is consulted only when shareConfig is non-null; a malformed share path is
     * reported as a ConfigurationException carrying the smb: form of the path.
     */
    public static AbstractFileWrapper createFile(String path, FileShareConfig shareConfig, IDataSourceCallback callback) throws ConfigurationException {
        SmbFileWrapper result = null;
        if (shareConfig != null) {
            LOGGER.debug("using credential store to lookup credential with ID: {}", shareConfig.getCredentialId());
            Credential credential = callback.lookupCredential(shareConfig.getCredentialId());
            try {
                result =  new SmbFileWrapper(path, getAuthentication(credential));
            } catch (MalformedURLException e) {
                throw new ConfigurationException("Malformed smb file path", SmbFileWrapper.formatSmbDrive(path));
            }
        } else {
            return new FileWrapper(path);
        }
        return result;
    }

    public static AbstractFileWrapper createSmbFile(String path, Credential credential) throws ConfigurationException {
        try {
            return new SmbFileWrapper(path, getAuthentication(credential));
        } catch (MalformedURLException e) {
            throw new ConfigurationException("Smb Url", SmbFileWrapper.formatSmbDrive(path));
        }
    }

    @VisibleForTesting
    static NtlmPasswordAuthentication getAuthentication(Credential credential) {
        String login = credential.getLogin();
        String accountName = login;
        String domain = "";

        if (login.contains("\\")) {
            // split a DOMAIN\account login into its domain and account name
            int index = login.indexOf("\\");
            accountName = login.substring(index+1);
            domain = login.substring(0, index);
        }
        return new NtlmPasswordAuthentication(domain, accountName, credential.getPassword());
    }
}
