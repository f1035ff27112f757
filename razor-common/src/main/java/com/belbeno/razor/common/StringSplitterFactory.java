/*
 * Builds StringSplitter instances through static factory methods, each backed by a private
 * strategy: Guava Splitter for plain separators, Super CSV for one delimited record, a
 * hand-written scanner for quoted tokens, and regex capture groups for token patterns. All
 * strategies share BaseSplitter, whose splitAll drains the lazy split iterable into a list. The
 * CSV, quoted and regex iterables create a fresh iterator on each iterator() call. CSV and quoted
 * parsing run on the first hasNext or next, so malformed input fails during iteration rather than
 * in split, while regex iterators search for their first match as soon as they are created.
 */
package com.belbeno.razor.common;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.belbeno.razor.common.data.InvalidFormatException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.supercsv.exception.SuperCsvException;
import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

public final class StringSplitterFactory
{
    private StringSplitterFactory()
    {
    }

    public static StringSplitter getCsvSplitter()
    {
        return new CsvSplitter();
    }

    public static StringSplitter getCsvSplitter(char quoteChar, char delimiter)
    {
        return new CsvSplitter(quoteChar, delimiter);
    }

    /**
     * The regex describes separators, so the text between matches becomes the tokens; compare
     * getSplitterOnTokenPattern, where the matches themselves supply the tokens.
     */
    public static StringSplitter getSplitterOnPattern(String regex)
    {
        return getSplitter(Pattern.compile(regex));
    }

    public static StringSplitter getSplitter(Pattern pattern)
    {
        return GuavaSplitter.on(pattern);
    }

    /**
     * Here each match's capturing groups are the tokens and the text between matches is dropped.
     */
    public static StringSplitter getSplitterOnTokenPattern(String regex)
    {
        return getSplitterOnToken(Pattern.compile(regex));
    }

    public static StringSplitter getSplitterOnToken(Pattern pattern)
    {
        return new RegexSplitter(pattern);
    }

    public static StringSplitter getSplitter(String delimiter)
    {
        return GuavaSplitter.on(delimiter);
    }

    /**
     * Keeps empty tokens: "a,,b" split on ',' gives "a", "", "b".
     */
    public static StringSplitter getSplitter(char delimiter)
    {
        return GuavaSplitter.on(delimiter, false);
    }

    /**
     * Drops empty tokens, so a run of delimiters acts as one: "a,,b" gives "a", "b", and a leading
     * or trailing delimiter adds nothing.
     */
    public static StringSplitter getGreedySplitter(char delimiter)
    {
        return GuavaSplitter.on(delimiter, true);
    }

    /**
     * Each character of delimiters is its own one-character separator, so ",;" splits "a,b;c" into
     * three tokens.
     */
    public static StringSplitter getSplitterOnAny(String delimiters)
    {
        return GuavaSplitter.onAny(delimiters);
    }

    public static StringSplitter getQuotedSplitter(char quote)
    {
        return getQuotedSplitter(String.valueOf(quote));
    }

    /**
     * The same string opens and closes a token, so with "'" the input "'a' 'b'" yields "a" and
     * "b".
     */
    public static StringSplitter getQuotedSplitter(String quote)
    {
        return getQuotedSplitter(quote, quote);
    }

    public static StringSplitter getQuotedSplitter(char openQuote, char closeQuote)
    {
        return getQuotedSplitter(String.valueOf(openQuote), String.valueOf(closeQuote));
    }

    public static StringSplitter getQuotedSplitter(String openQuote, String closeQuote)
    {
        // Only whitespace may appear outside the quoted tokens.
        return new QuotedSplitter(openQuote, closeQuote, CharMatcher.whitespace());
    }

    public static StringSplitter getQuotedSplitter(char openQuote, char closeQuote, String spacerChars)
    {
        return getQuotedSplitter(String.valueOf(openQuote), String.valueOf(closeQuote), spacerChars);
    }

