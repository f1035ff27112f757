package com.belbeno.razor.collector.common;

public final class LoginUtils {

    public static String extractDomainFromLogin(String login, String defaultDomain) {
        int index = login.indexOf('\\');
        if (index == -1) {
            return defaultDomain;
        } else {
            return login.substring(0, index);
        }
    }

    /**
     * For "A\B\c" the user name is "c", while extractDomainFromLogin returns "A".
     */
    public static String getUserName(String login) {
        int index = login.lastIndexOf('\\');
        if (index == -1)
            return login;
        else {
            return login.substring(index + 1);
        }
    }

    private LoginUtils() {

    }
}
