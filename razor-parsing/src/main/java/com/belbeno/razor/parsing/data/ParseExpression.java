package com.belbeno.razor.parsing.data;

import au.com.bytecode.opencsv.CSVParser;
import au.com.bytecode.opencsv.CSVWriter;

import com.google.common.base.Preconditions;
import com.belbeno.razor.common.StringSplitter;
import com.belbeno.razor.common.StringSplitterFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class represents an expression to be utilized by a parser. Instances
 * are immutable and thread safe and reuseable.
 */
public abstract class ParseExpression {

  /**
   * Separator, quote and escape are shared by parseTokens and toExpressionString. Changing one
   * here changes both sides, and strings serialized earlier may no longer read back the same.
   */
  private static final char CSV_SEPARATOR = ',';
  private static final char CSV_QUOTCHAR = '\'';
  private static final char CSV_ESCAPECHAR = '\\';
  /**
   * With strict quotes off, unquoted text is kept as token content, so "d,|" reads as the tokens
   * "d" and "|". A delimiter that contains a comma must be quoted, as in "d,','".
   */
  private static final boolean CSV_STRICT_QUOTES = false;

  /**
   * Each type's char is the first token of a serialized expression. The chars must stay distinct
   * and unchanged for stored strings to resolve to the same type.
   */
  private enum Type {
    /**
     * CSV parser.
     */
    CSV('c'),
    /**
     * CSV parser with custom quote and delimiter characters.
     */
    CUSTOM_CSV('z'),
    /**
     * Greedy delimiter parser.
     */
    GREEDY('g'),
    /**
     * Delimiter on-any parser.
     */
    ONANY('a'),
    /**
     * Quoted expression parser.
     */
    QUOTED('q'),
    /**
     * Regular expression parser.
     */
    REGEX('r'),
    /**
     * Regular expression on tokens parser.
     */
    REGEX_TOKEN('t'),
    /**
     * Simple delimiter parser.
     */
    SIMPLE('d');

    private final char value;

    private Type(final char value) {
      this.value = value;
    }

    /**
     * Returns the char associated with this type.
     * @return the char associated with this type.
     */
    public char value() {
      return value;
    }

    /**
     * Resolves the type from a value.
     * @param value the char value.
     * @return the associated type.
     */
    public static Type fromValue(final char value) {
      // Linear scan over the constants. An unknown char throws IllegalArgumentException, which
      // parseType turns into ParseException.
      for (final Type type : values()) {
        if (type.value() == value) {
          return type;
        }
      }

      throw new IllegalArgumentException("unrecognized type: " + value);
    }
  }

  private final Type type;

  protected ParseExpression(final Type type) {
    this.type = type;
  }

  /**
   * Gets the type of this expression.
   * @return the type of this expression.
   */
  protected Type getType() {
    return type;
  }