    /**
     * Any character of spacerChars may appear between tokens; an empty spacerChars matches
     * nothing, so tokens must then be directly adjacent, as in "'a''b'".
     */
    public static StringSplitter getQuotedSplitter(String openQuote, String closeQuote, String spacerChars)
    {
        return new QuotedSplitter(openQuote, closeQuote, CharMatcher.anyOf(spacerChars));
    }

    /**
     * Gives every strategy splitAll on top of its own split.
     */
    private abstract static class BaseSplitter implements StringSplitter
    {
        @Override
        public List<String> splitAll(CharSequence sequence)
        {
            // Draining the iterable here means parse errors that the lazy strategies raise during
            // iteration surface from splitAll itself.
            return Lists.newArrayList(split(sequence));
        }
    }

    private static final class GuavaSplitter extends BaseSplitter
    {
        private final Splitter splitter;

        private GuavaSplitter(Splitter splitter)
        {
            this.splitter = splitter;
        }

        public static GuavaSplitter on(char delimiter, boolean greedy)
        {
            Splitter splitter = Splitter.on(delimiter);
            if (greedy) {
                splitter = splitter.omitEmptyStrings();
            }
            return new GuavaSplitter(splitter);
        }

        public static GuavaSplitter on(String delimiter)
        {
            return new GuavaSplitter(Splitter.on(delimiter));
        }

        public static GuavaSplitter on(Pattern pattern)
        {
            return new GuavaSplitter(Splitter.on(pattern));
        }

        public static GuavaSplitter onAny(String delimiters)
        {
            return new GuavaSplitter(Splitter.on(CharMatcher.anyOf(delimiters)));
        }

        @Override
        public Iterable<String> split(CharSequence sequence)
        {
            // Null is rejected as soon as split is called, before any iteration; Guava's splitting
            // itself stays lazy.
            return splitter.split(Preconditions.checkNotNull(sequence));
        }
    }

    private static final class CsvSplitter extends BaseSplitter
    {
        /**
         * Standard Super CSV settings (double quote, comma) where spaces around a value must be
         * quoted to be kept, so unquoted surrounding spaces are not part of a token.
         */
        private static final CsvPreference DEFAULT_FORMAT = new CsvPreference.Builder(
                CsvPreference.STANDARD_PREFERENCE).surroundingSpacesNeedQuotes(true).build();

        private final CsvPreference format;

        public CsvSplitter()
        {
            format = DEFAULT_FORMAT;
        }

        public CsvSplitter(char quoteChar, char delimiter)
        {
            // The record end is "\n" here, so at most the first line-delimited record is read.
            format = new CsvPreference.Builder(quoteChar, delimiter, "\n").surroundingSpacesNeedQuotes(true).build();
        }

        @Override
        public Iterable<String> split(CharSequence sequence)
        {
            return new CsvIterable(sequence);
        }

        private final class CsvIterable implements Iterable<String>
        {
            private final CharSequence sequence;

            private CsvIterable(CharSequence sequence)
            {
                this.sequence = sequence;
            }

            @Override
            public Iterator<String> iterator()
            {
                return new CsvIterator(sequence);
            }
        }

        /**
         * Parses lazily: the record is read on the first hasNext or next, not when split or
         * iterator is called.
         */
        private final class CsvIterator implements Iterator<String>
        {
            private final CharSequence sequence;

            /**
             * Null until the first parse, then an iterator over the parsed row.
             */
            private Iterator<String> iter;

            public CsvIterator(CharSequence sequence)
            {
                this.sequence = sequence;
                iter = null;
            }

            private void ensureInitialized()
            {
                if (iter != null) {
                    return;
                }
                // Only the first record is read and any later records in the input are ignored;
                // both readers close before the row is iterated, which works because read returns
                // a fully built list.
                try (StringReader strReader = new StringReader(sequence.toString());
                        CsvListReader reader = new CsvListReader(strReader, format)) {
                    // an empty sequence holds no record, and so no tokens
                    List<String> row = reader.read();
                    iter = row == null ? Collections.<String>emptyIterator() : row.iterator();
                } catch (SuperCsvException | IOException ex) {
                    // Parse and I/O errors become unchecked exceptions thrown from hasNext or
                    // next, with the input text included in the message.
                    throw new IllegalArgumentException(
                            "failed to parse malformed CSV: " + sequence + ": " + ex.getMessage(), ex);
                }
            }

