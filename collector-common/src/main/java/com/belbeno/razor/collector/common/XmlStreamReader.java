package com.belbeno.razor.collector.common;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.CharStreams;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Since this isn't intended to be threadsafe, the close() method should be invoked when you're done, just like an input stream.
 */
public class XmlStreamReader implements AutoCloseable, Iterator<String> {
        private static final Logger LOGGER = LoggerFactory.getLogger(XmlStreamReader.class);

        /**
         * The XML input factory we use to create readers for each stream we read.
         */
        private static final XMLInputFactory XML_READER_FACTORY = createXmlInputFactory();

        /**
         * The XML output factory we use to build strings for each node item we extract.
         */
        private static final XMLOutputFactory XML_WRITER_FACTORY = XMLOutputFactory.newInstance();

        /**
         * The node we add to the XML reader to wrap around the content.
         */
        private static final String XML_HEADER = "com.belbeno.insight-xml-stream-header";

        /**
         * The underlying stream we're attempting to read from.
         */
        private final InputStream stream;

        /**
         * The encoding we use to read from the stream.
         */
        private final Charset encoding;

        /**
         * The next node we'll return, if anything.
         */
        private String nextNode;

        /**
         * The XML stream reader we use for iteration.
         */
        private XMLEventReader reader;

        public XmlStreamReader(final InputStream stream) {
            this(stream, Charsets.UTF_8);
        }

        /**
         * No I/O happens here; the parser is created and the first node read on the first
         * hasNext() or next().
         */
        public XmlStreamReader(final InputStream stream, final Charset charset) {
            this.stream = Preconditions.checkNotNull(stream, "stream");
            encoding = Preconditions.checkNotNull(charset, "charset");
            nextNode = null;
            reader = null;
        }

