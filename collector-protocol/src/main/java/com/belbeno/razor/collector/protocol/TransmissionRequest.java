/*
 * Mutable bean describing a payload to transmit: its length, checksum, content type, event count
 * and payload type. It is created empty and filled through setters.
 */
package com.belbeno.razor.collector.protocol;

public class TransmissionRequest {

    private long         contentLength;
    private String       md5Checksum;
    private String       contentType;
    private int          eventCount;
    /**
     * Defaults to RAW_EVENT when setPayloadType is never called, while the numeric fields default
     * to 0 and the strings to null.
     */
    private PayloadType  payloadType = PayloadType.RAW_EVENT;


    public TransmissionRequest() {
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public String getMd5Checksum() {
        return md5Checksum;
    }

    public void setMd5Checksum(String md5Checksum) {
        this.md5Checksum = md5Checksum;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public PayloadType getPayloadType() {
        return payloadType;
    }

    /**
     * Accepts null, which replaces the RAW_EVENT default.
     */
    public void setPayloadType(final PayloadType payloadType) {
        this.payloadType = payloadType;
    }

    public int getEventCount() {
        return eventCount;
    }

    public void setEventCount(int eventCount) {
        this.eventCount = eventCount;
    }
}
