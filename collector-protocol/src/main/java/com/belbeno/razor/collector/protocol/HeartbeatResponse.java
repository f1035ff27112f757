package com.belbeno.razor.collector.protocol;

/**
 * The server provides this as a response to a heartbeat
 * 
 * For JSON
 * 
 */
public class HeartbeatResponse {
	private String messageId;
	private HeartbeatStatus status;
	
	/**
	 * Primitive, so a flag absent from the JSON reads as false.
	 */
	private boolean initiateCnCSync;
	
	public HeartbeatResponse() {
		super();
	}
	
	/**
	 * UNRECOGNIZED and OK are the only statuses; a null status means the field was absent.
	 */
	public enum HeartbeatStatus {UNRECOGNIZED, OK};

	/**
	 * the ID of the data packet that had this data 
	 */
	public String getMessageId() {
		return messageId;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	
	public HeartbeatStatus getStatus() {
		return status;
	}
	public void setStatus(HeartbeatStatus status) {
		this.status = status;
	}
	
	public boolean isInitiateCnCSync() {
		return initiateCnCSync;
	}
	public void setInitiateCnCSync(boolean initiateCnCSync) {
		this.initiateCnCSync = initiateCnCSync;
	}
}