            @Override
            public boolean hasNext()
            {
                ensureInitialized();
                return iter.hasNext();
            }

            @Override
            public String next()
            {
                ensureInitialized();
                // Super CSV reports an empty unquoted cell as null; it becomes "" here, so "a,,b"
                // yields "a", "", "b".
                return Strings.nullToEmpty(iter.next());
            }

            @Override
            public void remove()
            {
                // Removes from the parsed row only; the input sequence is untouched.
                iter.remove();
            }
        }
    }

    /**
     * Extracts the text between each open and close quote pair; any character before the first
     * open quote or between pairs that is not a spacer raises InvalidFormatException. Quotes
     * cannot be escaped: a token ends at the first close quote after its open quote.
     */
    private static final class QuotedSplitter extends BaseSplitter
    {
        private final String openQuote;
        private final String closeQuote;
        private final CharMatcher spacers;

        public QuotedSplitter(String openQuote, String closeQuote, CharMatcher spacerChars)
        {
            checkDelimiter(openQuote);
            checkDelimiter(closeQuote);
            // No character of the open quote may be a spacer.
            checkSpacers(spacerChars, openQuote);

            this.openQuote = openQuote;
            this.closeQuote = closeQuote;
            this.spacers = spacerChars;
        }

        private static void checkDelimiter(String delimiter)
        {
            Preconditions.checkNotNull(delimiter, "quote delimiter cannot be null");
            Preconditions.checkArgument(!delimiter.isEmpty(), "quote delimiter cannot be empty");
        }

        private static void checkSpacers(CharMatcher spacers, String openQuote)
        {
            Preconditions.checkNotNull(spacers, "spacer characters cannot be null");
            Preconditions.checkArgument(spacers.matchesNoneOf(openQuote),
                    "spacer characters cannot match the open quote");
        }

        @Override
        public Iterable<String> split(CharSequence sequence)
        {
            return new QuotedIterable(Preconditions.checkNotNull(sequence));
        }

        private final class QuotedIterable implements Iterable<String>
        {
            private final CharSequence sequence;

            public QuotedIterable(CharSequence sequence)
            {
                this.sequence = sequence;
            }

            @Override
            public Iterator<String> iterator()
            {
                return new QuotedIterator(sequence);
            }

        }

        private final class QuotedIterator implements Iterator<String>
        {
            private final CharSequence sequence;

            /**
             * Index of the next open quote, or -1 when no token remains.
             */
            private int start;
            /**
             * A separate flag is needed because start is -1 both before the first scan and after
             * the last token.
             */
            private boolean initialized;

            public QuotedIterator(CharSequence sequence)
            {
                this.sequence = Preconditions.checkNotNull(sequence);
                this.start = -1;
                this.initialized = false;
            }

            private void ensureInitialized()
            {
                if (initialized) {
                    return;
                }

                // This first scan also rejects non-spacer text before the first open quote, so
                // such an error surfaces on the first hasNext.
                start = nextDelimiter(openQuote, 0, true);
                initialized = true;
            }

            @Override
            public boolean hasNext()
            {
                ensureInitialized();
                return start != -1;
            }

            @Override
            public String next()
            {
                ensureInitialized();
                if (start == -1) {
                    throw new NoSuchElementException();
                }
                int tokenStart = start + openQuote.length();
                // Spacers are not checked inside a token, so all text up to the close quote is
                // kept verbatim.
                int end = nextDelimiter(closeQuote, tokenStart, false);
                if (end == -1) {
                    throw new InvalidFormatException("no closing quote '" + closeQuote + "' found for opening quote @ pos=" + start);
                }
                String element = sequence.subSequence(tokenStart, end).toString();
                // The scan for the following open quote happens before returning, so with quote
                // "'" on "'a'x'b'" the first next reads "a" (tokenStart 1, end 2), then throws on
                // 'x' at position 3, and "a" is never returned.
                start = nextDelimiter(openQuote, end + closeQuote.length(), true);
                return element;
            }

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException();
            }

