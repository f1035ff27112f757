/*
 * Mutable bean describing a payload to transmit: its length, MD5 checksum, content type, item
 * count and payload type. Nothing checks the values, so each field stays 0 or null until its
 * setter runs.
 */
package com.belbeno.razor.collector.api.data;

/**
 * Contains relevant metadata around the transmission use case.
 */
public class TransmissionRequest
{
  /**
   * Held as a long so a length above the int limit of about 2.1 billion still fits.
   */
  private long contentLength;

  private String md5Checksum;

  private String contentType;

  private int count;

  /**
   * Stays null until set, so readers must handle a request whose payload kind is unknown.
   */
  private PayloadType payloadType;

  public long getContentLength()
  {
    return contentLength;
  }

  public void setContentLength(long contentLength)
  {
    this.contentLength = contentLength;
  }

  public String getMd5Checksum()
  {
    return md5Checksum;
  }

  public void setMd5Checksum(String md5Checksum)
  {
    this.md5Checksum = md5Checksum;
  }

  public String getContentType()
  {
    return contentType;
  }

  public void setContentType(String contentType)
  {
    this.contentType = contentType;
  }

  public PayloadType getPayloadType()
  {
    return payloadType;
  }

  public void setPayloadType(PayloadType payloadType)
  {
    this.payloadType = payloadType;
  }

  public int getCount()
  {
    return count;
  }

  public void setCount(int count)
  {
    this.count = count;
  }
}
