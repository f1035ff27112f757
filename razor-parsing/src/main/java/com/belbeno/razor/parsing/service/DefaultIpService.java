/*
 * Decides locality only by delegating to IpAddressValue.isInternal; a null address throws
 * NullPointerException.
 */
package com.belbeno.razor.parsing.service;

import com.belbeno.razor.common.data.IpAddressValue;

import org.springframework.stereotype.Component;

/**
 * An address is local when it is internal: a private (site-local) address.
 */
@Component
public class DefaultIpService implements IpService {

	@Override
	public boolean isLocal(IpAddressValue ipAddress) {
		return ipAddress.isInternal();
	}
}
