/*
 * Mutable bean answering a transmission request with a message id, a status, an endpoint URI and a
 * transmission id, each set through its setter and null until then.
 */
package com.belbeno.razor.collector.protocol;

public class TransmissionResponse {

    /**
     * These are the only two statuses the response can carry.
     */
    public enum TransmissionStatus {

        UNRECOGNIZED,

        TRANSMIT,
    }

    private String messageId;

    /**
     * Null, not UNRECOGNIZED, when setStatus is never called.
     */
    private TransmissionStatus status;

    private String endpointUri;

    private String transmissionId;


    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public TransmissionStatus getStatus() {
        return status;
    }

    public void setStatus(TransmissionStatus status) {
        this.status = status;
    }

    public String getEndpointUri() {
        return endpointUri;
    }

    public void setEndpointUri(String endpointUri) {
        this.endpointUri = endpointUri;
    }

    public String getTransmissionId() {
        return transmissionId;
    }

    public void setTransmissionId(String transmissionId) {
        this.transmissionId = transmissionId;
    }
}
