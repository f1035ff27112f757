package com.belbeno.razor.collector.common.powershell.wmi;

import com.belbeno.razor.collector.common.powershell.PowerShellException;
import com.belbeno.razor.collector.common.powershell.PowerShellSession;

/**
 * Power shell reference to a remote Win32_TimeZone
 *
 */
public final class Win32TimeZone extends WmiObject {
	
	/**
	 * No WHERE clause; the property getters read from whatever this single query returned.
	 */
	private static final String QUERY = "SELECT * FROM Win32_TimeZone";

	private Win32TimeZone(PowerShellSession session) {
		super("win32TimeZone", session);
	}
	
	/**
	 * Query for (instantiate) the remote Win32_TimeZone
	 * 
	 * @param remoteParams source of authentication credentials to use
	 * @return reference to the query object for this instance
	 * @throws PowerShellException for any errors
	 */
	public static Win32TimeZone queryForRemoteTimeZone(RemoteParams remoteParams) 
		throws PowerShellException {
		
		Win32TimeZone timeZone = new Win32TimeZone(remoteParams.getSession());
		timeZone.queryForRemoteWmiObject(QUERY, remoteParams);
		return timeZone;
	}
	
	/**
	 * @return the Bias property
	 * @throws PowerShellException for any errors
	 */
	public int getBias() throws PowerShellException {
		// Integer.parseInt throws NumberFormatException if the returned text is empty or not an
		// integer.
		return Integer.parseInt(getPropertyValue("Bias"));
	}
	
	/**
	 * @return the DaylightBias property
	 * @throws PowerShellException for any errors
	 */
	public int getDaylightBias() throws PowerShellException {
		// Same parsing as getBias, with the same failure on non-numeric text.
		return Integer.parseInt(getPropertyValue("DaylightBias"));
	}
	
	/**
	 * @return the Description property
	 * @throws PowerShellException for any errors
	 */
	public String getDescription() throws PowerShellException {
		return getPropertyValue("Description");
	}
	
	/**
	 * @return the DaylightName property
	 * @throws PowerShellException for any errors
	 */
	public String getDaylightName() throws PowerShellException {
		return getPropertyValue("DaylightName");
	}
	
	/**
	 * @return the StandardName property
	 * @throws PowerShellException for any errors
	 */
	public String getStandardName() throws PowerShellException {
		return getPropertyValue("StandardName");
	}

}
