/*
 * Declares a test of whether an IP address counts as local; CiscoTransformer uses it to sort
 * addresses into internal and external.
 */
package com.belbeno.razor.parsing.service;

import com.belbeno.razor.common.data.IpAddressValue;

public interface IpService {

    public boolean isLocal(IpAddressValue ipAddress);
}
