/*
 * Splits an XML document from a character stream into strings, each holding one whole element
 * written back out as XML. With no tag set, each start element after the root that is not inside
 * an element already returned is taken, which gives the root's children. With a tag set, the
 * outermost elements whose local name is in the set are taken, at any depth. The parser is created
 * on the first hasNext or nextNode call, which also reads ahead to the first element, so the
 * reader always holds the next element before the caller asks for it.
 */
package com.belbeno.razor.common.io;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.Reader;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class XmlNodeReader implements AutoCloseable {
	/**
	 * Shared by every instance.
	 */
	private static final XMLInputFactory XML_READER_FACTORY = createXmlInputFactory();
	private static final XMLOutputFactory XML_WRITER_FACTORY = XMLOutputFactory.newInstance();

	private final Reader reader;
	private final Set<String> nodeTags;
	/**
	 * The element already read ahead and serialized, or null once input is exhausted; it only has
	 * meaning after xmlReader is set.
	 */
	private String nextNode;
	private XMLEventReader xmlReader;
	/**
	 * Set by the first start element passed to isEventStartTag, which is the root.
	 */
	private boolean seenRoot;

	public XmlNodeReader(Reader reader) {
		this.reader = Preconditions.checkNotNull(reader, "input XML reader");
		nodeTags = null;
		nextNode = null;
		xmlReader = null;
		seenRoot = false;
	}

	public XmlNodeReader(Reader reader, Set<String> nodeTags) {
		this.reader = Preconditions.checkNotNull(reader, "input XML reader");
		this.nodeTags = ImmutableSet.copyOf(Preconditions.checkNotNull(nodeTags, "name of XML nodes to read"));
		nextNode = null;
		xmlReader = null;
		seenRoot = false;
	}

	private static XMLInputFactory createXmlInputFactory() {
		final XMLInputFactory factory = XMLInputFactory.newInstance();
		// Entity references are reported as their own events instead of being replaced by their
		// text, so the writer can copy them out as references.
		factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
		// never resolve external entities
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		return factory;
	}

	private void ensureInitialized() {
		if (xmlReader == null) {
			try {
				xmlReader = XML_READER_FACTORY.createXMLEventReader(reader);
				// Reads ahead right away so hasNext can answer from nextNode. Parse errors there
				// already arrive as IllegalArgumentException from findNextNode.
				nextNode = findNextNode();
			} catch (final XMLStreamException xse) {
				throw new IllegalArgumentException("unable to initialize XML reader for underlying stream", xse);
			}
		}
	}

	private boolean isEventStartTag(XMLEvent xmlEvent) {
		final boolean isStartElement = xmlEvent.isStartElement();
		final boolean result;

		if (nodeTags == null) {
			result = isStartElement && seenRoot;
		} else if (isStartElement) {
			final StartElement tag = xmlEvent.asStartElement();
			// Only the local name is compared, so namespace prefixes and URIs are ignored.
			result = nodeTags.contains(tag.getName().getLocalPart());
		} else {
			result = false;
		}

		// Set after the result is computed, so the very first start element (the root) yields
		// false in no-tag mode.
		seenRoot = isStartElement ? true : seenRoot;

		return result;
	}

	@Override
	public void close() {
		try {
			reader.close();
		} catch (final IOException ioe) {
			// ignore error
		}

		if (xmlReader != null) {
			try {
				xmlReader.close();
			} catch (final XMLStreamException xse) {
				// ignore error
			}
		}
	}

	public boolean hasNext() {
		ensureInitialized();

		return nextNode != null;
	}

	public String nextNode() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}

		final String node = nextNode;
		// Advances before returning, so a parse error in the following element is thrown by this
		// call even though the current node was already read.
		nextNode = findNextNode();

		return node;
	}

	private String findNextNode() {
		try {
			while (xmlReader.hasNext()) {
				final XMLEvent xmlEvent = xmlReader.nextEvent();
				if (isEventStartTag(xmlEvent)) {
					// The reader is shared, so the copied element's events are consumed here and
					// the search resumes after its end tag.
					return writeElementToString(xmlEvent, xmlReader);
				}
			}

			return null;
		} catch (final XMLStreamException xse) {
			throw new IllegalArgumentException("unable to parse XML", xse);
		}
	}

	/**
	 * Copies events from the start tag up to its matching end tag, counting nested elements of the
	 * same local name. If input ends first, whatever was copied is returned.
	 */
	private static String writeElementToString(XMLEvent xmlEvent, XMLEventReader xmlReader) throws XMLStreamException {
		Preconditions.checkArgument(xmlEvent.isStartElement(), "xml event must be a start element");

		final StringBuilder builder = new StringBuilder();
		final XMLEventWriter writer = XML_WRITER_FACTORY.createXMLEventWriter(CharStreams.asWriter(builder));
		XMLEvent event = xmlEvent;

		try {
			final String tag = event.asStartElement().getName().getLocalPart();
			writer.add(event);
			int depth = 0;
			while (xmlReader.hasNext()) {
				event = xmlReader.nextEvent();
				writer.add(event);

				if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals(tag)) {
					depth++;
				} else if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equals(tag) && depth-- == 0) {
					break;
				}
			}
		} finally {
			// Closing the writer flushes buffered events into builder. It leaves the parser open.
			writer.close();
		}

		return builder.toString();
	}
}
