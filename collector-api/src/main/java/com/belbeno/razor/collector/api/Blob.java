/*
 * Byte-array payload holder built like BinaryEvent; only its type lets overloads such as the
 * aggregator's put tell them apart.
 */
package com.belbeno.razor.collector.api;

public class Blob extends AbstractPayloadObject<byte[]> {
    public Blob(final String dataSourceId, final long time, final byte[] payload) {
        super(dataSourceId, time, payload);
    }
}
