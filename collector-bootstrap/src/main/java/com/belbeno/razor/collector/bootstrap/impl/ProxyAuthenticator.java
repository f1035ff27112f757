/*
 * Supplies the configured proxy user and password to Java's networking when a proxy asks for
 * credentials, and answers other requesters with nothing.
 */
package com.belbeno.razor.collector.bootstrap.impl;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers the proxy's authentication requests with the configured proxy user and password.
 */
class ProxyAuthenticator extends Authenticator
{
    private final String user;
    private final String password;

    public ProxyAuthenticator(String user, String password)
    {
        this.user = user;
        this.password = password;
    }

    /**
     * Only a proxy is answered; any other server asking gets no credentials.
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication()
    {
        // Returning null makes the requesting connection proceed without credentials.
        if (getRequestorType() != RequestorType.PROXY)
        {
            return null;
        }
        // PasswordAuthentication takes a char array, so a null password is sent as an empty one;
        // the user is passed as given.
        return new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
    }
}
