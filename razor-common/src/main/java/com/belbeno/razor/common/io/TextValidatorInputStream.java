package com.belbeno.razor.common.io;

import com.google.common.base.CharMatcher;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An input stream that fails with a {@link CharacterCodingException} when
 * non-text content is found. A text byte is defined as any byte that can be
 * part of a valid character in the specified (or guessed) character sets. No
 * attempt is made to segment the input stream on text boundaries (input is
 * validated in buffered chunks, so violations are not detected at the first
 * invalid text character).
 *
 */
public class TextValidatorInputStream extends InputStream {
	/**
	 * mask byte values to ensure they are only 8 bits
	 */
	private static final int BYTE_MASK = 0xff;

	/**
	 * Default size (in bytes) of the internal buffer used to feed input bytes
	 * to character set decoders.
	 *
	 * Need to make buffer of this size can hold at least two double (or single)
	 * characters to ensure the decoder doesn't throw underflow exception. This
	 * assumes worst case size for any character set is 4 bytes.
	 *
	 *
	 */
	private static final int DEFAULT_BUFFER_SIZE = 8192;

	/**
	 * Minimum buffer size to pass to constructors as the size
	 */
	private static final int MIN_BUFFER_SIZE = 8;

	/**
	 * Text character set decoders used to guess the input stream's character
	 * set encoding if one is not explicitly passed in.
	 */
	private static final List<Charset> DEFAULT_CHARSETS =
			ImmutableList.of(Charsets.ISO_8859_1, Charsets.UTF_8);

	/**
	 * Input stream used to read bytes from the underlying source
	 */
	private final ReadableByteChannel stream;

	/**
	 * Buffer used to store bytes read from underlying stream
	 */
	private final ByteBuffer buffer;

	/**
	 * Temporary buffer for decoded chars (used to detect binary content)
	 */
	private final CharBuffer out;

	/**
	 * List of character set decoders used to validate input (or guess input
	 * encoding)
	 */
	private final List<CharsetDecoder> decoders;

	/**
	 * Associates the decoder with the position in the buffer of the leftover
	 * bytes from decoding (everything before this index has been consumed)
	 */
	private final Map<CharsetDecoder, Integer> positions;

	/**
	 * Has the end of the stream been reached?
	 */
	private boolean eof;

	/**
	 * Keeps track of the minimum leftover position across all decoders.
	 */
	private int leftoverPosition;

	/**
	 * Thrown exception if the input could not be validated as "text".
	 */
	private CharacterCodingException thrown;

	/**
	 * Create an input stream that validates the content of `input` as "text"
	 * only. Character set encoding is attempted to be guessed, so
	 * {@link #getDetectedCharsets()} should be called to check what character
	 * sets decoders decoded against the input stream.
	 *
	 * @param input Input stream to validate
	 *
	 * @see #getDetectedCharsets()
	 */
	public TextValidatorInputStream(InputStream input) {
		this(input, null);
	}