        private static XMLInputFactory createXmlInputFactory() {
            final XMLInputFactory factory = XMLInputFactory.newInstance();
            // Entity references are left unreplaced and external entities are not resolved.
            factory.setProperty("javax.xml.stream.isReplacingEntityReferences", false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            return factory;
        }

        private void ensureInitialized() {
            if (reader == null) {
                try {
                    // The parser decodes with the same charset used to encode the wrapper tags.
                    reader = XML_READER_FACTORY.createXMLEventReader(wrap(stream), encoding.name());
                    nextNode = findNextNode();
                } catch (final XMLStreamException | IOException xse) {
                    throw new IllegalArgumentException("unable to initialize XML reader for underlying stream", xse);
                }
            }
        }

        @Override
        public void close() {
            try {
                // The stream is closed even if the reader was never created, and reader is set to
                // null whatever reader.close() does.
                stream.close();
            } catch (final IOException ioe) {
                LOGGER.error("unable to cleanly close response stream", ioe);
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (final XMLStreamException xse) {
                    LOGGER.error("unable to cleanly close xml reader", xse);
                } finally {
                    reader = null;
                }
            }
        }

        @Override
        public boolean hasNext() {
            ensureInitialized();
            return nextNode != null;
        }

        @Override
        public String next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            final String node = nextNode;
            nextNode = findNextNode();
            return node;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        private String findNextNode() {
            // find the next start element structure
            // once found, accumulate into a new string until we find the matching end element
            try {
                XMLEvent xmlEvent;
                do {
                    // Returns null at end of input, which makes hasNext() false.
                    if (!reader.hasNext()) {
                        return null;
                    }
                    xmlEvent = reader.nextEvent();
                } while (!isValidStart(xmlEvent));
                // Every event is skipped until a start element other than the wrapper root
                // appears, so text and the root tag itself are never returned.
                return writeElementToString(xmlEvent.asStartElement(), reader);
            } catch (final XMLStreamException xse) {
                throw new IllegalArgumentException("unable to parse report", xse);
            }
        }

        private static boolean isValidStart(final XMLEvent event) {
            return event.isStartElement() && !event.asStartElement().getName().equals(new QName(XML_HEADER));
        }

        /**
         * Serializes from the start tag through its matching end tag, counting nested elements of
         * the same name; if the input ends first, the partial element is returned. The reader is
         * left just past that end tag, so the next call yields the following sibling.
         */
        private static String writeElementToString(final StartElement element, final XMLEventReader reader) throws XMLStreamException {
            final QName tag = element.getName();

            XMLEvent event = element;
            final StringBuilder sb = new StringBuilder();

            final XMLEventWriter writer = XML_WRITER_FACTORY.createXMLEventWriter(CharStreams.asWriter(sb));
            try {
                writer.add(element);

                int depth = 0;
                do {
                    if (!reader.hasNext()) {
                        break;
                    }
                    event = reader.nextEvent();
                    writer.add(event);
                    if (event.isStartElement() && event.asStartElement().getName().equals(tag)) {
                        depth++;
                    } else if (event.isEndElement() && event.asEndElement().getName().equals(tag) && depth-- == 0) {
                        break;
                    }
                } while (true);
            } finally {
                // Closing flushes buffered events into sb before it is read.
                writer.close();
            }

            return sb.toString();
        }

        /**
         * Feeds the parser the input inside one synthetic root element, so a stream of several
         * sibling elements, each returned by next(), forms a single well-formed document.
         */
        private InputStream wrap(final InputStream in) throws IOException {
            return new WrappedInputStream("<" + XML_HEADER + ">", skipDeclaration(in), "</" + XML_HEADER + ">", encoding);
        }

        /**
         * Skips a leading XML declaration, which may not follow the synthetic root tag.
         */
        private static InputStream skipDeclaration(final InputStream in) throws IOException {
            final BufferedInputStream buffered = new BufferedInputStream(in);
            final byte[] declaration = "<?xml".getBytes(Charsets.US_ASCII);
            buffered.mark(declaration.length);
            final boolean declared = Arrays.equals(buffered.readNBytes(declaration.length), declaration);
            buffered.reset();
            if (declared) {
                int previous = 0;
                int current;
                while ((current = buffered.read()) != -1 && !(previous == '?' && current == '>')) {
                    previous = current;
                }
            }
            return buffered;
        }

        /**
         * Concatenates the header bytes, the caller's stream and the footer bytes, and reads them
         * in that order.
         */
        private static final class WrappedInputStream extends InputStream {
            private final InputStream[] streams;
            private final InputStream in;

            private int currentIndex;

            public WrappedInputStream(final String header, final InputStream in, final String footer, final Charset encoding) {
                streams = new InputStream[]{ new ByteArrayInputStream(header.getBytes(encoding)), in, new ByteArrayInputStream(footer.getBytes
                        (encoding)) };
                this.in = in;
                currentIndex = 0;
            }

            @Override
            public int available() throws IOException {
                return streams[currentIndex].available();
            }

            @Override
            public void close() throws IOException {
                // Only the caller's stream holds a resource; the in-memory header and footer need
                // no closing.
                in.close();
            }

            @Override
            public void mark(final int readLimit) {
                // Mark, reset and skip are not supported; callers must read sequentially.
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean markSupported() {
                return false;
            }

            @Override
            public int read() throws IOException {
                // Returns -1 only once the footer is exhausted.
                int val = streams[currentIndex].read();
                // move on through exhausted streams until data is found or the last stream is reached
                while (val == -1 && currentIndex < streams.length - 1) {
                    currentIndex += 1;
                    val = streams[currentIndex].read();
                }
                return val;
            }

            @Override
            public int read(final byte b[], final int off, final int len) throws IOException {
                // A direct read never crosses into the next stream. When the current one reports
                // nothing available, InputStream's byte-at-a-time read is used, which moves across
                // boundaries through read().
                if (streams[currentIndex].available() > 0) {
                    return streams[currentIndex].read(b, off, len);
                } else {
                    return super.read(b, off, len);
                }
            }

            @Override
            public void reset() {
                throw new UnsupportedOperationException();
            }

            @Override
            public long skip(final long n) {
                throw new UnsupportedOperationException();
            }
        }
}
