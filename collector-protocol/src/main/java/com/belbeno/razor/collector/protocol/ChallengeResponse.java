package com.belbeno.razor.collector.protocol;

/**
 * a response to a challenge message. For JSON default constructor.
 *
 */
public class ChallengeResponse {
	private String messageId;
	private String challenge;
	
	/**
	 * The no-arg constructor and setters let JSON binding fill the fields; any field absent from
	 * the JSON stays null.
	 */
	public ChallengeResponse() {
		super();
	}
	
	/**
	 * the ID of the challenge message that had this data 
	 */
	public String getMessageId() {
		return messageId;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	
	/**
	 * the signed version of the challenge
	 */
	public String getChallenge() {
		return challenge;
	}
	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}
	
	
}
