package com.belbeno.razor.collector.api;

import com.belbeno.razor.collector.api.data.PayloadType;

/**
 * Distribution of data that cannot be transmitted to the cloud.
 *
 **/
public interface ISpilloverHandler extends ICollectorPlugin {

	/**
	 * Sets the callback for this plugin.
	 * 
	 * @param callback
	 */
	void setCallback(ISpilloverHandlerCallback callback);
	
	/**
	 * Handles the data logging when it can't be transmitted to the cloud
	 *
	 * @param payload the data payload to be transmitted to the cloud
	 * @param type the payload type
	 * @param seqNum sequence number associated with the payload
	 *
	 */
	public void handle(byte[] payload, PayloadType type, int seqNum);
	
}
