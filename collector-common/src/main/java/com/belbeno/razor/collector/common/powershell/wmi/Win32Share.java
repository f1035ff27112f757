package com.belbeno.razor.collector.common.powershell.wmi;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableMap;
import com.belbeno.razor.collector.common.powershell.PowerShellException;
import com.belbeno.razor.collector.common.powershell.PowerShellSession;
import com.belbeno.razor.collector.common.powershell.PowerShellUtils;

/**
 * Power shell reference to a remote Win32_Share
 * 
 * To use As a data object when creating a remote share
 *
 */
public final class Win32Share extends WmiObject {

	/**
	 * WQL single-quoted string literal; callers pass the name through escapeWqlString first so a
	 * quote in the name cannot end the literal.
	 */
	private static final String SHARE_QUERY_FORMAT = "SELECT * FROM Win32_Share WHERE Name = '%s'";
	
	/**
	 * Codes are long because the admin variants set the high bit, which is outside positive int
	 * range: DISK_DRIVE_ADMIN is 0x80000000 + 0 = 2147483648.
	 */
	public enum Type {
		
		DISK_DRIVE(0L), PRINT_QUEUE(1L), DEVICE(2L), IPC(3L),
		DISK_DRIVE_ADMIN(0x80000000L), PRINT_QUEUE_ADMIN(0x80000001L), DEVICE_ADMIN(0x80000002L), IPC_ADMIN(0x80000003L);
		
		private final long value;
		
		private Type(long value) {
			this.value = value;
		}

		public long getValue() {
			return value;
		}
	}
	
	

	private Win32Share(PowerShellSession session) {
		super("win32Share", session);
	}
	
	/**
	 * Obtain a remote Win32_Share class
	 * 
	 * @param remoteParams source of authentication credentials to use
	 * @return reference to the instantiated object
	 * @throws PowerShellException for any errors
	 */
	public static Win32Share getRemoteShare(RemoteParams remoteParams) throws PowerShellException {
		// Gets the Win32_Share class itself (via -List), not an instance, so Create can be called
		// on it.
		Win32Share share = new Win32Share(remoteParams.getSession());
		share.getRemoteWmiObject("Win32_Share", "ROOT\\CIMV2", remoteParams);
		// The class lookup can finish without error yet leave the variable empty; that case is
		// turned into an exception here.
		if (share.isNull()) {
			throw new PowerShellException("Unknown error retrieving Win32_Share - result is null");
		}
		return share;
	}
	
	/**
	 * Query for an existing remote Win32_Share
	 * 
	 * @param remoteParams source of authentication credentials to use
	 * @param shareName name of the Win32_Share to query for
	 * @return reference to the query for this instance
	 * @throws PowerShellException for any errors
	 */
	public static Win32Share queryForRemoteShare(RemoteParams remoteParams, String shareName) 
		throws PowerShellException {
		
		Win32Share share = new Win32Share(remoteParams.getSession());
		// The name is escaped for WQL here, and the whole query is escaped again for the
		// PowerShell literal in queryForRemoteWmiObject.
		String shareQuery = String.format(SHARE_QUERY_FORMAT, escapeWqlString(checkNotNull(shareName, "shareName")));
		share.queryForRemoteWmiObject(shareQuery, remoteParams);
		return share;
	}
	
	private static String escapeWqlString(String value) {
		// Backslashes must be doubled before quotes are escaped; otherwise the backslash added in
		// front of each quote would be doubled too. Example: O'Neil becomes O\'Neil.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	
	/**
	 * Keys are strings because executeMethod returns ReturnValue as text.
	 */
	private static final ImmutableMap<String, String> CREATE_METHOD_RESULT_CODES = new ImmutableMap.Builder<String, String>()
		.put("0", "Success")
		.put("2", "Access Denied")
		.put("8", "Unknown Failure")
		.put("9", "Invalid Name")
		.put("10", "Invalid Level")
		.put("21", "Invalid Parameter")
		.put("22", "Duplicate Share")
		.put("23", "Redirected Path")
		.put("24", "Unknown Device or Directory")
		.put("25", "Net Name Not Found")
		.build();
	/**
	 * Positional arguments to Create; the fourth and sixth are always passed as $null, and
	 * description and descriptor go in unquoted.
	 */
	private static final String CREATE_COMMAND_FORMAT = "Create('%s', '%s', %d, $null, %s, $null, %s)";
	
	/**
	 * Create a new Windows share
	 * 
	 * @param path the local path (on the remote system) for the share
	 * @param shareName the name of the share
	 * @param type the type of share
	 * @param description optional description of the share
	 * @param securityDescriptor wrapper for the optional security identity and permissions
	 * @throws PowerShellException if any errors
	 */
	public void create(String path, String shareName, Type type, String description, Win32SecurityDescriptor securityDescriptor) 
		throws PowerShellException {
		checkNotNull(path, "path");
		checkNotNull(shareName, "shareName");
		checkNotNull(type, "type");
		checkNotNull(securityDescriptor, "securityDescriptor");
		// The command refers to the descriptor by its variable name, so it must live in this
		// object's session.
		PowerShellUtils.verifySameSession(this, securityDescriptor);
		
		// path and share name go into single-quoted PowerShell literals
		String command = String.format(CREATE_COMMAND_FORMAT, PowerShellUtils.escapeSingleQuotes(path), PowerShellUtils.escapeSingleQuotes(shareName), type.getValue(), PowerShellUtils.getOptionalStringValue(description), securityDescriptor.getVariable());
		String result = executeMethod(command);
		PowerShellUtils.checkResultValue(result, "0", String.format("Error creating share %s -> %s: ", path, shareName), CREATE_METHOD_RESULT_CODES);
	}
	
	/**
	 * @return the Name property of this Win32_Share
	 * @throws PowerShellException if any errors
	 */
	public String getName() throws PowerShellException {
		return getPropertyValue("Name");
	}
	
	/**
	 * @return the Path property of this Win32_Share
	 * @throws PowerShellException if any errors
	 */
	public String getPath() throws PowerShellException {
		return getPropertyValue("Path");
	}
	
	/**
	 * @return the Description property of this Win32_Share
	 * @throws PowerShellException if any errors
	 */
	public String getDescription() throws PowerShellException {
		return getPropertyValue("Description");
	}

}
