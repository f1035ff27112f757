/*
 * Round-trips data through the compressing and detecting streams, checks that the text validator
 * passes text and fails on binary, splits XML into element texts, and checks how Util.head keeps
 * line endings. Each test builds its input in memory and reads it back fully.
 */
package com.belbeno.razor.common.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

class StreamsTest {

    @ParameterizedTest
    @ValueSource(strings = {"gzip", "zip"})
    void compressedStreamsRoundTrip(String scheme) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try closes the output stream before toByteArray, so the compressed data is complete
        // when it is read back.
        try (OutputStream out = new CompressedOutputStream(bytes, scheme)) {
            out.write("line one\nline two\n".getBytes(StandardCharsets.UTF_8));
        }
        // Only the writer is told the scheme; the reader gets raw bytes and must detect it.
        try (CompressedInputStream in = new CompressedInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertEquals(scheme, in.getScheme());
            // a zip names its one entry; a gzip stream has no name, so the archive's name gives it
            assertEquals("zip".equals(scheme) ? "data" : "events.log", in.getFilename("events.log.gz"));
            assertEquals("line one\nline two\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void uncompressedDataHasNoScheme() throws IOException {
        // Bytes with no compression pass through unchanged and the scheme is null.
        try (CompressedInputStream in = new CompressedInputStream(new ByteArrayInputStream("plain".getBytes(StandardCharsets.UTF_8)))) {
            assertEquals(null, in.getScheme());
            assertEquals("plain", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void textValidatorPassesTextAndRefusesBinary() throws IOException {
        byte[] text = "héllo wörld\n".getBytes(StandardCharsets.UTF_8);
        // UTF-8 text comes out byte for byte and reports at least one detected charset.
        try (TextValidatorInputStream in = new TextValidatorInputStream(new ByteArrayInputStream(text))) {
            assertEquals(new String(text, StandardCharsets.UTF_8), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertFalse(in.getDetectedCharsets().isEmpty());
        }
        // Latin-1 text that is no UTF-8
        byte[] latin1 = "héllo wörld\n".getBytes(StandardCharsets.ISO_8859_1);
        // These bytes still pass the validator and come out unchanged.
        try (TextValidatorInputStream in = new TextValidatorInputStream(new ByteArrayInputStream(latin1))) {
            assertEquals("héllo wörld\n", new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
        }
        byte[] binary = {0x7f, 'E', 'L', 'F', 0, 0, 0, 1, 2, 3, 0, 0, (byte) 0xff, (byte) 0xfe, 0, 0};
        // The lambda covers both construction and reading, so the IOException may come from
        // either.
        assertThrows(IOException.class, () -> {
            try (TextValidatorInputStream in = new TextValidatorInputStream(new ByteArrayInputStream(binary))) {
                in.readAllBytes();
            }
        });
    }

    @Test
    void xmlNodeReaderSplitsADocument() {
        // Only elements named event are taken and other is skipped; the event nested in the second
        // stays inside its text, so three nodes come out, the empty one last.
        String xml = "<events><event id=\"1\"><a>x</a></event><other/><event id=\"2\"><event>in</event></event><event/></events>";
        List<String> nodes = new ArrayList<>();
        try (XmlNodeReader reader = new XmlNodeReader(new StringReader(xml), Set.of("event"))) {
            while (reader.hasNext()) {
                nodes.add(reader.nextNode());
            }
        }
        assertEquals(3, nodes.size());
        assertEquals("<event id=\"1\"><a>x</a></event>", nodes.get(0));
        assertEquals("<event id=\"2\"><event>in</event></event>", nodes.get(1));
    }

    @Test
    void headKeepsTheFirstLinesWhateverTheirEndings() {
        // Two lines are kept with the separator between them as it was, and the ending after the
        // last kept line is dropped.
        assertEquals("a\nb", Util.head("a\nb\r\nc\nd", 2).toString());
        assertEquals("a\r\nb", Util.head("a\r\nb\nc", 2).toString());
    }
}