  /**
   * Deserializes the given expression string into an instance.
   * @param expressionString the serialized expression.
   * @return an instance.
   * @throws NullPointerException if {@code expressionString} is {@code null}.
   * @throws ParseException if {@code expressionString} cannot be deserialized.
   */
  public static ParseExpression of(final String expressionString) throws ParseException {
    Preconditions.checkNotNull(expressionString);

    // Every ParseException from this method reports offset 0, since the errors concern the token
    // list rather than a character position.
    final int index = 0;
    final String[] tokens = parseTokens(expressionString);
    final Type type = parseType(tokens, index);
    // Counts the arguments after the type token. For "q,<,>" the tokens are "q", "<" and ">", and
    // numArgs is 2.
    final int numArgs = tokens.length - 1;

    switch (type) {
      case CSV:
        return getCsvInstance();
      case CUSTOM_CSV:
        if (numArgs != 2) {
          throw new ParseException("custom CSV parser requires a quote and delimiter character", index);
        }
        // Both tokens are checked to be one character before charAt(0), so "z,ab,;" fails here
        // rather than quietly using 'a'.
        if (tokens[1].length() != 1) {
          throw new ParseException("custom CSV parser requires a single-character quote character", index);
        }
        if (tokens[2].length() != 1) {
          throw new ParseException("custom CSV parser requires a single-character delimiter character", index);
        }
        return getCustomCsvInstance(tokens[1].charAt(0), tokens[2].charAt(0));
      case GREEDY:
        if (numArgs != 1) {
          throw new ParseException("greepy parser requires a delimiter", index);
        }
        // The length check comes before charAt(0). Simple would also reject a longer delimiter,
        // but with IllegalArgumentException instead of ParseException.
        if (tokens[1].length() != 1) {
          throw new ParseException("greedy expression delimiter must be 1 character long", index);
        }
        return getGreedyInstance(tokens[1].charAt(0));
      case ONANY:
        if (numArgs != 1) {
          throw new ParseException("for-any parser requires a delimiter", index);
        }
        return getInstanceForAny(tokens[1]);
      case QUOTED:
        if (numArgs != 2) {
          throw new ParseException("quoted expression requires open and close delimiter", index);
        }
        // An empty open or close token passes the count check and is rejected by the Quoted
        // constructor with IllegalArgumentException, not ParseException.
        return getQuotedInstance(tokens[1], tokens[2]);
      case REGEX:
        if (numArgs != 1 && numArgs != 2) {
          throw new ParseException("regex parser requires a regular expression", index);
        }
        // An invalid regular expression surfaces as PatternSyntaxException from Pattern.compile,
        // not ParseException.
        return getInstance(compilePattern(tokens, numArgs));
      case REGEX_TOKEN:
        if (numArgs != 1 && numArgs != 2) {
          throw new ParseException("regex token parser requires a regular expression", index);
        }
        return getInstanceForToken(compilePattern(tokens, numArgs));
      case SIMPLE:
        if (numArgs != 1) {
          throw new ParseException("delimiter parser requires a delimiter", index);
        }
        return getInstance(tokens[1]);
      // parseType only returns defined constants, so this branch exists only so that every path
      // returns or throws.
      default:
        throw new ParseException("unrecognized type: " + type, index);
    }
  }

  /**
   * Compiles a regex expression's pattern; a second value holds the pattern's flags.
   */
  private static Pattern compilePattern(final String[] tokens, final int numArgs) {
    return Pattern.compile(tokens[1], numArgs == 2 ? Integer.parseInt(tokens[2]) : 0);
  }

  /**
   * Parses the tokens for an expression.
   * @param expressionString the serialized expression.
   * @return an array with each token.
   */
  private static String[] parseTokens(final String expressionString) throws ParseException {
    final CSVParser parser = new CSVParser(CSV_SEPARATOR,
                                           CSV_QUOTCHAR,
                                           CSV_ESCAPECHAR,
                                           CSV_STRICT_QUOTES);
    String[] tokens;
    try {
      // Failures from parseLine are rethrown as ParseException, with the IOException kept as the
      // cause.
      tokens = parser.parseLine(expressionString);
    } catch (final IOException ioe) {
      final ParseException ex = new ParseException("unable to parse string: " + ioe.getMessage(), 0);
      ex.initCause(ioe);
      throw ex;
    }

    // Ensures tokens[0] exists before parseType reads it.
    if (tokens.length < 1) {
      throw new ParseException("no parser type specified", 0);
    }

    return tokens;
  }

  /**
   * Parses the proper type for the expression, validating various attributes
   * about it in the processing.
   * @param tokens the base CSV tokens.
   * @param pos index of where the token starts.
   * @return the parse type.
   */
  private static Type parseType(final String[] tokens, final int pos) throws ParseException {
    // The type token must be exactly one character, so "cc" is rejected here before any lookup.
    if (tokens[0].length() != 1) {
      throw new ParseException("type identifier too long", pos);
    }
    final char typeIdentifier = tokens[0].charAt(0);

    try {
      return Type.fromValue(typeIdentifier);
    } catch (final IllegalArgumentException iae) {
      final ParseException ex = new ParseException("unrecognized type identifier: " + typeIdentifier, pos);
      ex.initCause(iae);
      throw ex;
    }
  }

