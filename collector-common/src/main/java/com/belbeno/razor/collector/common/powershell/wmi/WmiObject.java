package com.belbeno.razor.collector.common.powershell.wmi;

import static com.google.common.base.Preconditions.checkNotNull;

import com.belbeno.razor.collector.common.powershell.PowerShellException;
import com.belbeno.razor.collector.common.powershell.PowerShellSession;
import com.belbeno.razor.collector.common.powershell.PowerShellUtils;
import com.belbeno.razor.collector.common.powershell.ReferenceObject;

/**
 * Power shell reference to a WMI object
 *
 */
abstract class WmiObject extends ReferenceObject {
	
	
	private static final String GET_PROPERTY_COMMAND_FORMAT = "%s.%s";
	private static final String SET_PROPERTY_COMMAND_FORMAT = "%s.%s = %s";
	/**
	 * Only the ReturnValue member of the method's result is read, so the method must return an
	 * object that has one.
	 */
	private static final String EXECUTE_METHOD_COMMAND_FORMAT = "%s.%s.ReturnValue";
	/**
	 * -List returns the class definition rather than its instances, which is what static methods
	 * such as Create need.
	 */
	private static final String REMOTE_GET_OBJECT_COMMAND_FORMAT = "%s = Get-WmiObject -Class '%s' -Namespace '%s' -ComputerName '%s' -Credential %s -List";
	/**
	 * Unlike the other two, this command has no -Namespace; the query's class must resolve in the
	 * default namespace.
	 */
	private static final String REMOTE_QUERY_OBJECT_COMMAND_FORMAT = "%s = Get-WmiObject -query '%s' -ComputerName '%s' -Credential %s";
	/**
	 * CreateInstance on the class object yields a new, blank instance held in this object's
	 * variable.
	 */
	private static final String REMOTE_INSTANTIATE_OBJECT_COMMAND_FORMAT = "%s = (Get-WmiObject -Class '%s' -Namespace '%s' -ComputerName '%s' -Credential %s -List).CreateInstance()";

	public WmiObject(String variablePrefix, PowerShellSession session) {
		super(variablePrefix, session);
	}
	
	/**
	 * Safely retrieve a property value of this object. No assumption is made on the data type
	 * 
	 * @param propertyKey the key to the property
	 * @return the string encoded value of the property
	 * @throws PowerShellException for any errors
	 */
	protected String getPropertyValue(String propertyKey) throws PowerShellException {
		
		String command = String.format(GET_PROPERTY_COMMAND_FORMAT, this.getVariable(), checkNotNull(propertyKey, "propertyKey"));
		return PowerShellUtils.getSingleResult(this.getSession(), "Error retrieving object property: " + command, command);
	}
	
	/**
	 * Set a property value of this object
	 * 
	 * @param propertyKey the key to the desired property
	 * @param propertyValue the new value to set - null is set as $null. A ReferenceObject is set 
	 * 						by its variable, a String as a quoted literal, anything else by its 
	 * 						string form
	 * @throws PowerShellException for any errors
	 */
	protected void setPropertyValue(String propertyKey, Object propertyValue) throws PowerShellException {
		
		String encodedPropValue = null;
		// null is checked first; without it the final branch would call toString on null.
		if (propertyValue == null) {
			encodedPropValue = "$null";
		} else if (propertyValue instanceof ReferenceObject) {
			// Assigns the other object's session variable, so both must share this session.
			encodedPropValue = ((ReferenceObject)propertyValue).getVariable();
		} else if (propertyValue instanceof String) {
			// Strings become single-quoted literals with embedded quotes escaped; every other type
			// falls through to its toString text.
			encodedPropValue = "'" + PowerShellUtils.escapeSingleQuotes(propertyValue.toString()) + "'";
		} else {		
			encodedPropValue = propertyValue.toString();
		}
		
		String command = String.format(SET_PROPERTY_COMMAND_FORMAT, this.getVariable(), checkNotNull(propertyKey, "propertyKey"), encodedPropValue);
		PowerShellUtils.executeAndThrowOnErrors(false, this.getSession(), "Error setting object property: " + command, command);
	}

	/**
	 * Execute a method on this power shell object
	 * 
	 * @param methodWithParams the method to be executed including any parameters
	 * @return the result value (result is constructed by power shell with ReturnValue member)
	 * @throws PowerShellException for any errors
	 */
	protected String executeMethod(String methodWithParams) throws PowerShellException {
		
		String command = String.format(EXECUTE_METHOD_COMMAND_FORMAT, this.getVariable(), checkNotNull(methodWithParams, "methodWithParams"));
		return PowerShellUtils.getSingleResult(this.getSession(), "Error executing command: " + command, command);
	}

	/**
	 * Assign this object a remote ref for the specified WMI class
	 * 
	 * @param wmiClassName the name of the desired WMI class
	 * @param namespace the namespace to access for the WMI class (ie. ROOT\CIMV2)
	 * @param remoteParams the meta-data for the remote access
	 * @throws PowerShellException for any errors
	 */
	protected void getRemoteWmiObject(String wmiClassName, String namespace, RemoteParams remoteParams) 
		throws PowerShellException {
		
		checkNotNull(wmiClassName, "wmiClassName");
		checkNotNull(namespace, "namespace");
		checkNotNull(remoteParams, "remoteParams");
		// The command names the credential by its session variable, so it must belong to the same
		// session as this object.
		PowerShellUtils.verifySameSession(this, remoteParams.getCredential());
		
		initializeVariable(String.format(
				REMOTE_GET_OBJECT_COMMAND_FORMAT,
				this.getVariable(), wmiClassName, namespace, remoteParams.getTargetComputer(), remoteParams.getCredential().getVariable()));
	}
	

	/**
	 * Assign this object a remote ref for the result of the specified query
	 * 
	 * @param wqlQuery query to perform
	 * @param remoteParams the meta-data for the remote access
	 * @throws PowerShellException for any errors
	 */
	protected void queryForRemoteWmiObject(String wqlQuery, RemoteParams remoteParams) 
		throws PowerShellException {
		
		checkNotNull(wqlQuery, "wqlQuery");
		checkNotNull(remoteParams, "remoteParams");
		PowerShellUtils.verifySameSession(this, remoteParams.getCredential());
		
		initializeVariable(String.format(
				REMOTE_QUERY_OBJECT_COMMAND_FORMAT,
				this.getVariable(), PowerShellUtils.escapeSingleQuotes(wqlQuery), remoteParams.getTargetComputer(), remoteParams.getCredential().getVariable()));
	}
	

	/**
	 * Assign this object a remote ref for a new instance of the specified WMI class
	 * 
	 * @param wmiClassName the name of the desired WMI class
	 * @param namespace the namespace to access for the WMI class (ie. ROOT\CIMV2)
	 * @param remoteParams the meta-data for the remote access
	 * @throws PowerShellException for any errors
	 */
	protected void instantiateRemoteWmiObject(String wmiClassName, String namespace, RemoteParams remoteParams) 
		throws PowerShellException {
		
		checkNotNull(wmiClassName, "wmiClassName");
		checkNotNull(namespace, "namespace");
		checkNotNull(remoteParams, "remoteParams");
		PowerShellUtils.verifySameSession(this, remoteParams.getCredential());
		
		initializeVariable(String.format(
				REMOTE_INSTANTIATE_OBJECT_COMMAND_FORMAT,
				this.getVariable(), wmiClassName, namespace, remoteParams.getTargetComputer(), remoteParams.getCredential().getVariable()));
	}
	
}
