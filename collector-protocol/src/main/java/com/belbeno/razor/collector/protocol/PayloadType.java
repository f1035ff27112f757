package com.belbeno.razor.collector.protocol;

/**
 * The payload type helps transmitters to decide how to handle the messages even if they are typically of a specific data source.
 * 
 *
 */
public enum PayloadType {
	RAW_EVENT("e"),
	RAW_BINARY_EVENT("d"),
	RAW_BLOB("b");

	/**
	 * One-letter tag used for spillover data. Parsing compares tags ignoring case, so they must
	 * stay distinct ignoring case.
	 */
	private final String spilloverIdentifier;
	
	PayloadType(String spilloverIdentifier) {
		this.spilloverIdentifier = spilloverIdentifier;
	}

	public String getSpilloverIdentifier() {
		return spilloverIdentifier;
	}

	public static PayloadType parseSpilloverIdentifier(String spilloverIdentifier) {
		for (PayloadType curType : values()) {
			if (curType.getSpilloverIdentifier().equalsIgnoreCase(spilloverIdentifier)) {
				return curType;
			}
		}
		// Null and unknown tags such as "x" end here, because equalsIgnoreCase returns false for
		// both.
		throw new IllegalArgumentException("Unknown spillover identifier: " + spilloverIdentifier);
	}
}
