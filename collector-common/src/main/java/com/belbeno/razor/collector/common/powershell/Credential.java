package com.belbeno.razor.collector.common.powershell;

import com.google.common.base.Preconditions;

/**
 * Represents a PSCredential instance.
 * 
 *
 */
public final class Credential extends ReferenceObject {

	private final String account;
	private final String domain;

	private static final String INIT_COMMAND_FORMAT = "%s = New-Object -Type System.Management.Automation.PSCredential -ArgumentList \"%s\\%s\", (ConvertTo-SecureString -String \"%s\" -AsPlainText -Force)";

	private Credential(PowerShellSession session, String account, String domain) {
		super("credential", session);
		this.account = Preconditions.checkNotNull(account, "account");
		this.domain = Preconditions.checkNotNull(domain, "domain");

	}

	/**
	 * Creates a new credential object.
	 * 
	 * @param session
	 *            Session.
	 * @param account
	 *            Account to run as.
	 * @param domain
	 *            Domain to run in.
	 * @param password
	 *            Password for account.
	 * @return Credential .
	 * @throws PowerShellException
	 *             On error.
	 */
	public static Credential create(PowerShellSession session, String account,
			String domain, final String password) throws PowerShellException {

		// Command logging is disabled so the password is not written to the log
		try {
			// Logging stays off for every command in this block, including the null
			// check, so the password never reaches the debug log.
			session.setLogCommands(false);

			Credential credential = new Credential(session, account, domain);

			// Runs with no output expected. Any error line throws before the null
			// check runs.
			credential.initializeVariable(
					String.format(INIT_COMMAND_FORMAT, credential.getVariable(),
							escapeForDoubleQuotes(domain),
							escapeForDoubleQuotes(account), escapeForDoubleQuotes(password)));

			// Check to make sure this guy initialized
			if (credential.isNull()) {
				throw new PowerShellException(
						"Unknown error creating credential - result is null");
			}

			return credential;
		} finally {
			session.setLogCommands(true);
		}
	}

	// Escapes the characters that are special inside a double-quoted PowerShell string
	private static String escapeForDoubleQuotes(String value) {
		if (value == null) {
			return null;
		}
		// Backticks are doubled first so the backticks added by the later replacements are not
		// doubled again; e.g. a"b$c becomes a`"b`$c.
		return value.replace("`", "``").replace("\"", "`\"").replace("$", "`$");
	}

	public String getAccount() {
		return account;
	}

	public String getDomain() {
		return domain;
	}

}
