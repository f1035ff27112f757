/*
 * Static helpers that treat IPv4 addresses as 32-bit numbers through Guava's InetAddresses, plus a
 * lookup of the host's own addresses; decrement and compare convert through coerceToInteger, and
 * getLocalAddresses walks the platform's network interfaces.
 */
package com.belbeno.razor.common;

import com.google.common.base.Preconditions;
import com.google.common.net.InetAddresses;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public final class InetAddressUtils
{
    private InetAddressUtils()
    {
    }

    public static InetAddress decrement(InetAddress address)
    {
        int addressBits = InetAddresses.coerceToInteger(address);
        Preconditions.checkArgument(addressBits != 0x00000000, "Decrementing %s would wrap", address);
        return InetAddresses.fromInteger(addressBits - 1);
    }

    public static int compare(InetAddress a, InetAddress b)
    {
        Preconditions.checkArgument(a instanceof Inet4Address, "first address must be an IPv4 address");
        Preconditions.checkArgument(b instanceof Inet4Address, "second address must be an IPv4 address");
        // compare the address bits as unsigned values
        return Long.compare(InetAddresses.coerceToInteger(a) & 0xFFFFFFFFL,
                InetAddresses.coerceToInteger(b) & 0xFFFFFFFFL);
    }

    /**
     * Collects both IPv4 and IPv6 addresses of interfaces that are up and not loopback; the set
     * may be empty.
     */
    public static Set<InetAddress> getLocalAddresses() throws SocketException
    {
        Set<InetAddress> addresses = new HashSet<InetAddress>();
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface nic = networkInterfaces.nextElement();
            if (nic.isUp() && !nic.isLoopback()) {
                Enumeration<InetAddress> inetAddresses = nic.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    addresses.add(inetAddresses.nextElement());
                }
            }
        }
        return addresses;
    }
}
