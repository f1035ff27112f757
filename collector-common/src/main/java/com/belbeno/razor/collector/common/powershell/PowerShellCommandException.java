package com.belbeno.razor.collector.common.powershell;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

/**
 * Exception thrown from PowerShell command(s).
 * 
 *
 */
public class PowerShellCommandException extends PowerShellException {

	private static final long serialVersionUID = -6171391625646766826L;

	private static final Joiner LINE_JOINER = Joiner.on('\n');

	/**
	 * Same lines as in the message, kept as a list so callers need not parse the message.
	 */
	private final ImmutableList<String> errorLines;

	/**
	 * Constructs exception.
	 * 
	 * @param message
	 *            Contextual message that will prepend the standard exception
	 *            message.
	 * @param results
	 *            PowerShell result set.
	 */
	public PowerShellCommandException(String message,
			PowerShellSession.CommandResults results) {
		// The message is the caller's text, a newline, then the standard header and the error
		// lines joined by '\n'; e.g. "Init failed\nError returned from executing PowerShell
		// command:\nline1\nline2".
		super(message + "\n" + errorLinesToMessage(results));
		this.errorLines = results.getErrors();
	}

	/**
	 * Constructs exception.
	 *
	 * @param results
	 *            PowerShell result set.
	 */
	public PowerShellCommandException(PowerShellSession.CommandResults results) {
		super(errorLinesToMessage(results));
		this.errorLines = results.getErrors();
	}


	private static String errorLinesToMessage(
			PowerShellSession.CommandResults results) {

		StringBuilder sb = new StringBuilder(
				"Error returned from executing PowerShell command:\n");
		LINE_JOINER.appendTo(sb, results.getErrors());

		return sb.toString();
	}

	/**
	 * Returns the raw collection of error lines as returned by the command
	 * execution.
	 * 
	 * @return Return error lines.
	 */
	public ImmutableList<String> getErrorLines() {
		return errorLines;
	}
}
