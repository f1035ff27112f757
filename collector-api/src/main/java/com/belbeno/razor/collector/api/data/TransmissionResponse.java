/*
 * Mutable bean for a transmission reply holding a message id, a status, an endpoint URI and a
 * transmission id. Nothing checks the values, and each stays null until its setter runs.
 */
package com.belbeno.razor.collector.api.data;

/**
 * Contains relevant metadata around the transmission use case.
 */
public class TransmissionResponse
{
  /**
   * These are the only two statuses, and a null status means none was set.
   */
  public enum TransmissionStatus
  {
    UNRECOGNIZED, TRANSMIT
  }

  private String messageId;

  private TransmissionStatus status;

  /**
   * Kept as plain text, not parsed, so a malformed URI is stored as given.
   */
  private String endpointUri;

  private String transmissionId;

  public String getMessageId()
  {
    return messageId;
  }

  public void setMessageId(String messageId)
  {
    this.messageId = messageId;
  }

  public TransmissionStatus getStatus()
  {
    return status;
  }

  public void setStatus(TransmissionStatus status)
  {
    this.status = status;
  }

  public String getEndpointUri()
  {
    return endpointUri;
  }

  public void setEndpointUri(String endpointUri)
  {
    this.endpointUri = endpointUri;
  }

  public String getTransmissionId()
  {
    return transmissionId;
  }

  public void setTransmissionId(String transmissionId)
  {
    this.transmissionId = transmissionId;
  }
}
