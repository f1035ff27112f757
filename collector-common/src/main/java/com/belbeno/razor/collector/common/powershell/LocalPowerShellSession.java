package com.belbeno.razor.collector.common.powershell;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.belbeno.razor.collector.common.OperatingSystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of PowerShellSession using the end user's local PowerShell
 * installation.
 * 
 *
 */
public class LocalPowerShellSession implements PowerShellSession {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(LocalPowerShellSession.class);

	// Command execution timeout - if the process does not return within this
	// number of milliseconds of
	// starting to execute output commands, an exception will be thrown.
	private static final long COMMAND_TIMEOUT_MS = 60000L;

	// Time to give PowerShell to exit gracefully before destroying its process.
	private static final long EXIT_DELAY_MS = 2000L;

	// Time to sleep between when outputting data to the PowerShell process when
	// executing commands and reading
	private static final long COMMAND_SLEEP_DELAY_MS = 50L;

	// Sent to PowerShell to indicate that it should output a marker claiming
	// command completion (following
	// any output from executing the commands). The quotes make PowerShell
	// echo the marker text as a line on standard output.
	private static final String COMMAND_DONE_MARKER = "COMMAND COMPLETE";
	private static final String COMMAND_DONE_MARKER_CMD = "\"" + COMMAND_DONE_MARKER
			+ "\"";

	// This is the width passed to "$Host.UI.RawUI.BufferSize".
	private static final int MAX_COMMAND_OUTPUT_WIDTH = 1024;

	private final Process process;
	private final PrintWriter standardIn;
	private final InputStream standardOut;
	private final InputStream standardErr;

	// Used to assign new variable indexes in createVariableReference()
	private int variableCount = 0;

	/**
	 * Read once at the start of each executeCommands call, so a change takes effect from the next
	 * call.
	 */
	private boolean logCommands = true;

	/**
	 * The buffer is 1024 columns by 100 rows. Output wider than the width wraps onto further
	 * lines, so one value can come back as several lines.
	 */
	private static final String BUFFER_SIZE_COMMAND_FORMAT = "$Host.UI.RawUI.BufferSize = New-Object Management.Automation.Host.Size(%d,100)";

