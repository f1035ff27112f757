/*
 * Bundles the credential and the target computer for remote WMI calls, rejecting null for either.
 * The session is taken from the credential rather than stored, so the two cannot refer to
 * different sessions.
 */
package com.belbeno.razor.collector.common.powershell.wmi;

import static com.google.common.base.Preconditions.checkNotNull;

import com.belbeno.razor.collector.common.powershell.Credential;
import com.belbeno.razor.collector.common.powershell.PowerShellSession;

/**
 * What a remote WMI call needs: the session to run it in, the credential
 * (held in that session) to authenticate with and the computer to reach.
 *
 */
public final class RemoteParams {

	private final Credential credential;
	private final String targetComputer;

	public RemoteParams(Credential credential, String targetComputer) {
		// Guava's checkNotNull throws NullPointerException with the argument name as message.
		this.credential = checkNotNull(credential, "credential");
		this.targetComputer = checkNotNull(targetComputer, "targetComputer");
	}

	public PowerShellSession getSession() {
		return credential.getSession();
	}

	public Credential getCredential() {
		return credential;
	}

	/**
	 * @return host name or address of the remote computer
	 */
	public String getTargetComputer() {
		return targetComputer;
	}
}