	/**
	 * Create an input stream that validates the content of `input` as
	 * "text" only. If input is valid against the given character set
	 * encoding, then the stream is valid. Otherwise, the stream is not valid.
	 *
	 * @param input Input stream to read bytes from
	 * @param encoding Character set encoding of stream or `null`
	 */
	public TextValidatorInputStream(InputStream input, Charset encoding) {
		this(input, encoding, DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Create an input stream that validates the content of `input` as
	 * "text" only. If input is valid against the given character set
	 * encoding, then the stream is valid. Otherwise, the stream is not valid.
	 *
	 * @param input Input stream to read bytes from
	 * @param encoding Character set encoding of stream or `null`
	 * @param size Character buffer size
	 */
	public TextValidatorInputStream(InputStream input, Charset encoding, int size) {
		Preconditions.checkArgument(input != null, "cannot validate a null input stream");
		Preconditions.checkArgument(size >= MIN_BUFFER_SIZE, "buffer size too small; must be at least %s for proper character set decoding", MIN_BUFFER_SIZE);

		stream = Channels.newChannel(input);
		buffer = ByteBuffer.allocate(size);
		out = CharBuffer.allocate(size);
		decoders = new ArrayList<>();
		positions = new HashMap<>();
		leftoverPosition = buffer.limit();
		eof = false;
		thrown = null;

		buffer.position(leftoverPosition);

		// select the decoders to use (input character set encoding if
		// specified or the default decoders)
		if (encoding != null) {
			decoders.add(encoding.newDecoder());
		} else {
			for (final Charset c : DEFAULT_CHARSETS) {
				decoders.add(c.newDecoder());
			}
		}

		// initialized the positions of the decoders
		for (final CharsetDecoder decoder : decoders) {
			positions.put(decoder, buffer.limit());
		}
	}

	/**
	 * This method will compact the internal buffer by removing any consumed
	 * input bytes if necessary. Compaction will be necessary if the buffer's
	 * internal position has reached the leftover position (end of the buffer
	 * used to decode the characters or the positions cache for each decoder)
	 * or if the buffer has no more remaining bytes.
	 *
	 * @return True if compaction was performed or false if not
	 * @throws IOException if an underlying IO error occurs
	 *
	 * @throws IllegalStateException
	 *     if the normalized positions cache for any decoder is out of
	 *     bounds for the internal buffer
	 */
	private boolean compactIfNeeded() throws IOException {
		if (buffer.position() < leftoverPosition && buffer.hasRemaining()) {
			return false;
		}

		buffer.compact();

		for (final CharsetDecoder decoder : decoders) {
			int position = positions.get(decoder);
			position -= leftoverPosition;

			checkStateInternal(
				position >= 0 && position < buffer.limit(),
				"normalized leftover bytes position for decoder is out of range."
			);

			positions.put(decoder, position);
		}

		return true;
	}

	/**
	 * This method fills the channel buffer with bytes from the underlying input
	 * stream if necessary. If input from the underlying stream is required, the
	 * remaining bytes in the buffer will be compacted and then the stream's
	 * `read` method will be called. The contents of the buffer will then be
	 * decoded to check if it is text only. Note that each decoder will decode
	 * as many complete characters that can be decoded from its current starting
	 * position. Leftover bytes that do not decode to a complete character
	 * will be stored in the buffer, and the next call to read where the previous
	 * byte positions are.
	 *
	 * @throws IOException if an underlying IO error occurs
	 * @throws IllegalStateException if `stream.read` returns 0
	 *
	 */
	private void refillBufferIfNeeded() throws IOException {
		if (eof) {
			return;
		}

		final boolean compacted = compactIfNeeded();

		// invariant: either we compacted or the buffer has at least one byte
		// remaining (normalized position < limit) OR we have reached the end
		// of the stream
		checkStateInternal(
			buffer.hasRemaining(),
			"buffer has no remaining bytes, should have been compacted."
		);

		if (!compacted) {
			// no data removed from buffer, so just return
			return;
		}

		// fill up as many valid bytes as we can
		final int byteCount = stream.read(buffer);

		buffer.flip();
		leftoverPosition = buffer.limit();

		//
		// if we reached the end of the stream or couldn't read anything from
		// the buffer, short-circuit and return as there's nothing left to do
		//
		if (byteCount == -1) {
			eof = true;
		}

		if (eof && !buffer.hasRemaining()) {
			return;
		}

		// extra check to ensure our assumption of the underlying stream's
		// behavior (all implementations in java.io which by contract never
		// return 0 unless asked to read 0 bytes or the internal byte buffer
		// is full or the stream has closed + byte buffer was empty
		checkStateInternal(
			byteCount != 0 && buffer.hasRemaining(),
			"underlying input stream is non-blocking (no bytes were return but EOF not reached)."
		);

		validate();
	}

	/**
	 * Updates the byte positions cache for the given buffer and decoder results
	 * from the decode call. Also will update the minimum relative leftover
	 * byte position across all decoders.
	 *
	 * @param result CoderResult from calling decode
	 * @param decoder Decoder used to decoded characters from the buffer
	 */
	private void updateLeftoverPosition(CoderResult result, CharsetDecoder decoder) {
		final int position;
		if (result.isUnderflow()) {
			/*
			 * the decoder stopped at the first byte it could not decode yet,
			 * so the leftover bytes start at the buffer's current position
			 */
			position = buffer.position();
		} else {
			/*
			 * all of the leftovers are in the buffer so set the position to
			 * the end of the buffer
			 */
			position = buffer.limit();
		}

		positions.put(decoder, position);

		if (position < leftoverPosition) {
			leftoverPosition = position;
		}
	}

	/**
	 * Validates the input read into the internal buffer as text only for the
	 * given decoder. Character decoding starts where the previous `decode` call
	 * left off and decoding stops as soon as the decoder result indicates
	 * an error occurred decoding characters or underflow occurred (reached
	 * the end of the buffer).
	 *
	 * @param decoder Character set decoder to execute binary content tests
	 *
	 * @return
	 *     True if the input read into the internal buffer is valid for the
	 *     given character set encoding (and passes basic binary tests) or
	 *     false otherwise
	 *
	 * @throws IOException if an underlying IO error occurs
	 */
	private boolean validateDecoder(CharsetDecoder decoder) throws IOException {
		int localLeftoverPosition = positions.get(decoder);
		buffer.position(localLeftoverPosition);

		CoderResult result;
		do {
			out.clear();
			result = decoder.decode(buffer, out, eof);
			out.flip();
			if (result.isError()) {
				result.throwException();
			}
		} while (result.isOverflow());

		if (CharStats.isBinary(out)) {
			return false;
		}

		updateLeftoverPosition(result, decoder);

		return true;
	}

	/**
	 * Validate bytes read into the internal buffer using each decoder and
	 * remove those decoders that fail. If all the decoders fail, then the
	 * validation is complete, and an exception will be thrown when the input
	 * stream is read. If at least one decoders remains, validation will
	 * complete until either all bytes are consumed or all decoders were
	 * removed.
	 *
	 * @throws IOException if an underlying IO error occurs
	 */
	private void validate() throws IOException {
		boolean decoded = false;

		final Iterator<CharsetDecoder> iter = decoders.iterator();

		while (iter.hasNext()) {
			final CharsetDecoder decoder = iter.next();

			boolean valid = false;
			try {
				valid = validateDecoder(decoder);
				decoded = valid ? true : decoded;
			} catch (final CharacterCodingException cce) {
				thrown = cce;
			}

			if (!valid) {
				iter.remove();
			}
		}

		buffer.rewind();

		// the failure of one decoder counts only when no other decoded the bytes
		if (decoded) {
			thrown = null;
		} else if (thrown == null) {
			thrown = new CharacterCodingException();
		}
	}

	/**
	 * Read the next byte from the underlying input stream. Reads from the
	 * underlying will be buffered and validated in chunks at a time.
	 *
	 * @return Next byte read from input stream
	 * @throws IOException if an underlying IO error occurs
	 */
	private int nextByte() throws IOException {
		if (thrown != null) {
			throw thrown;
		}

		refillBufferIfNeeded();

		//
		// if the refill method returned, the buffer has at least 1 byte
		// remaining unless EOF was reached. So, we need to only check for EOF.
		//
		if (eof && !buffer.hasRemaining()) {
			return -1;
		}

		return buffer.get() & BYTE_MASK;
	}

	@Override
	public void close() throws IOException {
		stream.close();
	}

	@Override
	public int read() throws IOException {
		return nextByte();
	}

	/**
	 * Return a set of valid character set decoders that were used to decode
	 * the contents of the input stream. This method should be called after
	 * `read` has been successfully called (or all the bytes read).
	 *
	 * @return Set of valid character set decoders used
	 */
	public Set<Charset> getDetectedCharsets() {
		final Set<Charset> encodings =  new HashSet<>();
		for (final CharsetDecoder decoder : decoders) {
			encodings.add(decoder.charset());
		}

		return encodings;
	}

	private void checkStateInternal(boolean state, String message) {
		if (!state) {
			throw new IllegalStateException(message + " " + printState());
		}
	}

	private String printState() {
		return String.format(
			"buffer[%d, %d, %d], leftover start = %d, eof = %3s",
			buffer.position(),
			buffer.limit(),
			buffer.capacity(),
			leftoverPosition,
			(eof ? "YES" : "NO")
		);
	}

	private static class CharStats {
		private static final double INVALID_THRESHOLD = 0.1f;

		private static final CharMatcher BINARY_CHAR_MATCHER =
				CharMatcher.inRange((char) 0x00, (char) 0x0008)
				.or(CharMatcher.anyOf("\u000b\f"))
				.or(CharMatcher.inRange((char) 0x000e, (char) 0x001f))
				.or(CharMatcher.inRange((char) 0x007f, (char) 0x009f))
				.precomputed();

		/**
		 * Determines if the given character sequence is binary or not. If the
		 * sequence is less than 10% binary characters, then the sequence will
		 * be considered text. Binary characters are control characters other
		 * than tab, line feed, form feed excluded, and carriage return.
		 *
		 * @param chars Character sequence to check
		 * @return True if binary or false if not
		 */
		public static boolean isBinary(CharSequence chars) {
			final int invalid = BINARY_CHAR_MATCHER.countIn(chars);
			if (invalid == 0) {
				return false;
			}

			final int length = chars.length();
			final int cutoff = (int) Math.ceil(INVALID_THRESHOLD * length);

			return invalid >= cutoff;
		}
	}
}