	/**
	 * Constructs a powershell session. Only valid on Windows platforms since the
	 * local PowerShell installation will be used.
	 * 
	 * @throws PowerShellException
	 *             On error.
	 */
	public LocalPowerShellSession() throws PowerShellException {

		Preconditions.checkState(OperatingSystemUtils.isWindows(),
				"LocalPowerShellSession can only be created on Windows systems");

		// Start the process
		ProcessBuilder builder = new ProcessBuilder("PowerShell.exe",
				// Keep process running after commands have been executed (so
				// more aren't required to be sent)
				"-NoExit",
				// Forces Windows PowerShell to run in Single-Threaded
				// Apartment mode
				"-Sta",
				// Read commands from the standard input stream rather than from
				// the Main()
				"-Command", "-");

		try {
			process = builder.start();
		} catch (IOException e) {
			throw new PowerShellException("Error launching PowerShell process",
					e);
		}

		// Auto-flush on println sends each command and the marker to PowerShell at once. Without
		// it they could stay in the writer's buffer while the loop waits for a reply.
		standardIn = new PrintWriter(process.getOutputStream(), true);
		standardOut = process.getInputStream();
		standardErr = process.getErrorStream();

		try {
			// Execute commands to ensure process is functional
			validateProcess();

			// Configure buffer size to allow very long lines to be output at once.
			configureProcess();
		} catch (PowerShellException | RuntimeException e) {
			process.destroy();
			throw e;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belbeno.razor.collector.common.powershell.PowerShellSession#
	 * executeCommands(boolean, java.lang.String[])
	 */
	@Override
	public CommandResults executeCommands(boolean outputExpected,
			String... commands) throws PowerShellException {

		// Delegate to list-based function
		return executeCommands(outputExpected, Arrays.asList(commands));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belbeno.razor.collector.common.powershell.PowerShellSession#
	 * executeCommands(boolean, java.util.List)
	 */
	@Override
	public CommandResults executeCommands(boolean outputExpected,
			List<String> commands) throws PowerShellException {

		Preconditions.checkState(isAlive(process), "PowerShell process is not running");

		ImmutableList.Builder<String> outputBuilder = ImmutableList.builder();
		ImmutableList.Builder<String> errorBuilder = ImmutableList.builder();
		// a line's first bytes wait here until its end arrives in a later poll
		StringBuilder outputLine = new StringBuilder();
		StringBuilder errorLine = new StringBuilder();

		try {
			// The same stopwatch is started and stopped around every command, so elapsed time
			// accumulates and the timeout covers the whole list rather than each command.
			Stopwatch stopwatch = Stopwatch.createUnstarted();

			// Output commands provided to PS one at a time and re-read the
			// stdout and stderr streams after each one
			// executes. Capture output and error lines until the next command
			// is executed
			boolean shouldLogCommand = shouldLogCommand();
			for (String command : commands) {
				stopwatch.start();

				if (shouldLogCommand) {
					LOGGER.debug("Executing PowerShell command: " + command);
				}
				// The marker is sent straight after the command, so PowerShell prints it only
				// after that command's output. Lines read before it belong to this command.
				standardIn.println(command);

				// Output the command complete marker
				standardIn.println(COMMAND_DONE_MARKER_CMD);

				boolean outputReceived = false;
				boolean commandMarkerReceived = false;
				boolean continueWaiting = true;

				while (continueWaiting
						&& stopwatch.elapsed(TimeUnit.MILLISECONDS) < COMMAND_TIMEOUT_MS) {

					// If data available from error stream, read all lines until
					// end of stream is reached
					if (standardErr.available() > 0) {

						// Any stderr data counts as output, so a command that writes only errors
						// still satisfies outputExpected.
						outputReceived = true;

						// readLine returns null both when no bytes remain and on a blank line.
						// Blank lines are therefore never recorded, and this pass ends at them.
						for (String line = readLine(standardErr, errorLine); line != null; line = readLine(standardErr, errorLine)) {

							if (shouldLogCommand) {
								LOGGER.debug("Received error line from executing "
										+ command);
								LOGGER.debug(line);
							}

							errorBuilder.add(line);

						} // Error stream EOF reached (no more lines until
							// something else is sent to it)
					}

					// If data available from output stream, read all lines
					// until end of stream is reached
					if (standardOut.available() > 0) {

						for (String line = readLine(standardOut, outputLine); line != null; line = readLine(standardOut, outputLine)) {

							// Indicate command complete if seen
							if (COMMAND_DONE_MARKER.equals(line)) {

								commandMarkerReceived = true;

							} else {

								if (shouldLogCommand) {
									LOGGER.debug("Received output line from executing "
											+ command);
									LOGGER.debug(line);
								}

								// Output was displayed.. record since
								// outputExpected may be false
								outputReceived = true;

								outputBuilder.add(line);

							}

						}

					}

					// Every polling pass sleeps 50 ms, so each command takes at least that long.
					Thread.sleep(COMMAND_SLEEP_DELAY_MS);

					// Decide whether to keep waiting for this command
					if (outputExpected) {

						if (outputReceived && commandMarkerReceived) {

							// We got all of the output we expected. No need to
							// wait anymore..
							continueWaiting = false;
						}

						// No output expected..
					} else if (commandMarkerReceived) {

						continueWaiting = false;
					}

				}

				stopwatch.stop();

				// Command timeout exceeded
				if (!commandMarkerReceived) {
					throw new PowerShellCommandTimeoutException(
							"Command timeout exceeded on command: " + command);
				}

			}
		} catch (IOException e) {
			throw new PowerShellException("Error communicating with PowerShell",
					e);
		} catch (InterruptedException e) {
			// Re-set thread interrupt
			LOGGER.warn(
					"Interrupted while executing PowerShell commands",
					e);
			// After an interrupt, the lines gathered so far are returned instead of throwing an
			// exception.
			Thread.currentThread().interrupt();
		}

		return new CommandResults(outputBuilder.build(), errorBuilder.build());
	}

	/**
	 * Never blocks: it stops at '\n' or when no bytes are available right now, and drops '\r'.
	 * Each byte becomes one char. A line not yet ended stays in sb and null is returned.
	 */
	private String readLine(InputStream reader, StringBuilder sb) throws IOException {

		while (reader.available() > 0) {
			int ch = reader.read();

			// Skip carriage returns
			if (ch == '\r') {
				continue;
			}

			// Return the line on newlines
			if (ch == '\n') {
				String line = sb.toString();
				sb.setLength(0);
				return line.isEmpty() ? null : line;
			}

			sb.append((char) ch);
		}

		return null;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belbeno.razor.collector.common.powershell.PowerShellSession#
	 * close()
	 */
	@Override
	public void close() throws IOException {

		// Don't bother if process has already been closed
		if (!isAlive(process)) {
			return;
		}

		boolean exited = false;

		try {

			// Send exit command and close all streams
			standardIn.println("exit");
			// "exit" is written before the streams close so PowerShell reads it. The process then
			// has up to 2 s to end.
			standardIn.close();
			standardOut.close();
			standardErr.close();

			// Allow a couple of seconds to exit
			exited = waitFor(process, EXIT_DELAY_MS, TimeUnit.MILLISECONDS);

		} catch (InterruptedException e) {

			// Just log and exit (the thread has been interrupted so we can't
			// wait on anything)
			LOGGER.warn(
					"Interrupted while waiting for PowerShell process to terminate",
					e);
			Thread.currentThread().interrupt();

		} finally {

			// If still running for some reason, destroy the process directly
			if (!exited) {
				// Also runs after an interrupt, so the process is destroyed whenever it was not
				// seen to exit.
				process.destroy();
			}
		}
	}

	// Helper function to determine if a process is still running
	private boolean isAlive(Process process) {

		try {
			// exitValue throws IllegalThreadStateException while the process is still running.
			process.exitValue();
			return false;
		} catch (IllegalThreadStateException e) {
			return true;
		}

	}

	// Waits up to the given timeout for the process to exit
	private boolean waitFor(Process process, long timeout, TimeUnit timeUnit)
			throws InterruptedException {

		Stopwatch stopWatch = Stopwatch.createStarted();

		// The do-while checks at least once, so a zero timeout still reports a process that has
		// already exited.
		do {

			if (!isAlive(process)) {
				return true;
			}
			Thread.sleep(COMMAND_SLEEP_DELAY_MS);

		} while (stopWatch.elapsed(timeUnit) < timeout);
		return false;
	}

	/**
	 * Runs during construction. It expects "test" echoed as the first output line and no error
	 * lines.
	 */
	private void validateProcess() throws PowerShellException {
		// Execute a command and make sure we don't throw an exception or receive
		// an empty result
		CommandResults result = executeCommands(true, "\"test\"");
		Preconditions.checkState(!result.hasErrors(), "Error executing process validation command: "
				+ result.getErrors());
		Preconditions.checkState(result.getOutput().get(0).equals("test"),
				"Error executing process validation command");
	}

	private void configureProcess() throws PowerShellException {

		String bufferSizeCommand = String.format(BUFFER_SIZE_COMMAND_FORMAT,
				MAX_COMMAND_OUTPUT_WIDTH);

		// No output is expected here, so only the marker and the absence of errors are checked.
		CommandResults result = executeCommands(false, bufferSizeCommand);
		if (result.hasErrors()) {
			throw new PowerShellException(
					"Error executing process configuration command: "
							+ result.getErrors());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belbeno.razor.collector.common.powershell.PowerShellSession#
	 * createVariableReference(java.lang.String)
	 */
	@Override
	public String createVariableReference(String variablePrefix) {

		// One counter serves every prefix: "credential" then "computer" give "$credential_0", then
		// "$computer_1". Names stay unique within the session.
		return String.format("$%s_%s", variablePrefix, variableCount++);

	}

	@Override
	public boolean setLogCommands(boolean logCommands) {
		if (this.logCommands != logCommands) {
			this.logCommands = logCommands;
			// Always returns the previous value; when nothing changed, the argument already equals
			// it.
			return !logCommands; // Return previous setting
		}
		return logCommands; // not changed
	}

	/**
	 * Commands are logged only when both the session flag and the DEBUG level allow it.
	 */
	private boolean shouldLogCommand() {
		return logCommands && LOGGER.isDebugEnabled();
	}

}
