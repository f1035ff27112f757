/*
 * Checked exception raised by the PowerShell client code, with an optional cause; it adds nothing
 * beyond Exception.
 */
package com.belbeno.razor.collector.common.powershell;

/**
 * Checked exception of the PowerShell client.
 *
 */
public class PowerShellException extends Exception {

	private static final long serialVersionUID = 3867294402183475216L;

	public PowerShellException(String message) {
		super(message);
	}

	public PowerShellException(String message, Throwable cause) {
		super(message, cause);
	}
}
