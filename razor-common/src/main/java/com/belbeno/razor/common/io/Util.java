package com.belbeno.razor.common.io;

import com.google.common.io.Files;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for archive file names and for taking the leading lines of a string.
 */
public final class Util {

    /**
     * Order matters: "\r\n" is tried before "\r", so a CRLF pair counts as one separator rather
     * than ending at the "\r".
     */
    private static final String[] LINE_SEPARATORS = {"\r\n", "\r", "\n"};

    private Util() {
    }

    /**
     * A null name gives false. The extension is lower-cased with a fixed locale, so "LOG.GZ"
     * matches "gz".
     */
    public static boolean isValidZipExtension(String filename) {
		List<String> exts = supportedExtensions();
		if (filename == null)
			return false;
		String ext = getExtension(filename).toLowerCase(Locale.ENGLISH);
		for (String s: exts) {
			if (s.equals(ext))
				return true;
		}
		return false;
	}
	public static String getExtension(String filename) {
		return Files.getFileExtension(filename);
	}

	public static List<String> supportedExtensions() {
		return Arrays.asList("zip", "gz", "gzip");
	}

    /**
     * Returns the first `numLines` number of lines in the given String. The line
     * separators are `\r\n`, `\r` or `\n`, and these characters are not trimmed
     * from the input string.
     *
     * @param sequence String to parse
     * @param numLines Number of lines to extract
     *
     * @return String containing `numLines` lines or the input string if the input
     *         contained less than `numLines` lines of text
     */
    public static CharSequence head(String sequence, int numLines) {
        // The empty seed makes the first search start at 0. With numLines <= 0 the loop never runs
        // and the result is empty.
        Match prev = new Match(0, "");

        for (int lineCount = 0; lineCount < numLines; lineCount++) {
            final Match curr = indexOf(sequence, prev.getIndexAfter(), LINE_SEPARATORS);
            if (curr == null) {
                return sequence;
            }

            prev = curr;
        }

        // Example: head("a\nb\nc", 2) finds "\n" at 1, then at 3, and returns "a\nb" without the
        // second separator.
        return sequence.subSequence(0, prev.getIndex());
    }

    /**
     * Returns the separator at the lowest index at or after start, the first in list order where
     * two start at the same index; null when none occurs.
     */
    private static Match indexOf(String sequence, int start, String... separators) {
        Match first = null;
        for (String separator : separators) {
            final int index = sequence.indexOf(separator, start);
            if (index != -1 && (first == null || index < first.getIndex())) {
                first = new Match(index, separator);
            }
        }

        return first;
    }

    private static class Match {
        private final int index;
        private final String subsequence;

        public Match(int index, String subsequence) {
            this.index = index;
            this.subsequence = subsequence;
        }

        public int getIndex() {
            return index;
        }

        public int getIndexAfter() {
            return index + subsequence.length();
        }
    }
}
