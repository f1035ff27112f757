/*
 * Checks that wire messages survive a Jackson round trip: roundTrip writes a message with the
 * shared ObjectMapper and reads the JSON back into the given class for comparison. Other checks
 * read hand-written JSON to test the defaults for missing fields and the older field names that
 * WiringMessage still accepts.
 */
package com.belbeno.razor.collector.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Wire messages to JSON and back.
 */
class MessagesTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static <T> T roundTrip(Object message, Class<T> type) throws Exception {
        return MAPPER.readValue(MAPPER.writeValueAsString(message), type);
    }

    @Test
    void credentialsSyncResponse() throws Exception {
        // The login holds a domain, a backslash and a user, which checks that the backslash escape
        // survives serialization.
        EncryptedCredential credential = new EncryptedCredential("c1", "share", "CORP\\bob", EncryptedCredential.CredentialType.PASSWORD);
        CredentialsSyncResponse read = roundTrip(new CredentialsSyncResponse(java.util.Set.of(credential), Map.of("p1", "c1")),
            CredentialsSyncResponse.class);
        assertEquals(java.util.Set.of(credential), read.getCredentials());
        assertEquals("CORP\\bob", read.getCredentials().iterator().next().getLogin());
        assertEquals(Map.of("p1", "c1"), read.getPluginMapping());
        // A response without pluginMapping must read as an empty map, not null.
        assertEquals(Map.of(), MAPPER.readValue("{\"credentials\":[]}", CredentialsSyncResponse.class).getPluginMapping());
    }

    @Test
    void wiringMessageReadsTheLegacyInstructions() throws Exception {
        // Uses the older field names singletonsInstruction and instructions, which must surface as
        // event source instructions; a re-serialized message must read back the same way.
        WiringMessage read = MAPPER.readValue("{\"singletonsInstruction\":{\"credentialsStoreId\":\"cs-1\",\"dataExportManagerId\":\"dx-1\",\"taskManagerId\":\"tm-1\"},"
            + "\"instructions\":[{\"dataSourceId\":\"ds-1\",\"transmitterId\":\"t-1\"}]}", WiringMessage.class);
        assertEquals("ds-1", read.getEventSourceInstructions().get(0).getDataSourceId());
        assertEquals("t-1", roundTrip(read, WiringMessage.class).getEventSourceInstructions().get(0).getTransmitterId());
        // Missing data exporter instructions must read as an empty list.
        assertEquals(List.of(), read.getDataExporterInstructions());
    }

    @Test
    void taskDefinitionResponse() throws Exception {
        TaskDefinitionResponse response = new TaskDefinitionResponse(
            List.of(new TaskDefinitionResponse.Task("t1", "e1", "scan", "{\"a\":1}")));
        // The comparison relies on TaskDefinitionResponse and its Task having value equality.
        assertEquals(response, roundTrip(response, TaskDefinitionResponse.class));
    }
}
