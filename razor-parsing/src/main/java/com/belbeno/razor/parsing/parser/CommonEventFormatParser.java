package com.belbeno.razor.parsing.parser;

import com.google.common.collect.Maps;
import com.belbeno.cef.formatter.CefFormatter;
import com.belbeno.cef.formatter.CefMessage;
import com.belbeno.razor.parsing.data.ParsingRule;
import com.belbeno.razor.parsing.data.RawValues;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.springframework.stereotype.Component;

/**
 * Parsing rule wrapper for the Common Event Format (CEF)
 */
@Component
public class CommonEventFormatParser extends AbstractParser<CommonEventFormatParser.Config> {
	
  private static final String CEF_DATETIME = "cefDatetime";
  private static final String CEF_HOSTNAME = "cefHostname";
  private static final String PREFIX = "prefix";
  private static final String EXTENSION = "extension";
  private static final String DEFAULT = "defaultValues";
  private static final String VERSION = "version";
  private static final String DEVICE_VENDOR = "deviceVendor";
  private static final String DEVICE_PRODUCT = "deviceProduct";
  private static final String DEVICE_VERSION = "deviceVersion";
  private static final String SIGNATURE_ID = "signatureId";
  private static final String NAME = "name";
  private static final String SEVERITY = "severity";

	
	public CommonEventFormatParser() {
		super(Config.class, ParsingRule.Type.CEF);
	}
	
	
	/**
	 * Extract raw values according to the rule associated with the specified configuration.
	 * @param config	configuration POJO
	 * @param rawEvent	raw event string
	 * @return RawValues
	 */
	@Override
	public RawValues extract(Config config, String rawEvent) {
		CefMessage message = CefFormatter.parse(rawEvent);
		// The switch field and cases are only consulted after the top-level mapping has been
		// applied.
		return getRawValues(message, config.getMessageMapping(), config.getSwitchField(), config.getCases(), config.defaultCase);
	}
	
	/**
	 * Generate a RawValues object from a CefMessage object.
	 * @param message	CEF message with which to generate a RawValues object
	 * @param messageMapping maps the fields of the cef message prefix and extension into raw values
	 * @return RawValues
	 */
	private static RawValues getRawValues(CefMessage message, Map<String, Map<String, List<String>>> messageMapping, 
			String switchField, Map<String, CefCase> cases, CefCase defaultCase){

		RawValues.Builder values = RawValues.builder();
		extractRawValues(values, getMessageFieldMap(message), messageMapping);

		// The switch field is looked up only among values from the top-level mapping, so it must
		// be mapped there to select a case.
		RawValues extractedSoFar = values.build();
		CefCase messageCase = getCefCase(cases, extractedSoFar, switchField, defaultCase);

		// Without a usable case, the top-level mapped values are returned with the top-level
		// default values.
		if( !caseIsValid(messageCase) ){
			values.addAllIfAbsent(addDefaultValues(messageMapping.get(DEFAULT)));
			return values.build();
		}
		
		// Case values go into the same builder after the top-level values for the same message.
		extractRawValues(values, getMessageFieldMap(message), messageCase.getMessageMapping());
		
		// Top-level defaults are added before case defaults, so they take precedence for a field
		// set in both.
		values.addAllIfAbsent(addDefaultValues(messageMapping.get(DEFAULT)));
		values.addAllIfAbsent(addDefaultValues(messageCase.getDefaultValues()));

		return values.build();
	}
	
	/**
	 * @param Map of cases
	 * @param RawValues which provide the fields to be used for switching 
	 * @param Name of the field that is to be used for switching
	 * @return CefCase that should be used, if any
	 */
	private static CefCase getCefCase(Map<String, CefCase> cases, RawValues extractedSoFar, String switchField, CefCase defaultCase){
		// The default case (possibly null) is used when the switch field was not extracted, when
		// no cases are configured, or when no case matches.
		CefCase caseToUse = null;		

		if( extractedSoFar.hasField(switchField) && cases != null){
			String switchRawValue = extractedSoFar.get(switchField);
			caseToUse = chooseCefCase(switchRawValue, cases, defaultCase);
		}else if( defaultCase != null ){
			caseToUse = defaultCase ;
		}
		return caseToUse;
	}
	
