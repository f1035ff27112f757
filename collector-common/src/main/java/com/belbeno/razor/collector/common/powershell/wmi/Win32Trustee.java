package com.belbeno.razor.collector.common.powershell.wmi;

import static com.google.common.base.Preconditions.checkNotNull;

import com.belbeno.razor.collector.common.powershell.PowerShellException;
import com.belbeno.razor.collector.common.powershell.PowerShellSession;

/**
 * Power shell reference to a remote Win32_Trustee
 *
 * Only to be used in constructing a security descriptor, never to be instantiated directly.
 * 
 */
public final class Win32Trustee extends WmiObject {

	private Win32Trustee(PowerShellSession session) {
		super("trustee", session);
	}
	
	/**
	 * Construct a new remote Win32_Trustee
	 * 
	 * @param remoteParams source of authentication credentials to use
	 * @param trusteeName name property of the Win32_Trustee
	 * @param trusteeDomain domain of the Win32_Trustee
	 * @return reference to the instantiated object
	 * @throws PowerShellException for any errors
	 */
	public static Win32Trustee createRemoteInstance(RemoteParams remoteParams, String trusteeName, String trusteeDomain) 
		throws PowerShellException {
		
		checkNotNull(trusteeName, "trusteeName");
		checkNotNull(trusteeDomain, "trusteeDomain");
		Win32Trustee trustee = new Win32Trustee(remoteParams.getSession());
		// Creates a new, blank instance from the class; Name and Domain are filled in afterwards.
		trustee.instantiateRemoteWmiObject("Win32_Trustee", "ROOT\\CIMV2", remoteParams);
		// Checked before setting properties so no assignment runs against an empty variable.
		if (trustee.isNull()) {
			throw new PowerShellException("Unknown error instantiating Win32_Trustee - result is null");
		}
		// Both values are strings, so setPropertyValue writes them as escaped single-quoted
		// literals.
		trustee.setPropertyValue("Name", trusteeName);
		trustee.setPropertyValue("Domain", trusteeDomain);
		return trustee;
	}
}
