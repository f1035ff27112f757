/*
 * Splits the decoded stream on a regex delimiter with java.util.Scanner and puts each token
 * straight on the callback as an Event stamped with the current milliseconds. Tokens are counted
 * for logging. Unlike the other text handlers, it takes no TextEventHandler. After the loop, any
 * read error the scanner swallowed is rethrown, so a broken connection is not treated as a normal
 * end.
 */
package com.belbeno.razor.collector.common.handlers.impl;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.belbeno.razor.collector.api.Event;
import com.belbeno.razor.collector.api.IDataSourceCallback;
import com.belbeno.razor.collector.common.handlers.AbstractMessageHandler;
import com.belbeno.razor.collector.common.portwatcher.impl.MessageCountLoggingUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a scanner-based message handler that splits the stream on a delimiter pattern and places each part as an
 * {@link com.belbeno.razor.collector.api.Event Event} on the callback.
 * 
 */
public class ScannerBasedEventMessageHandler extends AbstractMessageHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScannerBasedEventMessageHandler.class);

    /**
     * Compiled once at construction and reused for every stream.
     */
    private final Pattern delimiter;
    private final Charset charset;

    public ScannerBasedEventMessageHandler() {
        // With only "\n" as delimiter, input with \r\n line endings leaves a trailing "\r" on each
        // token.
        this("\n");  // Default is newline
    }

    public ScannerBasedEventMessageHandler(String delimiterPattern) {
        this(delimiterPattern, Charsets.UTF_8);
    }

    public ScannerBasedEventMessageHandler(String delimiterPattern, Charset charset) {
        this.delimiter = Pattern.compile(Preconditions.checkNotNull(delimiterPattern, "delimiterPattern"));
        this.charset = Preconditions.checkNotNull(charset, "charset");
    }

    @Override
    public void handle(String dataSourceId, IDataSourceCallback callback, SocketAddress clientAddress, InputStream inputStream) throws IOException, InterruptedException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charset));
        int messageCount = 0;
        String line = null;

        // The scanner buffers its own read-ahead, so this reader must not be read elsewhere while
        // tokens are taken.
        Scanner scanner = new Scanner(reader).useDelimiter(delimiter);
        while (scanner.hasNext()) {
            line = scanner.next();
            messageCount = MessageCountLoggingUtil.incrementAndLog(LOGGER, messageCount, clientAddress);
            // The timestamp marks when each token is emitted, so tokens from one stream get
            // increasing or equal times.
            callback.put(new Event(dataSourceId, System.currentTimeMillis(), line));
        }
        // the scanner ends at a read error as at the end of input
        if (scanner.ioException() != null) {
            // ioException returns the last IOException thrown by the reader, which hasNext treated
            // as end of input.
            throw scanner.ioException();
        }
    }

}
