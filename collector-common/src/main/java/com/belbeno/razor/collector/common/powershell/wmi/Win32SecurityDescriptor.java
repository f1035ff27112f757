/*
 * Builds, through a PowerShell session, a remote Win32_SecurityDescriptor whose DACL holds one
 * allow entry for a trustee. createRemoteInstance first creates a Win32_ACE on the remote computer
 * and fills in its mask, flags, type and trustee. It then creates the descriptor, points its DACL
 * at that ACE and marks the DACL present. Each object lives as a PowerShell variable, named from
 * the prefix given to WmiObject, so later commands refer to it by name.
 */
package com.belbeno.razor.collector.common.powershell.wmi;

import static com.google.common.base.Preconditions.checkNotNull;

import com.belbeno.razor.collector.common.powershell.BitFlag;
import com.belbeno.razor.collector.common.powershell.PowerShellException;
import com.belbeno.razor.collector.common.powershell.PowerShellSession;
import com.belbeno.razor.collector.common.powershell.PowerShellUtils;

/**
 * Power shell reference to a remote Win32_SecurityDescriptor whose DACL gives one trustee access
 *
 * To use when creating a remote share
 * 
 */
public final class Win32SecurityDescriptor extends WmiObject {

	/**
	 * Access rights of a share, as Win32_ACE AccessMask bits.
	 */
	public enum Access implements BitFlag {
		/**
		 * Several rights are combined by bitwise OR into one mask, as the test's READ plus CHANGE
		 * case checks.
		 */
		READ(0x1200A9L), CHANGE(0x1301BFL), FULL_CONTROL(0x1F01FFL);

		private final long flag;

		private Access(long flag) {
			this.flag = flag;
		}

		@Override
		public long getFlag() {
			return flag;
		}
	}

	/**
	 * ACCESS_ALLOWED, inherited by objects and containers, and SE_DACL_PRESENT.
	 */
	private static final int ACE_TYPE_ALLOW = 0;
	private static final int ACE_FLAGS_INHERIT = 3;
	private static final int CONTROL_FLAGS_DACL_PRESENT = 4;

	private Win32SecurityDescriptor(PowerShellSession session) {
		// "securityDescriptor" is the variable prefix, so the session names the object, for
		// example, $securityDescriptor4.
		super("securityDescriptor", session);
	}

	/**
	 * Construct a new remote Win32_SecurityDescriptor giving the trustee the access rights
	 * 
	 * @param remoteParams source of authentication credentials to use
	 * @param trustee who is given access
	 * @param access the rights given
	 * @return reference to the instantiated object
	 * @throws PowerShellException for any errors
	 */
	public static Win32SecurityDescriptor createRemoteInstance(RemoteParams remoteParams, Win32Trustee trustee,
		Iterable<Access> access) throws PowerShellException {

		checkNotNull(trustee, "trustee");
		checkNotNull(access, "access");
		// The ACE is created first because the descriptor's DACL is set to refer to it.
		Win32Ace ace = new Win32Ace(remoteParams.getSession());
		ace.instantiateRemoteWmiObject("Win32_ACE", "ROOT\\CIMV2", remoteParams);
		// A null result from remote instantiation is turned into an exception here, before any
		// property is set on it.
		if (ace.isNull()) {
			throw new PowerShellException("Unknown error instantiating Win32_ACE - result is null");
		}
		// The chosen rights are folded into one AccessMask value before being set.
		ace.setPropertyValue("AccessMask", PowerShellUtils.getBitMask(access));
		ace.setPropertyValue("AceFlags", ACE_FLAGS_INHERIT);
		ace.setPropertyValue("AceType", ACE_TYPE_ALLOW);
		// The trustee is passed as its PowerShell object, producing a command of the form
		// "$ace3.Trustee = $trustee2".
		ace.setPropertyValue("Trustee", trustee);

		Win32SecurityDescriptor descriptor = new Win32SecurityDescriptor(remoteParams.getSession());
		descriptor.instantiateRemoteWmiObject("Win32_SecurityDescriptor", "ROOT\\CIMV2", remoteParams);
		if (descriptor.isNull()) {
			throw new PowerShellException("Unknown error instantiating Win32_SecurityDescriptor - result is null");
		}
		descriptor.setPropertyValue("DACL", ace);
		// Without the DACL-present control flag the descriptor's DACL would not be marked as
		// present.
		descriptor.setPropertyValue("ControlFlags", CONTROL_FLAGS_DACL_PRESENT);
		return descriptor;
	}

	/**
	 * Power shell reference to a remote Win32_ACE, the one entry of the DACL
	 */
	private static final class Win32Ace extends WmiObject {
		private Win32Ace(PowerShellSession session) {
			// "ace" prefix, giving variables such as $ace3.
			super("ace", session);
		}
	}
}
