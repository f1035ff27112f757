package com.belbeno.razor.collector.common.powershell;

/**
 * Enum values that can be mapped to their equivalent bit flags (to be used as
 * flags).
 * 
 *
 */
public interface BitFlag {

	/**
	 * Returns the single value the will set the correct value on a bitfield.
	 * For example, an enum with element OPTION4 representing value 8 (bit 4)
	 * should return 8 when this method is invoked on the object for the OPTION4
	 * element.
	 * 
	 * @return Single bit flag value.
	 */
	long getFlag();
}