	/**
	 * @param CefCase that we wish to check is valid
	 * @return boolean 
	 */
	private static boolean caseIsValid(CefCase cefCase){
		// A case with default values but no message mapping is treated as no case at all.
		if (cefCase == null){
			return false;
		} else if (cefCase.getMessageMapping() != null){
			return true;
		}
		return false;
	}
	
	/**
	 * Builds up a RawValues.Builder with values mapped from a CEF message.
	 * @param values RawValues.Builder to be filled
	 * @param Map that holds the CEF Message
	 * @param Mapping in the form: prefix/extension -> cef_field -> raw_field
	 */
	private static void extractRawValues(RawValues.Builder values, Map<String, Map<String, String>> messageMapping, Map<String, Map<String, List<String>>> ruleMapping){
		// Only the "prefix" and "extension" sections are read; other keys, such as
		// "defaultValues", are ignored here.
		addRawValues(values, PREFIX, ruleMapping, messageMapping);
		addRawValues(values, EXTENSION, ruleMapping, messageMapping);
	}
	
	/**
	 * Helper method for extractRawValues, adds all RawValues fields from a given type (prefix or extension) into a RawValues Builder.
	 * @param values RawValues.Builder to be filled
	 * @param Key to determine prefix from extension
	 * @param Mapping in the form: prefix/extension -> cef_field -> raw_field
	 * @param Map that holds the CEF Message
	 */
	private static void addRawValues(RawValues.Builder values, String primaryKey, Map<String, Map<String, List<String>>> ruleMapping, Map<String, Map<String, String>> messageMapping){
	  
	  // A section absent from the rule mapping contributes nothing. A CEF field missing from the
	  // message is skipped, and one CEF field may feed several raw fields.
	  if (ruleMapping.containsKey(primaryKey)) {
		for(Entry<String, List<String>> entry : ruleMapping.get(primaryKey).entrySet()){
			if (messageMapping.get(primaryKey).containsKey(entry.getKey())){
				for (String rawField: entry.getValue()){
					values.add(rawField, messageMapping.get(primaryKey).get(entry.getKey()));
				}
			}
		}
	  } else {
	    return;
	  }
	}
	
	/**
	 * @param Map of <raw fields> to <list of values>
	 * @return RawValues
	 */
	private static RawValues addDefaultValues(Map<String, List<String>> defaultMapping){
		RawValues.Builder builder = RawValues.builder();
		
		// A null default mapping yields empty values.
		if( defaultMapping != null ){for(Entry<String, List<String>> item : defaultMapping.entrySet()){
				builder.addAll(item.getKey(), item.getValue());
			} 
		}
		
		return builder.build();
	}

	/**
	 * @param switchRawValue raw value of a CEF field which was stipulated to switch on
	 * @param cases Map of cases
	 * @param defaultCase case to use when no case matches
	 * @return CefCase that should be used
	 * (the default case if no case matches the switch value)
	 */
	private static CefCase chooseCefCase(String switchRawValue, Map<String, CefCase> cases, CefCase defaultCase){
		
		// The switch value must match a case key exactly.
		if(cases.containsKey(switchRawValue)){
			return cases.get(switchRawValue);
		} else {
			return defaultCase;
		}

	}

