/*
 * Copies the named file into a compressed file beside it, then reopens that file and prints the
 * scheme CompressedInputStream reports and each UTF-8 line as the list of its CSV fields. The
 * output name gets ".zip" only for the scheme "zip" and ".gz" for anything else.
 */
package com.belbeno.razor.examples;

import com.belbeno.razor.common.StringSplitterFactory;
import com.belbeno.razor.common.io.CompressedInputStream;
import com.belbeno.razor.common.io.CompressedOutputStream;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Compresses a file with CompressedOutputStream, reads it back through CompressedInputStream and
 * splits each line with the CSV splitter.
 * Usage: CommonExample FILE [gzip|zip]
 */
public final class CommonExample {
    public static void main(String[] args) throws Exception {
        Path file = Paths.get(args[0]);
        // A second argument other than "zip" still gets the ".gz" suffix, but it is passed to
        // CompressedOutputStream exactly as given.
        String scheme = args.length > 1 ? args[1] : "gzip";
        Path compressed = Paths.get(args[0] + ("zip".equals(scheme) ? ".zip" : ".gz"));
        // The try block closes the compressing stream before Files.size runs and before the file
        // is read back, so whatever it still buffers is on disk by then.
        try (OutputStream out = new CompressedOutputStream(Files.newOutputStream(compressed), scheme)) {
            Files.copy(file, out);
        }
        System.out.println("wrote " + compressed + " (" + Files.size(compressed) + " bytes)");
        try (InputStream raw = Files.newInputStream(compressed);
             CompressedInputStream in = new CompressedInputStream(raw)) {
            System.out.println("detected scheme: " + in.getScheme());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // The splitter's result is copied into a list so println shows the fields in
                // brackets, one list per line.
                System.out.println(Lists.newArrayList(StringSplitterFactory.getCsvSplitter().split(line)));
            }
        }
    }
}