  /**
   * Serializes the expression into a {@code String}.
   * @param expression the expression.
   * @return the serialized {@code String}.
   * @throws NullPointerException if {@code expression} is {@code null}.
   * @throws IllegalArgumentException if {@code expression} cannot be
   * serialized.
   */
  public static String toExpressionString(final ParseExpression expression) {
    // The inner try closes the CSVWriter before strWriter is read, so everything written has been
    // flushed into it.
    try (final StringWriter strWriter = new StringWriter()) {
      // Uses the same separator, quote and escape as parseTokens. The empty line end means no
      // newline follows the record, so the result can be passed back to of().
      try (final CSVWriter writer = new CSVWriter(strWriter, CSV_SEPARATOR, CSV_QUOTCHAR, CSV_ESCAPECHAR, "")) {
        final Type type = expression.getType();
        final List<String> values = new ArrayList<>();

        // The type char comes first. It alone tells GREEDY, ONANY and SIMPLE apart, since all
        // three are Simple, and likewise REGEX from REGEX_TOKEN.
        values.add(Character.toString(type.value()));

        // Csv adds no values, so it serializes to its type char alone.
        if (expression instanceof CustomCsv) {
          final CustomCsv customCsvExpression = (CustomCsv) expression;
          values.add(Character.toString(customCsvExpression.getQuoteChar()));
          values.add(Character.toString(customCsvExpression.getDelimiter()));
        } else if (expression instanceof Regex) {
          final Regex regexExpression = (Regex) expression;
          values.add(regexExpression.getPattern().pattern());
          if (regexExpression.getPattern().flags() != 0) {
            values.add(Integer.toString(regexExpression.getPattern().flags()));
          }
        } else if (expression instanceof Simple) {
          final Simple simpleExpression = (Simple) expression;
          values.add(simpleExpression.getDelimiter());
        } else if (expression instanceof Quoted) {
          final Quoted quotedExpression = (Quoted) expression;
          values.add(quotedExpression.getOpenDelimiter());
          values.add(quotedExpression.getCloseDelimiter());
        }

        writer.writeNext(values.toArray(new String[values.size()]));
      }
      return strWriter.toString();
    } catch (final IOException ioe) {
      // StringWriter's close declares IOException, hence this catch.
      throw new IllegalArgumentException("unable to serialize expression: " + expression, ioe);
    }
  }

  /**
   * Returns a string representation of this object.
   * @return a string representation of this object.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("ParseExpression(");
    sb.append(getType());
    sb.append(")");
    return sb.toString();
  }

  /**
   * Gets the splitter.
   * @return the splitter.
   */
  public abstract StringSplitter getSplitter();

  /**
   * {@inheritDoc}
   */
  @Override
  public abstract boolean equals(final Object obj);

  /**
   * {@inheritDoc}
   */
  @Override
  public abstract int hashCode();

  /**
   * Gets a CSV parse expression instance.
   * @return a CSV parse expression instance.
   * @see StringSplitterFactory#getCsvSplitter()
   */
  public static ParseExpression getCsvInstance() {
    return new Csv();
  }

  /**
   * Gets a custom CSV expression instance.
   * @param quoteChar the quote character.
   * @param delimiter the delimiter character.
   * @return a custom CSV expression instance.
   * @see StringSplitterFactory#getCsvSplitter(char, char)
   */
  public static ParseExpression getCustomCsvInstance(final char quoteChar, final char delimiter) {
    return new CustomCsv(quoteChar, delimiter);
  }

  /**
   * Gets a quoted expression instance.
   * @param open the open delimiter.
   * @param close the close delimiter.
   * @return a quoted expression instance.
   * @throws NullPointerException if either parameter is {@code null}.
   * @throws IllegalArgumentException if either parameter is empty.
   * @see StringSplitterFactory#getQuotedSplitter(String, String)
   */
  public static ParseExpression getQuotedInstance(final String open, final String close) {
    return new Quoted(open, close);
  }

  /**
   * Gets a simple regular expression parse expression instance.
   * @param pattern the string pattern.
   * @return a regular expression parse expression instance.
   * @throws PatternSyntaxException if the pattern is invalid.
   * @throws NullPointerException if the pattern is {@code null}.
   */
  public static ParseExpression getInstanceForPattern(final String pattern) {
    return getInstance(Pattern.compile(pattern));
  }