	/**
	 * @param message	CEF message with which to generate a RawValues object
	 * @return Map of field types (prefix/extension) to field map <field_name> -> <string value>
	 */
	private static Map<String, Map<String, String>> getMessageFieldMap(CefMessage message){
		// Section keys match those in the rule mapping so both can be walked with the same key.
		Map<String, Map<String, String>> messageMap = Maps.newHashMap();
		Map<String, String> prefixMap = Maps.newHashMap(buildPrefixMap(message));
		// cefDatetime and cefHostname exist only when the message has a header, so mappings on
		// them yield nothing otherwise.
		if(message.getHeader() != null){
		  prefixMap.put(CEF_DATETIME, message.getHeader().getTimestamp());
		  prefixMap.put(CEF_HOSTNAME, message.getHeader().getCefHost());
		}
		messageMap.put(PREFIX, prefixMap);
		messageMap.put(EXTENSION, message.getExtension().getFieldMap());
		return messageMap;
	}
	
	/**
	 * @param message	CEF message with which to generate a RawValues object
	 * @return Map  <field_name> -> <string value>
	 */
	private static Map<String, String> buildPrefixMap(CefMessage message){
		Map<String, String> fieldMapping = Maps.newHashMap();
		// These keys are the CEF field names that rule mappings use under "prefix"; version and
		// severity are stored as strings.
		fieldMapping.put(VERSION, String.valueOf(message.getVersion()));
		fieldMapping.put(DEVICE_VENDOR, message.getDeviceVendor());
		fieldMapping.put(DEVICE_PRODUCT, message.getDeviceProduct());
		fieldMapping.put(DEVICE_VERSION, message.getDeviceVersion());
		fieldMapping.put(SIGNATURE_ID, message.getSignatureId());
		fieldMapping.put(NAME, message.getName());
		fieldMapping.put(SEVERITY, String.valueOf(message.getSeverity()));
		return fieldMapping;
	}
	
	/**
	 * Config shape: messageMapping is section ("prefix"/"extension") -> CEF field -> raw field
	 * names, plus an optional "defaultValues" entry of raw field -> values; switchField names a
	 * raw field whose value keys the cases map.
	 */
	public static class Config{
	  
		private Map<String, Map<String, List<String>>> messageMapping;
		private String switchField;

		private Map<String, CefCase> cases;
		
		private CefCase defaultCase;

		public void setMessageMapping(Map<String, Map<String, List<String>>> mapping){
			this.messageMapping = mapping; 
		}
		
		public Map<String, Map<String, List<String>>> getMessageMapping(){
			return messageMapping;
		}
		
		public void setCases(Map<String, CefCase> cases) {
			this.cases = cases;
		}

		public Map<String, CefCase> getCases() {
			return cases;
		}

		public void setSwitchField(String switchField) {
			this.switchField = switchField;
		}
		
		public String getSwitchField() {
			return switchField;
		}

		public void setDefaultCase(CefCase defaultCase) {
			this.defaultCase = defaultCase;
		}
		
		public CefCase getDefaultCase() {
			return defaultCase;
		}
	}
	
	public static class ExtensionCase{
		
		private Map<String, List<String>> extensionMapping;
		private Map<String, List<String>> defaultValues;

		public void setExtensionMapping(Map<String, List<String>> mapping){
			this.extensionMapping = mapping; 
		}
		
		public Map<String, List<String>> getExtensionMapping(){
			return extensionMapping;
		}
		
		public void setDefaultValues(Map<String, List<String>> defaultValues){
			this.defaultValues = defaultValues; 
		}
		
		public Map<String, List<String>> getDefaultValues(){
			return defaultValues;
		}
	}
	
	/**
	 * A case uses the same mapping shape as the top-level config; its defaults apply after the
	 * top-level ones.
	 */
	public static class CefCase{
		
		private Map<String, Map<String, List<String>>> messageMapping;
		private Map<String, List<String>> defaultValues;

		public void setMessageMapping(Map<String, Map<String, List<String>>> mapping){
			this.messageMapping = mapping; 
		}
		
		public Map<String, Map<String, List<String>>> getMessageMapping(){
			return messageMapping;
		}
		
		public void setDefaultValues(Map<String, List<String>> defaultValues){
			this.defaultValues = defaultValues; 
		}
		
		public Map<String, List<String>> getDefaultValues(){
			return defaultValues;
		}
	}
}