            /**
             * Returns the first index at or after start where delimiter begins, or -1. The loop
             * stops delimiter.length() - 1 short of the end so startsWith never reads past it; for
             * example, "]]" in a 5-character sequence is tried at positions 0 to 3. With
             * checkSpacer, every character passed before a match must be a spacer.
             */
            private int nextDelimiter(String delimiter, int start, boolean checkSpacer)
            {
                int lookahead = delimiter.length() - 1;
                int length = sequence.length() - lookahead;
                for (int i = start; i < length; ++i) {
                    // The delimiter test comes before the spacer test, so an open quote is
                    // recognised before its first character could be judged as a bad spacer.
                    if (startsWith(sequence, i, delimiter)) {
                        return i;
                    }
                    if (checkSpacer && !spacers.matches(sequence.charAt(i))) {
                        throw new InvalidFormatException(
                                "invalid spacer character found between tokens @ pos=" + i + ": '" + sequence.charAt(i) + "'");
                    }
                }
                return -1;
            }
        }

        /**
         * Compares delimiter character by character starting at pos; callers keep pos plus the
         * delimiter length within the sequence.
         */
        private static boolean startsWith(CharSequence sequence, int pos, String delimiter)
        {
            int length = delimiter.length();
            for (int i = 0; i < length; ++i) {
                if (sequence.charAt(pos + i) != delimiter.charAt(i)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Each match of the pattern contributes its capturing groups, in order, as tokens.
     */
    private static final class RegexSplitter extends BaseSplitter
    {
        private final Pattern pattern;

        public RegexSplitter(Pattern pattern)
        {
            this.pattern = checkPattern(pattern);
        }

        private static Pattern checkPattern(Pattern pattern)
        {
            Preconditions.checkNotNull(pattern, "pattern cannot be null");
            // A pattern that can match empty input, such as "a*", is rejected with
            // IllegalArgumentException at construction.
            Preconditions.checkArgument(!pattern.matcher("").find(), "pattern matches the empty string");
            return pattern;
        }

        @Override
        public Iterable<String> split(CharSequence sequence)
        {
            return new RegexIterable(Preconditions.checkNotNull(sequence));
        }

        private final class RegexIterable implements Iterable<String>
        {
            private final CharSequence sequence;

            public RegexIterable(CharSequence sequence)
            {
                this.sequence = sequence;
            }

            @Override
            public Iterator<String> iterator()
            {
                // A fresh Matcher for each iterator keeps iterators over the same iterable
                // independent.
                return new MatcherIterator(pattern.matcher(sequence));
            }
        }

        private static final class MatcherIterator implements Iterator<String>
        {
            private final Matcher matcher;

            private MatchResult match;
            /**
             * The 1-based number of the group that holds the next token within match.
             */
            private int group;

            public MatcherIterator(Matcher matcher)
            {
                this.matcher = matcher;
                // The first match is searched for here, during construction, not on the first
                // hasNext.
                this.match = nextResult();
                this.group = 1;
            }

            private MatchResult nextResult()
            {
                while (matcher.find()) {
                    // groupCount is fixed by the pattern, so a pattern without capturing groups
                    // skips every match and yields no tokens.
                    if (matcher.groupCount() != 0) {
                        // toMatchResult takes a snapshot, so the groups stay readable after the
                        // matcher moves on to the next match.
                        return matcher.toMatchResult();
                    }
                }
                return null;
            }

            @Override
            public boolean hasNext()
            {
                return match != null;
            }

            @Override
            public String next()
            {
                if (match == null) {
                    throw new NoSuchElementException();
                }

                // A group that did not take part in the match gives a null token.
                String token = match.group(group);
                group += 1;
                // After the last group of a match, move to the next match; for example,
                // "(\w+)=(\w+)" on "a=1 b=2" yields "a", "1", "b", "2".
                if (group > match.groupCount()) {
                    match = nextResult();
                    group = 1;
                }
                return token;
            }

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        }
    }
}