  /**
   * Gets a simple regular expression parse expression instance.
   * @param pattern the pattern.
   * @return a regular expression parse expression instance.
   * @see StringSplitterFactory#getSplitter(Pattern)
   */
  public static ParseExpression getInstance(final Pattern pattern) {
    return new Regex(pattern, false);
  }

  /**
   * Gets a token regular expression parse expression instance.
   * @param pattern the string pattern.
   * @return a regular expression parse expression instance.
   * @throws PatternSyntaxException if the pattern is invalid.
   * @throws NullPointerException if the pattern is {@code null}.
   */
  public static ParseExpression getInstanceForTokenPattern(final String pattern) {
    return getInstanceForToken(Pattern.compile(pattern));
  }

  /**
   * Gets a token regular expression parse expression instance.
   * @param pattern the pattern.
   * @return a regular expression parse expression instance.
   * @see StringSplitterFactory#getSplitterOnToken(Pattern)
   */
  public static ParseExpression getInstanceForToken(final Pattern pattern) {
    return new Regex(pattern, true);
  }

  /**
   * Gets a simple delimiter instance.
   * @param delimiter the delimiter.
   * @return a delimiter instance.
   * @throws NullPointerException if {@code delimiter} is {@code null}.
   * @see StringSplitterFactory#getSplitter(String)
   */
  public static ParseExpression getInstance(final String delimiter) {
    return new Simple(delimiter, false, false);
  }

  /**
   * Gets a greedy delimiter parse expression instance.
   * @param delimiter the greedy-able delimiter.
   * @return a greedy parse expression instance.
   * @see StringSplitterFactory#getGreedySplitter(char)
   */
  public static ParseExpression getGreedyInstance(final char delimiter) {
    return new Simple(Character.toString(delimiter), true, false);
  }

  /**
   * Gets a on-any delimiter parse expression instance.
   * @param delimiters the on-any-able delimiters.
   * @return a on-any parse expression instance.
   * @throws NullPointerException if {@code delimiters} is {@code null}.
   * @see StringSplitterFactory#getSplitterOnAny(String)
   */
  public static ParseExpression getInstanceForAny(final String delimiters) {
    return new Simple(delimiters, false, true);
  }

  /**
   * Represents a CSV parser.
   */
  private static class Csv extends ParseExpression {

    public Csv() {
      super(Type.CSV);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringSplitter getSplitter() {
      return StringSplitterFactory.getCsvSplitter();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
      // Csv holds no state, so any two instances are equal. The constant hash code 0 keeps
      // hashCode consistent with that.
      if (obj == this) {
        return true;
      } else if (obj instanceof Csv) {
        return true;
      }
      return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
      return 0;
    }
  }

  /**
   * Represents a custom CSV parser.
   */
  private static class CustomCsv extends ParseExpression {

    private final char quoteChar;
    private final char delimiter;

    public CustomCsv(final char quoteChar, final char delimiter) {
      super(Type.CUSTOM_CSV);
      this.quoteChar = quoteChar;
      this.delimiter = delimiter;
    }

    public char getQuoteChar() {
      return quoteChar;
    }

    public char getDelimiter() {
      return delimiter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringSplitter getSplitter() {
      return StringSplitterFactory.getCsvSplitter(quoteChar, delimiter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
        return true;
      } else if (obj instanceof CustomCsv) {
        final CustomCsv other = (CustomCsv) obj;
        return (quoteChar == other.quoteChar) && (delimiter == other.delimiter);
      }
      return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
      // The chars are boxed to Character so that Arrays.hashCode combines both fields.
      return Arrays.hashCode(new Object[] {quoteChar, delimiter});
    }
  }

  /**
   * Represents a parser configured to retrieve data that is enclosed by a
   * series of delimiters.
   */
  private static class Quoted extends ParseExpression {

    private final String open;
    private final String close;

    public Quoted(final String open, final String close) {
      super(Type.QUOTED);
      // Null is checked before emptiness. Null gives NullPointerException and an empty string
      // gives IllegalArgumentException, as getQuotedInstance documents.
      this.open = Preconditions.checkNotNull(open);
      this.close = Preconditions.checkNotNull(close);
      Preconditions.checkArgument(!open.isEmpty(), "cannot have empty open delimiter");
      Preconditions.checkArgument(!close.isEmpty(), "cannot have empty close delimiter");
    }

