package com.belbeno.razor.collector.common.powershell;

/**
 * Thrown when a PowerShell command does not complete within the expected amount
 * of time.
 * 
 *
 */
public class PowerShellCommandTimeoutException extends PowerShellException {

	private static final long serialVersionUID = -6020348419984913098L;

	/**
	 * Constructs a PowerShellCommandTimeoutException.
	 * 
	 * @param message
	 *            Message.
	 */
	public PowerShellCommandTimeoutException(String message) {
		// Thrown when a command's completion marker is not seen within the session's command
		// timeout.
		super(message);
	}
}
