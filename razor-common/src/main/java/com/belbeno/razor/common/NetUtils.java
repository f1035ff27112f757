/*
 * Compares host names as Guava InternetDomainName values, treating a bare name and a qualified
 * name as the same host when their first labels match.
 */
package com.belbeno.razor.common;

import com.google.common.net.InternetDomainName;

public final class NetUtils
{
    private NetUtils() throws InstantiationException
    {
        throw new InstantiationException("NetUtils cannot be instantiated.");
    }

    public static boolean sameHost(String hostA, String hostB)
    {
        InternetDomainName fqdnA = null;
        InternetDomainName fqdnB = null;
        try {
            fqdnA = InternetDomainName.from(hostA);
            fqdnB = InternetDomainName.from(hostB);
        } catch (IllegalArgumentException iae) {
            // A name that fails InternetDomainName parsing is never the same host as anything.
            return false;
        }

        // same FQDN - same host
        if (fqdnA.equals(fqdnB)) {
            return true;
        }

        /*
         * If one of the FQDNs have a parent and the other doesn't, perform
         * comparison on the first part.
         */
        if (fqdnA.hasParent() ^ fqdnB.hasParent()) {
            // For example, "db" and "db.corp.lan" both shorten to "db" and match, while "db.a.lan"
            // and "db.b.lan" both have parents and so fall through to false.
            return shortenHostname(fqdnA).equals(shortenHostname(fqdnB));
        }

        return false;
    }

    /**
     * Returns the first label, so "web.corp.lan" becomes "web"; a single-label name is returned
     * unchanged.
     */
    public static InternetDomainName shortenHostname(InternetDomainName fqdn)
    {
        if (!fqdn.hasParent()) {
            return fqdn;
        }
        return InternetDomainName.from(fqdn.parts().get(0));
    }
}