    private String getOpenDelimiter() { return open; }
    private String getCloseDelimiter() { return close; }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringSplitter getSplitter() {
      return StringSplitterFactory.getQuotedSplitter(open, close);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
        return true;
      } else if (obj instanceof Quoted) {
        final Quoted quoted = (Quoted) obj;
        if ((getType() == quoted.getType()) &&
            (getOpenDelimiter().equals(quoted.getOpenDelimiter())) &&
            (getCloseDelimiter().equals(quoted.getCloseDelimiter()))) {
          return true;
        }
        return false;
      }
      return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
      // Hashes the same fields that equals compares, keeping the two consistent.
      return Arrays.hashCode(new Object[] {getType(),
                                           getOpenDelimiter(),
                                           getCloseDelimiter()});
    }
  }

  /**
   * Represents the parser configured to retrieve data with a regular
   * expression.
   */
  private static class Regex extends ParseExpression {

    private final Pattern pattern;

    public Regex(final Pattern pattern,
                 final boolean onToken) {
      // getType(boolean) is static because it runs inside the super call, before any instance
      // field is set.
      super(getType(onToken));
      this.pattern = pattern;
    }

    private static Type getType(boolean onToken) {
      if (onToken) { return Type.REGEX_TOKEN; }
      return Type.REGEX;
    }

    private Pattern getPattern() { return this.pattern; }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringSplitter getSplitter() {
      switch (getType()) {
        case REGEX_TOKEN:
          return StringSplitterFactory.getSplitterOnToken(pattern);
        default:
          return StringSplitterFactory.getSplitter(pattern);
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
        return true;
      } else if (obj instanceof Regex) {
        final Regex re = (Regex) obj;
        // Patterns are compared by their source string and flags, since Pattern does not override
        // equals.
        if ((getType() == re.getType()) &&
            (getPattern().pattern().equals(re.getPattern().pattern())) &&
            (getPattern().flags() == re.getPattern().flags())) {
          return true;
        }
        return false;
      }
      return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
      return Arrays.hashCode(new Object[] {getType(), getPattern().pattern(), getPattern().flags()});
    }
  }

  /**
   * Represents a parser configured to split data on a delimiter, either
   * simple, greedy or on any of a set of delimiter characters.
   */
  private static class Simple extends ParseExpression {

    private final String delimiter;

    public Simple(final String delimiter,
                  final boolean greedy,
                  final boolean onAny) {
      // The type is chosen with greedy ahead of onAny. The greedy plus onAny combination is then
      // rejected just below, after super has run.
      super(getType(greedy, onAny));
      this.delimiter = Preconditions.checkNotNull(delimiter);
      if (greedy) {
        // The one-character rule keeps delimiter.charAt(0) in getSplitter valid for GREEDY.
        Preconditions.checkArgument(delimiter.length() == 1, "cannot have multi-character greedy delimiter");
        Preconditions.checkArgument(!onAny, "cannot have on-any greedy delimiter, must be either on-any or greedy");
      }
    }

    private static Type getType(boolean greedy, boolean onAny) {
      if (greedy) { return Type.GREEDY; }
      if (onAny) { return Type.ONANY; }
      return Type.SIMPLE;
    }

    private String getDelimiter() { return delimiter; }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringSplitter getSplitter() {
      switch (getType()) {
        case GREEDY:
          return StringSplitterFactory.getGreedySplitter(delimiter.charAt(0));
        case ONANY:
          return StringSplitterFactory.getSplitterOnAny(delimiter);
        default:
          return StringSplitterFactory.getSplitter(delimiter);
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
        return true;
      } else if (obj instanceof Simple) {
        final Simple other = (Simple) obj;
        // The type is compared too, so a simple and an on-any expression with the same delimiter,
        // such as "d,|" and "a,|", are not equal.
        if ((getType() == other.getType()) &&
            (getDelimiter().equals(other.getDelimiter()))) {
          return true;
        }
        return false;
      }
      return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
      return Arrays.hashCode(new Object[] {getType(), getDelimiter()});
    }
  }
}
