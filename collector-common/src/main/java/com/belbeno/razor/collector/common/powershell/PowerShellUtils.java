package com.belbeno.razor.collector.common.powershell;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Static utility methods for use when writing PowerShell 'wrapper' objects in JAVA.
 * 
 *
 */
public final class PowerShellUtils {

	/**
	 * Ensures that all ReferenceObjects are members of the same
	 * PowerShellSession.
	 * 
	 * @param objects
	 *            Objects.
	 */
	public static void verifySameSession(ReferenceObject... objects) {

		// Fewer than two objects is rejected rather than ignored, since there would be nothing to
		// compare.
		if (objects.length < 2) {
			throw new IllegalArgumentException(
					"At least two references must be supplied");
		}

		PowerShellSession firstSession = objects[0].getSession();

		for (int i = 1; i < objects.length; i++) {
			// Every session is compared with the first one's equals, so the first object's session
			// must not be null.
			if (!firstSession.equals(objects[i].getSession())) {
				throw new IllegalArgumentException(
						"ReferenceObjects associated with different sessions");
			}
		}
	}

	/**
	 * Checks the result set for errors and, if they exist, constructs a
	 * PowerShellCommandException using the passed message.
	 * 
	 * @param message
	 *            Prefix to standard exception message.
	 * @param results
	 *            Results.
	 * @throws PowerShellCommandException
	 *             If errors in result set.
	 */
	public static void throwIfErrors(String message,
			PowerShellSession.CommandResults results)
					throws PowerShellCommandException {

		if (results.hasErrors()) {
			// Errors take priority: any error line throws, even if output was also produced.
			throw new PowerShellCommandException(message, results);
		}
	}

	/**
	 * Executes the supplied command and then calls
	 * {@link #throwIfErrors(String, com.belbeno.razor.collector.common.powershell.PowerShellSession.CommandResults)}
	 * on the result set.
	 * 
	 * @param outputExpected
	 *            See
	 *            {@link com.belbeno.razor.collector.common.powershell.PowerShellSession#executeCommands(boolean, String[])}.
	 * @param session
	 *            Session.
	 * @param errorMessage
	 *            Message if any errors are detected.
	 * @param commands
	 *            Command to execute and then check.
	 * @return Output lines from command execution.
	 * @throws PowerShellException
	 *             An exception is thrown if any errors are seen.
	 */
	public static ImmutableList<String> executeAndThrowOnErrors(
			boolean outputExpected, PowerShellSession session,
			String errorMessage, List<String> commands)
					throws PowerShellException {

		PowerShellSession.CommandResults results = session.executeCommands(outputExpected,
				commands);
		throwIfErrors(errorMessage, results);

		return results.getOutput();
	}

	/**
	 * Executes the supplied commands and then calls
	 * {@link #throwIfErrors(String, com.belbeno.razor.collector.common.powershell.PowerShellSession.CommandResults)}
	 * on the result set.
	 * 
	 * @param outputExpected
	 *            See
	 *            {@link com.belbeno.razor.collector.common.powershell.PowerShellSession#executeCommands(boolean, String[])}.
	 * @param session
	 *            Session.
	 * @param errorMessage
	 *            Message if any errors are detected.
	 * @param commands
	 *            Commands to execute and then check.
	 * @return Output lines from command execution.
	 * @throws PowerShellException
	 *             An exception is thrown if any errors are seen.
	 */
	public static ImmutableList<String> executeAndThrowOnErrors(
			boolean outputExpected, PowerShellSession session,
			String errorMessage, String... commands)
					throws PowerShellException {

		PowerShellSession.CommandResults results = session.executeCommands(outputExpected,
				commands);
		throwIfErrors(errorMessage, results);

		return results.getOutput();
	}

	/**
	 * Executes the supplied command and then calls
	 * {@link #throwIfErrors(String, com.belbeno.razor.collector.common.powershell.PowerShellSession.CommandResults)}
	 * on the result set. The result set is required to have one line, which
	 * is returned.
	 * 
	 * @param session
	 *            Session.
	 * @param errorMessage
	 *            Message if any errors are detected.
	 * @param commands
	 *            Command to execute and then check.
	 * @return Output lines from command execution.
	 * @throws PowerShellException
	 *             An exception is thrown if any errors are seen.
	 */
	public static String getSingleResult(PowerShellSession session,
			String errorMessage, String... commands)
					throws PowerShellException {

		// outputExpected is true, so this waits for output as well as the marker. Exactly one line
		// is required, so an empty result or a value wrapped onto two lines throws.
		ImmutableList<String> results = executeAndThrowOnErrors(true, session,
				errorMessage, commands);

		if (results.size() != 1) {
			throw new PowerShellException(
					"Expected single result, got: " + results);
		}

		return results.get(0);
	}


	/**
	 * Checks a single string value returned by a PowerShell command.
	 * 
	 * @throws PowerShellResultException
	 *             On error.
	 */
	public static void checkResultValue(String result, String expected,
			String errorMessage) throws PowerShellException {
		checkResultValue(result, expected, errorMessage, Collections.emptyMap());
	}

	/**
	 * Checks a single string value returned by a PowerShell command.
	 * 
	 * @throws PowerShellResultException
	 *             On error.
	 */
	public static void checkResultValue(String result, String expected,
			String errorMessage, Map<String, String> errorCodeToReason)
					throws PowerShellException {

		// Only the expected value is matched ignoring case; e.g. "true" matches expected "True".
		// The errorCodeToReason lookup is exact. A null result never matches and falls through to
		// the map lookup.
		if (expected.equalsIgnoreCase(result)) {
			return;
		}

		if (errorCodeToReason.containsKey(result)) {

			throw new PowerShellResultException(
					errorMessage + ": " + errorCodeToReason.get(result));
		}

		throw new PowerShellResultException(
				errorMessage + ": Unknown result value: " + result);
	}


	/**
	 * Gets the passed string as a properly-delimited PowerShell string, or
	 * $null if null is passed.
	 * 
	 * @param value
	 *            Value.
	 * @return Representation of value for PowerShell command writing.
	 */
	public static String getOptionalStringValue(String value) {

		// An unquoted $null is PowerShell's null literal. Any other value, even an empty one,
		// becomes a quoted string; e.g. it's becomes 'it''s'.
		if (value == null) {
			return "$null";
		}

		// Inside a single-quoted PowerShell string a quote is escaped by doubling it
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Escapes all single quotes in a string by prefixing them with a backtick.
	 * 
	 * @param value
	 *            String value to escape.
	 * @return Escaped value.
	 */
	public static String escapeSingleQuotes(String value) {

		return value.replaceAll("'", "`'");
	}

	/**
	 * Returns a bitmask from the given list of values. All bits individually
	 * represented in the list are OR'd together.
	 * 
	 * @param flags
	 *            Flag values.
	 * @return Flag bitmask.
	 */
	public static long getBitMask(Iterable<? extends BitFlag> flags) {

		// Empty input gives 0. Duplicate or overlapping flags do no harm because OR is idempotent;
		// e.g. flags 1, 4, 4 give 5.
		long mask = 0L;
		for (BitFlag flag : flags) {
			mask |= flag.getFlag();
		}

		return mask;
	}

	/**
	 * Only static helpers; the private constructor blocks instances.
	 */
	private PowerShellUtils() {
		// Can't instantiate
	}
}
