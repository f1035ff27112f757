package com.belbeno.razor.collector.common.powershell;

/**
 * Thrown when a PowerShell command returns an unexpected result value.
 * 
 *
 */
public class PowerShellResultException extends PowerShellException {

	private static final long serialVersionUID = -7020348417984913098L;

	/**
	 * Constructs a PowerShellResultException.
	 * 
	 * @param message
	 *            Message.
	 */
	public PowerShellResultException(String message) {
		// Thrown by checkResultValue when the returned value does not match the expected one.
		super(message);
	}
}
