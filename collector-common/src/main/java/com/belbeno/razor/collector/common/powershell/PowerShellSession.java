package com.belbeno.razor.collector.common.powershell;

import com.google.common.collect.ImmutableList;

import java.io.Closeable;
import java.util.List;

/**
 * Interface for processing PowerShell commands. An implementation should allow
 * for multiple commands to reference the same variable - that is, if a variable
 * is set, then later commands should be able to use that variable name to
 * represent the value returned by the previous command (which includes
 * operations such as constructor or method invocations).
 * 
 *
 */
public interface PowerShellSession extends Closeable {

	/**
	 * Executes the passed commands, one at a time. The order of the list
	 * determines the order in which the commands are executed. If the command
	 * list includes assignments, later commands should be able to reference the
	 * earlier commands imediately.
	 * <p>
	 * All output lines from PowerShell are returned as lines. Records are not
	 * returned - that is, if a command returns multiple strings (which might be
	 * part of the same ReferenceObject), then these lines will be returned
	 * separately.
	 * 
	 * @param outputExpected
	 *            If true, output is expected - this will signal that the
	 *            command result contents are expected to be non-null. This is
	 *            used because records may be returned over multiple lines based
	 *            on the configured output width, and so the end of stream
	 *            indicator cannot be used to determine whether or not a command
	 *            expects to return non-null results - instead, a special marker
	 *            is output after the commands execute and an exception is
	 *            thrown if it is not seen within the command timeout.
	 * @param commands
	 *            Commands to execute, one at a time.
	 * @return Result set.
	 * @throws PowerShellException
	 *             On error.
	 */
	CommandResults executeCommands(boolean outputExpected, String... commands)
			throws PowerShellException;

	/**
	 * Executes the passed commands, one at a time. The order of the list
	 * determines the order in which the commands are executed. If the command
	 * list includes assignments, later commands should be able to reference the
	 * earlier commands imediately.
	 * <p>
	 * All output lines from PowerShell are returned as lines. Records are not
	 * returned - that is, if a command returns multiple strings (which might be
	 * part of the same ReferenceObject), then these lines will be returned
	 * separately.
	 * 
	 * @param outputExpected
	 *            If true, output is expected - this will signal that the
	 *            command result contents are expected to be non-null. This is
	 *            used because records may be returned over multiple lines based
	 *            on the configured output width, and so the end of stream
	 *            indicator cannot be used to determine whether or not a command
	 *            expects to return non-null results - instead, a special marker
	 *            is output after the commands execute and an exception is
	 *            thrown if it is not seen within the command timeout.
	 * @param commands
	 *            Commands to execute, one at a time.
	 * @return Result set.
	 * @throws PowerShellException
	 *             On error.
	 */
	CommandResults executeCommands(boolean outputExpected, List<String> commands)
			throws PowerShellException;

	/**
	 * Creates a variable reference for this session.
	 * 
	 * @param variablePrefix
	 *            Prepended to the reference ID and then preceded by a dollar
	 *            sign to formulate the variable reference.
	 * @return Variable reference (e.g. "$variable_0").
	 */
	String createVariableReference(String variablePrefix);

	/**
	 * By default, commands are logged at the DEBUG level. Depending on the command sent to
	 * PowerShell, the log may contain sensitive information. Therefore, it is recommended
	 * to disable logging while sending commands that contain sensitive information.
	 *
	 * @param logCommands Whether commands will be logged when DEBUG mode is enabled.
	 * @return Previous setting.
	 */
	boolean setLogCommands(boolean logCommands);

	/**
	 * Result set from a PowerShell command.
	 * 
	 *
	 */
	public static class CommandResults {

		/**
		 * Output lines in the order they were read. LocalPowerShellSession never adds blank lines
		 * or the completion marker line.
		 */
		private final ImmutableList<String> output;

		/**
		 * Lines from the error stream. Any entry makes hasErrors true, which
		 * PowerShellUtils.throwIfErrors turns into a PowerShellCommandException.
		 */
		private final ImmutableList<String> errors;

		/**
		 * Constructs result set.
		 * 
		 * @param output
		 *            Output lines.
		 * @param errors
		 *            Error lines.
		 */
		public CommandResults(List<String> output, List<String> errors) {
			// Both lists are copied into immutable lists, so later changes to the caller's lists
			// do not affect the result. ImmutableList.copyOf rejects null elements with a
			// NullPointerException.
			this.output = ImmutableList.copyOf(output);
			this.errors = ImmutableList.copyOf(errors);
		}

		/**
		 * Gets all output lines.
		 * 
		 * @return Output lines.
		 */
		public ImmutableList<String> getOutput() {
			// Returned as is; the list is immutable, so callers cannot alter this result.
			return output;
		}

		/**
		 * GEts all error lines.
		 * 
		 * @return Error lines.
		 */
		public ImmutableList<String> getErrors() {
			return errors;
		}

		/**
		 * Indicates result contains error lines.
		 * 
		 * @return True if error lines exist.
		 */
		public boolean hasErrors() {
			// Errors are judged by presence alone. Validation, configuration and throwIfErrors all
			// fail on a single error line.
			return !errors.isEmpty();
		}

		/**
		 * Indicates whether output lines exist.
		 *
		 * @return True if output lines exist.
		 */
		public boolean hasOutput() {
			// False is not a failure in itself: commands run with outputExpected false may print
			// nothing.
			return !output.isEmpty();
		}
	}

}
