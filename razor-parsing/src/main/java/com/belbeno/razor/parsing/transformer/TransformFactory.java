/*
 * Builds the parsers that turn one raw text field from a product's log into a normalized or typed
 * value. Each factory method returns a new instance, and every field in the nested classes is
 * final. Most classes extend SingleValueTransform, taking the ProductSettings and one string and
 * returning one value. Two work on whole collections, and WrappingTransform chains a
 * string-collection step before another. Several build on others: the account, hostname and URL
 * variants pre-process the text and then hand it to the standard transform. Rejection is either a
 * null result (blank, "-", unmapped) or an IllegalArgumentException, which NetworkAddressTransform
 * catches to fall back from hostname to IP parsing.
 */
package com.belbeno.razor.parsing.transformer;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.BaseEncoding;
import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;
import com.belbeno.razor.common.data.AddressValue;
import com.belbeno.razor.common.data.EmailAddressValue;
import com.belbeno.razor.common.data.HostNameValue;
import com.belbeno.razor.common.data.IpAddressValue;
import com.belbeno.razor.common.data.MacAddressValue;
import com.belbeno.razor.common.data.Product;
import com.belbeno.razor.common.data.ProductPattern;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.common.data.VirusInfectionStatus;
import com.belbeno.razor.common.json.JsonUtil;
import com.belbeno.razor.parsing.SingleValueTransform;
import com.belbeno.razor.parsing.Transform;
import com.belbeno.razor.parsing.data.types.AccountAttributes;
import com.belbeno.razor.parsing.data.types.AdvancedMalware;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TransformFactory {
	/**
	 * Same steps as WinAccountTransform, except that products matching SALESFORCE_MATCHER keep
	 * their original letter case. Both classes pass the same display name to the superclass.
	 */
	private static final class AccountDisplayNameTransform extends SingleValueTransform<String> {
		private static final ProductPattern WINDOWS_MATCHER = ProductPattern.builder()
				.withTypes(Product.Type.WINDOWS, Product.Type.ENDPOINT)
				.build();
		private static final ProductPattern SALESFORCE_MATCHER = ProductPattern.builder()
				.withTypes(Product.Type.CLOUD_SERVICE)
				.withVendor("Salesforce.com")
				.build();
		private AccountDisplayNameTransform() {
			super("Windows Account");
		}

		@Override
		public String apply(ProductSettings settings, String value) {
			// Trimming comes first, so "  -  " is treated as the "-" placeholder and becomes null,
			// just as an all-blank value does.
			String normalized = value.trim();
			if (normalized.isEmpty() || normalized.equals("-")) {
				return null;
			}

			// This only skips lowercasing. A product that matches both patterns still has its
			// email domain stripped below, from the text in its original case.
			if(!SALESFORCE_MATCHER.matches(settings)) {
				normalized = TransformerUtils.lower(normalized);
			}

			// The strip runs after lowercasing, so for most products it sees lowercase text.
			if (WINDOWS_MATCHER.matches(settings)) {
				normalized = TransformerUtils.stripEmailDomain(normalized);
			}

			return normalized;
		}
	}

	/**
	 * Maps the severity field to AdvancedMalware.Severity. The rule is chosen by the product's
	 * vendor string, compared ignoring case, and any vendor other than the two handled falls
	 * through to UNKNOWN.
	 */
	private static final class AdvancedMalwareAlertSeverityTransform
			extends SingleValueTransform<AdvancedMalware.Severity> {
		private static final Integer CEF_MEDIUM_SEVERITY_THRESHOLD = 4;
		private static final Integer CEF_HIGH_SEVERITY_THRESHOLD = 8;

		protected AdvancedMalwareAlertSeverityTransform() {
			super("Advanced Malware Alert Severity");
		}

		@Override
		public AdvancedMalware.Severity apply(ProductSettings settings, final String value) {
			// For this vendor the field is a number from 0 to 10, split into bands at the two
			// thresholds. For example, 9 gives HIGH, 4 gives MEDIUM and 3 gives LOW.
			if(settings.getProduct().getVendor().equalsIgnoreCase("FireEye")) {
				try {					
					int severity = Integer.valueOf(value);
					// A number above 10 or below 0 matches no band and leaves the try block, so it
					// reaches the final UNKNOWN.
					if(severity <= 10) {
						if(severity >= CEF_HIGH_SEVERITY_THRESHOLD) {
							return AdvancedMalware.Severity.HIGH;
						} else if (severity >= CEF_MEDIUM_SEVERITY_THRESHOLD) {
							return AdvancedMalware.Severity.MEDIUM;
						} else if (severity >= 0) {
							return AdvancedMalware.Severity.LOW;
						}
					}
				} catch (NumberFormatException e) {
					// Non-numeric text such as "high" ends here. Integer.valueOf throws
					// NumberFormatException on null as well.
					return AdvancedMalware.Severity.UNKNOWN;
				}
			} else if(settings.getProduct().getVendor().equalsIgnoreCase("Palo Alto Networks")) {
				// The text is compared, ignoring case, against the enum constant's toString, so
				// "benign" and "BENIGN" both match. Any other text reaches UNKNOWN.
				if(value.equalsIgnoreCase(AdvancedMalware.Severity.BENIGN.toString())) {
					return AdvancedMalware.Severity.BENIGN;
				} else if(value.equalsIgnoreCase(AdvancedMalware.Severity.MALICIOUS.toString())) {
					return AdvancedMalware.Severity.MALICIOUS;
				}
			}
			
			// This is the common fallback for unknown vendors, for out-of-range numbers and for
			// unmatched labels.
			return AdvancedMalware.Severity.UNKNOWN;
		}
		
	}

	/**
	 * Keeps only the host part of the URL that TransformerUtils.createAndValidateUrl builds. The
	 * port, path and query are dropped.
	 */
	private static final class AdvancedMalwareAlertUrlToAddrTransform extends SingleValueTransform<AddressValue> {
		protected AdvancedMalwareAlertUrlToAddrTransform() {
			super("Advanced Malware Alert Url to Address");
		}

		@Override
		public AddressValue apply(ProductSettings settings, final String value) {
			final URL url = TransformerUtils.createAndValidateUrl(value);

			final String hostName = url.getHost();
			return new AddressValue(hostName);
		}
	}

	private static final class AdvancedMalwareAlertUrlToProtocolTransform extends SingleValueTransform<String> {
		protected AdvancedMalwareAlertUrlToProtocolTransform() {
			super("Advanced Malware Alert Url to Protocol");
		}

		@Override
		public String apply(ProductSettings settings, final String value) {
			final URL url = TransformerUtils.createAndValidateUrl(value);
			return url.getProtocol();
		}
	}

	/**
	 * Turns an antivirus action string into an infection status through three synonym sets. The
	 * sets are checked in order, so a string present in more than one set takes the first match.
	 */
	private static final class AntivirusActionTransform extends SingleValueTransform<VirusInfectionStatus> {
		private static final Set<String> RESOLVED_SYNONYMS = Sets.newHashSet(
				"resolved",

				"cleaned by deletion",
				"cleaned",
				"clean",
				"deleted",
				"left alone",
				"moved back",
				"moved",
				"quarantined",
				"deny write",
				"access denied",
				"replaced",
				"would block",
				"deny terminate",

				"virus successfully detected, cannot perform the clean action (quarantine)" );

		private static final Set<String> OPEN_CRITICAL_SYNONYMS = Sets.newHashSet(
				"passed",

				"not cleanable",
				"cleanup failed",
				"threat type not cleanable",
				"cleanup timed out"
				);

		private static final Set<String> OPEN_NON_CRITICAL_SYNONYMS = Sets.newHashSet(
				"none",

				"renamed",
				"cleanable",
				"full scan required",
				"restart required",
				"cleanup in progress",
				"details pending",
				"would deny read",
				"would deny execute",
				"would deny create",
				"logged"

				);

		protected AntivirusActionTransform() {
			super("Antivirus Action");
		}

		@Override
		public VirusInfectionStatus apply(ProductSettings settings, final String value) {
			// A null or empty action returns null, not an exception. Unlisted actions also return
			// null at the end.
			if (value == null || value.isEmpty()) return null;

			// Each synonym is stored in lowercase, so the lookup is case-insensitive. toLowerCase
			// uses the default locale.
			final String valueLower = value.toLowerCase();
			if (RESOLVED_SYNONYMS.contains(valueLower)) {
				return VirusInfectionStatus.RESOLVED;
			}
			if (OPEN_CRITICAL_SYNONYMS.contains(valueLower)) {
				return VirusInfectionStatus.OPEN_CRITICAL;
			}
			if (OPEN_NON_CRITICAL_SYNONYMS.contains(valueLower)) {
				return VirusInfectionStatus.OPEN_NON_CRITICAL;
			}
			return null;
		}
	}

	/**
	 * Boolean.parseBoolean returns true only for "true" in any letter case. Anything else, null
	 * included, gives false, so this transform never rejects input.
	 */
	private static final class BooleanTransform extends SingleValueTransform<Boolean> {
		private BooleanTransform() {
			super("Boolean");
		}

		@Override
		public Boolean apply(ProductSettings settings, final String value) {
			return Boolean.parseBoolean(value);
		}
	}

	/**
	 * Parses a byte count. A negative number is read as the wrap-around of an unsigned 32-bit
	 * counter and is lifted back above zero.
	 */
	private static final class BytesTransform extends SingleValueTransform<Long> {
		private BytesTransform() {
			super("Bytes");
		}

		@Override
		public Long apply(ProductSettings settings, final String value) {
			try {
				long bytes = Long.parseLong(value);
				// The two steps add 2^32 in total: bytes - Integer.MIN_VALUE + 1 +
				// Integer.MAX_VALUE. For example, -1 becomes 4294967295, and Integer.MIN_VALUE
				// becomes 2147483648.
				if (bytes < 0) {
					long overflow = bytes - Integer.MIN_VALUE + 1;
					bytes = overflow + Integer.MAX_VALUE;
				}

				return bytes;
			} catch (NumberFormatException nfe) {
				// NumberFormatException is rewrapped with the offending text. It is already an
				// IllegalArgumentException, so callers see the same exception type either way.
				throw new IllegalArgumentException(new StringBuilder()
						.append("value must be a number of bytes, found: ")
						.append(value).toString(), nfe);
			}
		}
	}

	/**
	 * Pulls an account name out of parentheses when the field has that form, then applies the
	 * standard Windows account rules.
	 */
	private static final class CheckpointAccountTransform extends SingleValueTransform<String> {
		/**
		 * [^(]* cannot pass a '(', so the capture is the text after the first '(' up to the next
		 * ')'. The capture must be non-empty, so "x ()" does not match.
		 */
		private static final Pattern CHECKPOINT_ACCOUNT_MATCHER = Pattern.compile(
				"^"
				+ "[^(]*\\(" // skip leading text and lparen
				+ "([^)]++)" // take the account name in capture group #1
				+ "\\)" // match the rparen
				+ ".*+" // match any trailing text
				+ "$" );
		/**
		 * A single shared instance is created when this class is first used, and every
		 * CheckpointAccountTransform delegates to it.
		 */
		private static final SingleValueTransform<String> ACCOUNT_TRANSFORM = TransformFactory.createWinAccountTransform();

		private CheckpointAccountTransform() {
			super("Checkpoint Account");
		}

		@Override
		public String apply(ProductSettings settings, String value) {
			// For example, "admin (svc01)" gives "svc01", which is then trimmed and lowercased. A
			// value with no parenthesized part is passed on whole.
			Matcher matcher = CHECKPOINT_ACCOUNT_MATCHER.matcher(value);
			if (matcher.matches()) {
				value = matcher.group(1);
			}

			return ACCOUNT_TRANSFORM.apply(settings, value); // do the standard processing
		}
	}

	/**
	 * Runs TransformerUtils.stripEmailDomain on the value and then the ordinary hostname steps.
	 * Any rejection from either step passes through unchanged.
	 */
	private static final class CheckpointHostnameTransform extends SingleValueTransform<HostNameValue> {
		private static final SingleValueTransform<HostNameValue> HOSTNAME_TRANSFORM = TransformFactory.createHostnameTransform();

		private CheckpointHostnameTransform() {
			super("Checkpoint Hostname");
		}

		@Override
		public HostNameValue apply(ProductSettings settings, String value) {
			value = TransformerUtils.stripEmailDomain(value);
			return HOSTNAME_TRANSFORM.apply(settings, value); // continue with the standard processing
		}
	}

	/**
	 * Only trims. Any validation is left to the EmailAddressValue constructor.
	 */
	private static final class EmailAddressTransform extends SingleValueTransform<EmailAddressValue> {
		private EmailAddressTransform() {
			super("Email Address");
		}

		@Override
		public EmailAddressValue apply(ProductSettings settings, final String value) {
			return new EmailAddressValue(value.trim());
		}
	}

	/**
	 * Lowercases an account name and replaces each embedded ":NNN:" decimal character code with
	 * that character.
	 */
	private static final class F5AsciiAccountTransform extends SingleValueTransform<String> {
		/**
		 * The pattern takes one to three digits, so the code is at most 999, which
		 * Character.toChars always accepts.
		 */
		private static final Pattern ASCII_CODE_PATTERN = Pattern.compile("\\:(\\d{1,3})\\:");
		private F5AsciiAccountTransform() {
			super("F5 Ascii Account");
		}

		@Override
		public String apply(ProductSettings settings, String value) {
			String normalized = value.trim();
			if(normalized.isEmpty() || normalized.equals("-")) {
				return null;
			}
			
			// Lowercasing runs before decoding, so decoded characters keep their case. ":65:"
			// yields an uppercase "A" in the result.
			normalized = TransformerUtils.lower(normalized);
			
			Matcher asciiMatcher = ASCII_CODE_PATTERN.matcher(normalized);
			StringBuffer sb = new StringBuffer(normalized.length());
			// For example, "john:46:smith" becomes "john.smith". A code's closing colon is
			// consumed by its match, so in ":46:46:" only the first code is replaced.
			while(asciiMatcher.find()) {
				String code = asciiMatcher.group(1);
				char[] newChar = Character.toChars(Integer.parseInt(code));
				// quoteReplacement is needed because appendReplacement would otherwise read a
				// decoded '$' or '\' as group-reference syntax and throw or misplace text.
				asciiMatcher.appendReplacement(sb, Matcher.quoteReplacement(new String(newChar)));
			}
			asciiMatcher.appendTail(sb);
						
			return sb.toString();
		}
		
	}

	/**
	 * NumberFormatException is rewrapped with the bad text. Float.parseFloat also accepts forms
	 * such as "NaN" and "1e3".
	 */
	private static final class FloatTransform extends SingleValueTransform<Float> {
		private FloatTransform() {
			super("Float");
		}

		@Override
		public Float apply(ProductSettings settings, final String value) {
			try {
				return Float.parseFloat(value);
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException(new StringBuilder()
						.append("value must be a float, found: ")
						.append(value).toString(), nfe);
			}
		}
	}

	/**
	 * Normalizes a hostname by turning each parenthesized run into a dot, trimming dots and stars
	 * from both ends, and lowercasing. The result goes into HostNameValue.
	 */
	private static final class HostnameTransform extends SingleValueTransform<HostNameValue> {
		private static final CharMatcher DOTSTAR_MATCHER = CharMatcher.anyOf("*.");

		/**
		 * Matches "(" followed by one or more non-')' characters and ")". The possessive ++ stops
		 * backtracking, and "()" is left untouched.
		 */
		private static final Pattern REPLACE_PATTERN = Pattern.compile("\\([^\\)]++\\)");

		private HostnameTransform() {
			super("Hostname");
		}

		@Override
		public HostNameValue apply(ProductSettings settings, final String value) {
			final String canonicalHost = TransformerUtils.lower(stripDotsAndStars(stripParens(value)));
			return new HostNameValue(canonicalHost);
		}

		private static String stripDotsAndStars(final String query) {
			// Only leading and trailing '*' and '.' are removed. For example, "*.abc.com" becomes
			// "abc.com", and inner dots are kept.
			return DOTSTAR_MATCHER.trimFrom(query);
		}

		private static String stripParens(final String query) {
			// This cheap check skips the regex for the common case of a value with no '('.
			if (query.indexOf('(') != -1) {
				return REPLACE_PATTERN.matcher(query).replaceAll(".");
			}
			return query;
		}
	}

	/**
	 * Finds the first token that parses as an integer, splitting on '/' and space, and requires it
	 * to lie within 100 to 599.
	 */
	private static final class HttpStatusTransform extends SingleValueTransform<Integer> {
		private static final int MIN_STATUS = 100;
		private static final int MAX_STATUS = 599;
		/**
		 * trimResults is set but empty tokens are not omitted. Empty tokens fail parseInt and are
		 * skipped in the loop.
		 */
		private static final Splitter SPLITTER = Splitter.on(CharMatcher.anyOf("/ ")).trimResults();

		private HttpStatusTransform() {
			super("HTTP Status");
		}

		@Override
		public Integer apply(ProductSettings settings, final String value) {
			// For example, "HTTP/1.1 404" splits into "HTTP", "1.1" and "404". The first two fail
			// to parse and 404 is returned. "TCP_MISS/200" gives 200.
			for (String normalized : SPLITTER.split(value)) {
				try {
					int intValue = Integer.parseInt(normalized);
					// Only the first numeric token is considered. If it is out of range, the
					// method throws at once instead of trying later tokens, so "50 200" is
					// rejected.
					if (intValue < MIN_STATUS || intValue > MAX_STATUS) {
						throw new IllegalArgumentException(new StringBuilder()
								.append("out of range http status code found: ")
								.append(value).toString());
					}
					return intValue;
				} catch (NumberFormatException nfe) {
					// Only NumberFormatException is caught here. The range
					// IllegalArgumentException above escapes the loop.
					continue;
				}
			}

			// This point is reached when no token parses, including for an empty input.
			throw new IllegalArgumentException(new StringBuilder()
					.append("unrecognizable http status code found: ")
					.append(value).toString());
		}
	}

	/**
	 * Turns a numeric IDS severity into a label. Branches are tried in order: a vendor set, then a
	 * model name, then two single vendors. A product matching an earlier branch never reaches a
	 * later one.
	 */
	private static final class IdsSeverityTransform extends SingleValueTransform<String> {
		/**
		 * In this scale 1 is the most severe. THREE_TO_HIGH_SEVERITY runs the other way, so the
		 * same digit means different levels depending on the branch.
		 */
		private static final Map<String, String> ONE_TO_HIGH_SEVERITY = ImmutableMap.of(
				"0", "UNKNOWN",
				"1", "HIGH",
				"2", "MEDIUM",
				"3", "LOW",
				"4", "UNKNOWN");

		private static final Map<String, String> THREE_TO_HIGH_SEVERITY = ImmutableMap.of(
				"0", "NORMAL",
				"1", "LOW",
				"2", "MEDIUM",
				"3", "HIGH",
				"4", "UNKNOWN");

		private static final Map<String, String> BINARY_SEVERITY = ImmutableMap.of(
				"0", "LOW",
				"1", "HIGH");

		private static final Set<String> ONE_TO_HIGH_VENDORS = ImmutableSet.of(
				"sourcefire",
				"snort",
				"security onion",
				"dell",
				"checkpoint");

		protected IdsSeverityTransform() {
			super("Ids Severity");
		}

		@Override
		public String apply(ProductSettings settings, final String value) {
			// The vendor is lowercased to match the lowercase entries of ONE_TO_HIGH_VENDORS. A
			// key outside "0" to "4" gives "UNKNOWN".
			if (ONE_TO_HIGH_VENDORS.contains(settings.getProduct().getVendor().toLowerCase())) {
				if (ONE_TO_HIGH_SEVERITY.containsKey(value)) {
					return ONE_TO_HIGH_SEVERITY.get(value);
				} else {
					return "UNKNOWN";
				}
			} else if (settings.getProduct().getModel().equalsIgnoreCase("TippingPoint")) {
				// This branch is chosen by model, not vendor, and compared ignoring case. Unmapped
				// values give "UNKNOWN".
				if (THREE_TO_HIGH_SEVERITY.containsKey(value)) {
					return THREE_TO_HIGH_SEVERITY.get(value);
				} else {
					return "UNKNOWN";
				}
			} else if (settings.getProduct().getVendor().equalsIgnoreCase("Metaflows")) {
				// Unlike the other branches, any value other than "0" or "1" gives null here, not
				// "UNKNOWN".
				return BINARY_SEVERITY.get(value);
			}
			else if (settings.getProduct().getVendor().equalsIgnoreCase("McAfee")){
				// This vendor already sends a label. It is uppercased as is, and "N/A", blank or
				// null becomes "UNKNOWN".
				if (value == null || value.isEmpty() || value.equals("N/A")) {
					return "UNKNOWN";
				}
				return value.toUpperCase();
			}
			else {
				// Every other product gets "UNKNOWN", whatever the value.
				return "UNKNOWN";
			}
		}
	}

	/**
	 * Returns the second colon-separated field of an id such as "1:2003:5", which gives "2003".
	 */
	private static final class IdsSnortIdTransform extends SingleValueTransform<String> {
		/**
		 * limit(3) keeps any further colons inside the third part, so "1:2:3:4" still yields "2".
		 */
		private static final Splitter SPLITTER = Splitter.on(CharMatcher.anyOf(":")).limit(3);

		protected IdsSnortIdTransform() {
			super("Ids Snort Id");
		}

		@Override
		public String apply(ProductSettings settings, final String value) {
			List<String> split = Lists.newArrayList(SPLITTER.split(value));

			// A value with no colon splits into one element, so get(1) throws
			// IndexOutOfBoundsException.
			final String signature = split.get(1);
			return signature;
		}
	}

	/**
	 * Passes the raw value to IpAddressValue without trimming. Parsing and any rejection happen in
	 * that constructor.
	 */
	private static final class InetAddressTransform extends SingleValueTransform<IpAddressValue> {
		private InetAddressTransform() {
			super("Inet Address");
		}

		@Override
		public IpAddressValue apply(ProductSettings settings, final String value) {
			return new IpAddressValue(value);
		}
	}

	/**
	 * Returns an InetAddress from the wrapped IP transform. If that transform throws
	 * IllegalArgumentException, it accepts the value only when it is a loopback literal and
	 * returns null otherwise.
	 */
	private static final class InetLoopbackAddressTransform extends SingleValueTransform<InetAddress> {
		private final SingleValueTransform<IpAddressValue> ipTransform;

		private InetLoopbackAddressTransform(SingleValueTransform<IpAddressValue> ipTransform) {
			super("Inet Loopback Address");
			this.ipTransform = ipTransform;
		}

		@Override
		public InetAddress apply(ProductSettings settings, final String value) {
			try {
				// Only IllegalArgumentException triggers the fallback. Other exceptions from the
				// IP transform or from toInetAddress propagate.
				return ipTransform.apply(settings, value).toInetAddress();
			} catch (IllegalArgumentException e) {
				// isValid has already confirmed that the text is an IP literal, so
				// InetAddresses.forString here cannot fail on syntax.
				if(isValid(value)){
					return InetAddresses.forString(value);
				}else {
					return null;
				}
				
			}
		}

		private boolean isValid(String ipString) {
			if (ipString == null || ipString.trim().length() == 0) {
				return false;
			}
			if (!InetAddresses.isInetAddress(ipString)) {
				return false;
			} else {
				InetAddress inetAddress = InetAddresses.forString(ipString);
				if (inetAddress != null && inetAddress.isLoopbackAddress()){
					return true;
				}else {
					return false;
				}
			}
		}

	}

	/**
	 * Template for integer parsing. apply parses the value and then lets the subclass check the
	 * result.
	 */
	private static abstract class IntegerTransform extends SingleValueTransform<Integer> {
		protected IntegerTransform(String name) {
			super(name);
		}

		@Override
		public Integer apply(ProductSettings settings, final String value) {
			try {
				// parseInt rejects surrounding spaces and values outside the int range. Both cases
				// are wrapped below.
				final int intValue = Integer.parseInt(value);
				checkValue(intValue);
				return intValue;
			} catch (NumberFormatException nfe) {
				// This catch covers only parsing. An IllegalArgumentException thrown by checkValue
				// passes out unwrapped with its own message.
				throw new IllegalArgumentException(new StringBuilder()
						.append("value must be an integer, found: ")
						.append(value).toString(), nfe);
			}
		}

		/**
		 * Implementations throw to reject a value and return normally to accept it.
		 */
		protected abstract void checkValue(final int value);

		/**
		 * Accepts every int. This is the transform returned by createIntegerTransform.
		 */
		private static final class NoCheck extends IntegerTransform {
			private NoCheck() {
				super("Integer");
			}

			@Override
			protected void checkValue(final int value) {
				// noop
			}
		}

		/**
		 * Accepts values from min to max inclusive. For example, RangeCheck(0, 65535) gives the
		 * name "Integer Range[0, 65535]" and rejects 65536.
		 */
		private static final class RangeCheck extends IntegerTransform {
			private final int min, max;

			private RangeCheck(int min, int max) {
				// The name must be built inside the super call, before the fields are assigned,
				// which is why it uses the parameters.
				super(new StringBuilder()
						.append("Integer Range[")
						.append(min).append(", ").append(max)
						.append("]")
						.toString());
				this.min = min;
				this.max = max;
				// A reversed range throws IllegalArgumentException when the transform is built,
				// not when a value is parsed.
				Preconditions.checkArgument(min <= max,
						"invalid range specified: [%s, %s]", min, max);
			}

			@Override
			protected void checkValue(final int value) {
				Preconditions.checkArgument(min <= value && value <= max,
						"value %s not within range [%s, %s]", value, min, max);
			}
		}
	}

	/**
	 * Returns the normalized hostname string. If the hostname transform throws
	 * IllegalArgumentException, the value is accepted only if it is "localhost", and null is
	 * returned otherwise.
	 */
	private static final class LocalhostTransform extends SingleValueTransform<String> {
		private final SingleValueTransform<HostNameValue> hostnameTransform;

		private LocalhostTransform(SingleValueTransform<HostNameValue> hostnameTransform) {
			super("Localhost Transform");
			this.hostnameTransform = hostnameTransform;
		}

		@Override
		public String apply(ProductSettings settings, final String value) {
			// Only IllegalArgumentException is caught. A null from the hostname transform would
			// fail in toString instead.
			try {
				return hostnameTransform.apply(settings, value).toString();
			} catch (IllegalArgumentException e) {
				if(isValid(value)){
					// The raw value, not a trimmed one, goes to InternetDomainName. isValid has
					// confirmed it equals "localhost" ignoring case.
					return InternetDomainName.from(value).toString();
				}else {
					return null;
				}
				
			}
		}

		private boolean isValid(String hostnameString) {
			if (hostnameString == null || hostnameString.trim().length() == 0) {
				return false;
			}
			// The value is not trimmed, so " localhost " fails this comparison. Locale.US keeps
			// lowercasing independent of the default locale.
			return "localhost".equals(hostnameString.toLowerCase(Locale.US));
			
		}

	}

	/**
	 * NumberFormatException is rewrapped with the bad text. Unlike BytesTransform, negative
	 * numbers are returned as they are.
	 */
	private static final class LongTransform extends SingleValueTransform<Long> {
		private LongTransform() {
			super("Long");
		}

		@Override
		public Long apply(ProductSettings settings, final String value) {
			try {
				return Long.parseLong(value);
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException(new StringBuilder()
						.append("value must be a long, found: ")
						.append(value).toString(), nfe);
			}
		}
	}

	/**
	 * Parses a MAC address in colon, dash or bare-hex form into its raw bytes.
	 */
	private static final class MacAddressTransform extends SingleValueTransform<MacAddressValue> {
		private static final CharMatcher SEPARATORS = CharMatcher.anyOf(":-");
		/**
		 * This alphabet accepts only lowercase hex, which is why the text is lowercased before
		 * decoding.
		 */
		private static final BaseEncoding HEX = BaseEncoding.base16().lowerCase();

		protected MacAddressTransform() {
			super("MAC address");
		}

		@Override
		public MacAddressValue apply(ProductSettings settings, final String value) {
			try {
				// Only ':' and '-' are removed. For example, "00:1A:2B:3C:4D:5E" becomes
				// "001a2b3c4d5e", which decodes to 6 bytes. Any other separator, such as '.',
				// makes decoding fail.
				final String scrubbed = SEPARATORS
						.removeFrom(TransformerUtils.lower(value.trim()));
				return new MacAddressValue(HEX.decode(scrubbed));
			} catch (RuntimeException re) {
				// An odd digit count or a non-hex character makes decode throw. That exception, or
				// any other RuntimeException including one from the MacAddressValue constructor,
				// is rewrapped with the input and cause message.
				throw new IllegalArgumentException(new StringBuilder()
						.append("invalid MAC address: ").append(value)
						.append(": ").append(re.getMessage()).toString(), re);
			}
		}
	}

	/**
	 * Reports whether the DONT_EXPIRE_PASSWORD_MASK bit is set in a numeric account-control value.
	 */
	private static final class MachineAccountControlTransform extends SingleValueTransform<Boolean> {
		private static final int DONT_EXPIRE_PASSWORD_MASK = 0x10000;
		protected MachineAccountControlTransform() {
			super("Machine Account");
		}

		@Override
		public Boolean apply(ProductSettings settings, final String value) {
			// parseInt failures propagate as NumberFormatException. For example, 66048 (0x10200)
			// has bit 0x10000 set and gives TRUE, while 512 gives FALSE.
			final int accountControlValue = Integer.parseInt(value);
			//Password doesn't expire
			if((accountControlValue & (DONT_EXPIRE_PASSWORD_MASK)) == (DONT_EXPIRE_PASSWORD_MASK)) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
	}

	/**
	 * Tries to read the value as a hostname and falls back to an IP address only when the hostname
	 * path throws IllegalArgumentException.
	 */
	private static final class NetworkAddressTransform extends SingleValueTransform<AddressValue> {
		private final SingleValueTransform<IpAddressValue> ipTransform;
		private final SingleValueTransform<HostNameValue> hostTransform;

		private NetworkAddressTransform(
				final SingleValueTransform<IpAddressValue> ipTransform,
				final SingleValueTransform<HostNameValue> hostTransform) {
			super("Network Address");
			this.ipTransform = ipTransform;
			this.hostTransform = hostTransform;
		}

		@Override
		public AddressValue apply(ProductSettings settings, final String value) {
			// Hostname parsing is attempted first, so text that HostNameValue accepts never
			// reaches the IP transform.
			try {
				String hostname = hostTransform.apply(settings, value).toString();
				return new AddressValue(hostname);
			} catch (IllegalArgumentException e) {
				// An exception from the IP path propagates, so a value rejected by both paths
				// fails with the IP transform's exception.
				String ipAddress = ipTransform.apply(settings, value).toString();
				return new AddressValue(ipAddress);
			}
		}
	}

	/**
	 * Returns the lowercased value only for protocols in NETWORK_PROTOCOLS, which currently holds
	 * only "icmp", and null for anything else.
	 */
	private static final class NetworkProtocolTransform extends SingleValueTransform<String> {
		private static final Set<String> NETWORK_PROTOCOLS = ImmutableSet.of("icmp");

		private NetworkProtocolTransform() {
			super("Network Protocol");
		}

		@Override
		public String apply(final ProductSettings settings, final String value) {
			// toLowerCase uses the default locale, so "ICMP" matches. A null value throws
			// NullPointerException.
			final String lowerValue = value.toLowerCase();
			if (NETWORK_PROTOCOLS.contains(lowerValue)) {
				return lowerValue;
			}
			return null;
		}
	}

	/**
	 * One class serves two factory methods. The flag picks both the display name and whether the
	 * value is lowercased or returned as is.
	 */
	private static final class NoopTransform extends SingleValueTransform<String> {
		private final boolean lower;

		private NoopTransform(boolean lower) {
			super(lower ? "Lowercasing" : "Noop");
			this.lower = lower;
		}

		@Override
		public String apply(ProductSettings settings, final String value) {
			return lower ? TransformerUtils.lower(value) : value;
		}
	}

	/**
	 * Turns a lone "-" placeholder into null and lowercases everything else.
	 */
	private static final class NotDashTransform extends SingleValueTransform<String> {
		private NotDashTransform() {
			super("No Dash");
		}

		@Override
		public String apply(final ProductSettings settings, final String value) {
			// The trim is used only for the dash test. The lowercased result is built from the
			// untrimmed value, so surrounding spaces are kept.
			final String normalized = value.trim();
			if (normalized.equals("-")) {
				return null;
			}
			return TransformerUtils.lower(value);
		}
	}

	/**
	 * Returns the last path element of a Windows-style or slash-separated file path.
	 */
	private static final class PathToFileTransform extends SingleValueTransform<String> {
		private static final char UNIVERSAL_SEP = '/';
		private static final char WINDOWS_SEP = '\\';

		private PathToFileTransform() {
			super("Path to File Transform");
		}

		@Override
		public String apply(ProductSettings settings, final String value) {

			//Paths in windows have different separators than linux, replace this prior to converting
			final String pathStr = value.replace(WINDOWS_SEP, UNIVERSAL_SEP);

			//Paths.get drops trailing separators, so a directory path has to be caught here.
			if (pathStr.endsWith(String.valueOf(UNIVERSAL_SEP))) {
				throw new IllegalArgumentException("Path appears to point to a directory, not a file.");
			}

			// Paths.get uses the default file system. A name that it rejects becomes an
			// IllegalArgumentException carrying the original text.
			try {
				final Path path = Paths.get(pathStr);
				// For example, "C:\dir\app.exe" becomes "C:/dir/app.exe" and then "app.exe". The
				// trailing-separator check above also keeps "/" away from this line, where
				// getFileName would return null.
				return path.getFileName().toString();
			} catch (InvalidPathException e) {
				throw new IllegalArgumentException(
						String.format("Provided value is not a valid path: %s", value), e);
			}
		}
	}

	/**
	 * Maps only the exact strings "80" and "443" to "http" and "https". Other input, including
	 * padded text, gives null.
	 */
	private static final class PortProtocolTransform extends SingleValueTransform<String> {
		private PortProtocolTransform() {
			super("Port Protocol");
		}

		@Override
		public String apply(ProductSettings settings, String value) {
			if (value.equals("80"))
				return "http";
			else if (value.equals("443"))
				return "https";

			return null;
		}
	}

	/**
	 * Normalizes a port field. A leading number in forms like "80/tcp" is extracted and
	 * range-checked, and non-numeric text passes through.
	 */
	private static final class PortTransform extends SingleValueTransform<String> {
		/**
		 * This shared instance enforces 0 to 65535, so "70000" or "70000/tcp" throws
		 * IllegalArgumentException.
		 */
		private static final SingleValueTransform<Integer> PORT_NUMBER_TRANSFORM = TransformFactory
				.createRangedIntegerTransform(0, 65535);

		private PortTransform() {
			super("Port");
		}

		@Override
		public String apply(ProductSettings settings, String value) {
			// split with limit 2 keeps everything after the first '/' in parts[1]. For example,
			// "443/tcp" gives "443" and "tcp".
			if (value.contains("/")) {
				String[] parts = value.split("/", 2);
				// The second part must not be an integer, so a pair like "80/443" skips this
				// branch and is tested whole below.
				if (TransformerUtils.isInteger(parts[0]) && !TransformerUtils.isInteger(parts[1])) {
					final String portStr = parts[0];
					return Integer.toString(PORT_NUMBER_TRANSFORM.apply(settings, portStr));
				}
			}
			// The result is the parsed int rendered again, not the original text.
			if (TransformerUtils.isInteger(value)) {
				return Integer.toString(PORT_NUMBER_TRANSFORM.apply(settings, value));
			}

			// Non-numeric values are returned as they are, for example "https" or "80/443".
			return value;
		}
	}

	/**
	 * Removes every double quote anywhere in the text. Single quotes are kept.
	 */
	private static final class RemoveQuotesTransform extends SingleValueTransform<String> {
		private RemoveQuotesTransform() {
			super("Remove Quotes");
		}

		@Override
		public String apply(ProductSettings settings, String value) {
			return value.replace("\"", "");
		}
	}

	/**
	 * Accepts a request line of the form METHOD URL HTTP/version, extracts the URL and normalizes
	 * it with WebProxyUrlTransform.
	 */
	private static final class SophosWebProxyUrlTransform extends SingleValueTransform<String> {
		private static final Pattern URL_PLUS_METHOD_VERSION = Pattern.compile(
				"^"
				+ "\\p{Upper}+\\s+" // match and skip "HTTP method" (always upper-case), and 1 or more spaces
				+ "([^\\s]+)\\s+" // match and capture url, followed by 1 or more spaces
				+ "HTTP/[^\\s]+" // match "HTTP" followed by any non-whitespace (version)
				+ "$"
				);

		private static final SingleValueTransform<String> WEBPROXY_PROXY_URL_TRANSFORM = TransformFactory
				.createWebProxyUrlTransform();

		private SophosWebProxyUrlTransform() {
			super("Sophos Web Proxy Url");
		}

		@Override
		public String apply(ProductSettings settings, String value) {
			Matcher matcher = URL_PLUS_METHOD_VERSION.matcher(value);
			if (matcher.matches()) {
				final String url = matcher.group(1);
				// Normalization errors from the web proxy URL transform propagate as they are.
				return WEBPROXY_PROXY_URL_TRANSFORM.apply(settings, url);
			}
			
			//If we reached this point, we have something unexpected
			throw new IllegalArgumentException("Sophos WebProxy Url has unexpected format: " + value);
		}
	}

	/**
	 * Replaces each space character with an underscore. Tabs and other whitespace are left
	 * unchanged.
	 */
	private static final class SpaceToUnderscoreTransform extends SingleValueTransform<String> {
		private SpaceToUnderscoreTransform() {
			super("Space to Underscore");
		}

		@Override
		public String apply(ProductSettings settings, String value) {
			return value.replace(" ", "_");
		}
	}

	private static final class StripIPv4TrailingColonTransform extends SingleValueTransform<IpAddressValue> {
		private StripIPv4TrailingColonTransform() {
			super("StripIPv4TrailingColon");
		}

		@Override
		public IpAddressValue apply(ProductSettings settings, String value) {
			String address = value;
			// The length check leaves a lone ":" unchanged. Only one colon is removed, so "::"
			// becomes ":".
			if(value != null && value.length() >= 2 && value.endsWith(":")){
				address = value.substring(0, value.length() - 1);
			}
			return new IpAddressValue(address);
		}
	}

	/**
	 * Removes a matching pair of enclosing quotes and percent-encodes any double quotes that
	 * remain.
	 */
	private static final class StripUrlQuotesTransform extends SingleValueTransform<String> {
		private StripUrlQuotesTransform() {
			super("StripUrlQuotes");
		}

		@Override
		public String apply(final ProductSettings settings, final String value) {
			String returnValue = value;
			// Null, empty and one-character values are returned as they are, so a lone '"' is
			// neither stripped nor encoded.
			if (Strings.isNullOrEmpty(returnValue) || returnValue.length() == 1) {
				return returnValue;
			}

			final char firstChar = returnValue.charAt(0);
			final char lastChar = returnValue.charAt(returnValue.length() - 1);
			// Both ends must carry the same quote character. "'a\"" keeps both ends and only has
			// its double quote encoded.
			if (('"' == firstChar && '"' == lastChar) || ('\'' == firstChar && '\'' == lastChar)) {
				returnValue = returnValue.substring(1, returnValue.length() - 1);
			}

			// %22 is the URL percent-encoding of '"'. For example, "\"a\"b\"" first becomes a"b
			// and then a%22b.
			returnValue = returnValue.replaceAll("\"", "%22");

			return returnValue;
		}
	}

	/**
	 * Returns "udp" or "tcp" in lowercase when the value names one of them, ignoring case, and
	 * null otherwise.
	 */
	private static final class TransportProtocolTransform extends SingleValueTransform<String> {
		private static final Set<String> TRANSPORT_PROTOCOLS = ImmutableSet.of("udp", "tcp");

		private TransportProtocolTransform() {
			super("Transport Protocol");
		}

		@Override
		public String apply(final ProductSettings settings, final String value) {
			final String lowerValue = value.toLowerCase();
			if (TRANSPORT_PROTOCOLS.contains(lowerValue)) {
				return lowerValue;
			}
			return null;
		}
	}

	/**
	 * Derives a port or scheme label from a URL after full web proxy normalization.
	 */
	private static final class UrlPortTransform extends SingleValueTransform<String> {
		/**
		 * This constructs the class directly rather than calling the factory. It is one instance
		 * shared by all UrlPortTransform objects.
		 */
		private static final SingleValueTransform<String> URL_TRANSFORM = new WebProxyUrlTransform();

		private UrlPortTransform() {
			super("URL Port");
		}

		@Override
		public String apply(ProductSettings settings, String value) {
			try {
				// IllegalArgumentException from the URL normalization is not caught here and
				// propagates.
				final URL url = new URL(URL_TRANSFORM.apply(settings, value));
				final int port = url.getPort();
				if (port != -1) {
					if (port == 80) return "http";
					if (port == 443) return "https";
					return String.valueOf(port);
				} else {
					return url.getProtocol();
				}
			} catch (MalformedURLException mue) {
				// Only a failure to re-parse the normalized string gives null.
				return null;
			}
		}
	}

	/**
	 * Derives account status from two bits of a numeric account-control value. parseInt failures
	 * propagate as NumberFormatException.
	 */
	private static final class UserAccountControlTransform extends SingleValueTransform<AccountAttributes.Status> {
		private static final int ACCOUNT_DISABLED_MASK = 0x2;
		private static final int ACCOUNT_LOCKOUT_MASK = 0x10;
		protected UserAccountControlTransform() {
			super("User Account Control");
		}

		@Override
		public AccountAttributes.Status apply(ProductSettings settings, final String value) {
			final int accountControlValue = Integer.parseInt(value);
			//Account is disabled
			if((accountControlValue & (ACCOUNT_DISABLED_MASK)) == (ACCOUNT_DISABLED_MASK)) {
				// The disabled bit is tested first, so a value with both bits set, such as 18
				// (0x12), is DISABLED. 514 (0x202) is DISABLED, 16 is ENABLED_LOCKEDOUT and 512 is
				// ENABLED.
				return AccountAttributes.Status.DISABLED;
			}
			//Account is locked out
			if((accountControlValue & (ACCOUNT_LOCKOUT_MASK)) == (ACCOUNT_LOCKOUT_MASK)) {
				return AccountAttributes.Status.ENABLED_LOCKEDOUT;
			}
			return AccountAttributes.Status.ENABLED;
		}

	}

	private static final class WebProxyMissingProtocolTransform extends SingleValueTransform<String> {
		private static final String DEFAULT_PROTOCOL = "http://";
		private static final Pattern PROTOCOL_PATTERN = Pattern.compile("^\\p{Alpha}++://.*?$");

		protected WebProxyMissingProtocolTransform() {
			super("Web Proxy Missing Protocol");
		}

		@Override
		public String apply(ProductSettings settings, final String value) {
			if (isUrlMissingProtocol(value)) {
				return DEFAULT_PROTOCOL + value;
			}
			return value;
		}

		private boolean isUrlMissingProtocol(final String value) {
			final Matcher matcher = PROTOCOL_PATTERN.matcher(value);
			return !matcher.matches();
		}
	}

	/**
	 * Normalizes the host part of a "host[:port]" string and joins the port back on as it was.
	 */
	private static final class WebProxyUrlHostNameTransform extends SingleValueTransform<String> {
		/**
		 * Splitting at the first colon with limit 2 keeps everything after it, including further
		 * colons, as the port part.
		 */
		private static final Splitter PORT_SPLITTER = Splitter.on(':').limit(2);
		private static final SingleValueTransform<AddressValue> NETWORK_ADDR_TRANSFORM = TransformFactory
				.createNetworkAddressTransform();

		private WebProxyUrlHostNameTransform() {
			super("WebProxy Url HostName");
		}

		@Override
		public String apply(ProductSettings settings, String value) {
			List<String> split = Lists.newArrayList(PORT_SPLITTER.split(value));

			String host = split.get(0);
			String port = split.size() > 1 ? split.get(1) : null;

			// The hostname path runs first and falls back to IP parsing. A host that both paths
			// reject makes the whole call throw.
			host = NETWORK_ADDR_TRANSFORM.apply(settings, host).toString();
			return port == null
					? host
					: new StringBuilder()
					.append(host)
					.append(":")
					.append(port)
					.toString();
		}
	}

	/**
	 * Normalizes a web proxy URL. It adds a missing scheme, builds and validates the URL, and
	 * rejects wildcard or dotless hosts.
	 */
	private static final class WebProxyUrlTransform extends SingleValueTransform<String> {
		/**
		 * One instance is shared across WebProxyUrlTransform objects through static
		 * initialization.
		 */
		private static final SingleValueTransform<String> WEBPROXY_MISSING_PROTOCOL_TRANSFORM = TransformFactory
				.createWebProxyMissingProtocolTransform();

		private WebProxyUrlTransform() {
			super("Web Proxy");
		}

		@Override
		public String apply(ProductSettings settings, String value) {
			// The scheme is added first so that bare "host/path" values can be parsed as URLs.
			String urlString = WEBPROXY_MISSING_PROTOCOL_TRANSFORM.apply(settings, value);
			// Any rejection by TransformerUtils.createAndValidateUrl passes through unchanged.
			final URL url = TransformerUtils.createAndValidateUrl(urlString);
			// For example, "*.a.b" is rejected, although HostnameTransform would have trimmed it
			// to "a.b".
			if(url.getHost().startsWith("*.")){
				throw new IllegalArgumentException("URL contains wildcard value: " + value);
			}
			// indexOf returns -1 for no dot and 0 for a leading dot, so both "localhost" and ".a"
			// are rejected.
			if(url.getHost().indexOf('.') <=0){
				throw new IllegalArgumentException(
						String.format("URL contained invalid host: '%s' url: %s",
								url.getHost(), url));

			}

			return url.toString();
		}
	}

	/**
	 * Standard account normalization. It maps blank or "-" to null, lowercases, and strips the
	 * email domain for products whose type is WINDOWS or ENDPOINT.
	 */
	private static final class WinAccountTransform extends SingleValueTransform<String> {

		private static final ProductPattern WINDOWS_MATCHER = ProductPattern.builder()
				.withTypes(Product.Type.WINDOWS, Product.Type.ENDPOINT)
				.build();

		private WinAccountTransform() {
			super("Windows Account");
		}

		@Override
		public String apply(final ProductSettings settings, final String value) {
			// A null value throws NullPointerException here, not IllegalArgumentException.
			String normalized = value.trim();
			if (normalized.isEmpty() || normalized.equals("-")) {
				return null;
			}

			normalized = TransformerUtils.lower(normalized);

			// Products of other types keep any "@domain" part, for example "user@corp" stays as it
			// is.
			if (WINDOWS_MATCHER.matches(settings)) {
				normalized = TransformerUtils.stripEmailDomain(normalized);
			}

			return normalized;
		}
	}

	/**
	 * Returns the trimmed security identifier, or null for placeholders: blank, "-", "S-1-0-0" or
	 * "NULL SID".
	 */
	private static final class WindowsSecurityIDTransform extends SingleValueTransform<String> {
		private static final String NULL_SID_TEXT = "NULL SID";
		private static final String NULL_SID = "S-1-0-0";

		private WindowsSecurityIDTransform() {
			super("Windows SecurityID");
		}

		@Override
		public String apply(final ProductSettings settings, final String value) {
			String normalized = value.trim();
			if (normalized.isEmpty() || normalized.equals("-")) {
				return null;
			}

			// The numeric form must match exactly, case included, while the text form is compared
			// ignoring case. Case is otherwise kept in the result.
			if ((normalized.equals(NULL_SID)) || (normalized.equalsIgnoreCase(NULL_SID_TEXT))) {
				return null;
			}
			
			return normalized;
		}
	}

	private TransformFactory() {
		// private ctor
	}

	public static SingleValueTransform<HostNameValue> createHostnameTransform() {
		return new HostnameTransform();
	}

	public static SingleValueTransform<IpAddressValue> createInetAddressTransform() {
		return new InetAddressTransform();
	}

	public static SingleValueTransform<IpAddressValue> createStripIPv4TrailingColonTransform() {
		return new StripIPv4TrailingColonTransform();
	}

	/**
	 * Returns an integer parser with no range check. Use createRangedIntegerTransform for bounds.
	 */
	public static SingleValueTransform<Integer> createIntegerTransform() {
		return new IntegerTransform.NoCheck();
	}

	public static SingleValueTransform<Boolean> createBooleanTransform() {
		return new BooleanTransform();
	}

	public static SingleValueTransform<Long> createLongTransform() {
		return new LongTransform();
	}

	public static SingleValueTransform<Float> createFloatTransform() {
		return new FloatTransform();
	}

	public static SingleValueTransform<String> createSpaceToUnderscoreTransform() {
		return new SpaceToUnderscoreTransform();
	}

	public static SingleValueTransform<String> createStringRemoveQuotesTransform() {
		return new RemoveQuotesTransform();
	}

	/**
	 * Shares NoopTransform with createNoopTransform. The flag true makes it lowercase the value.
	 */
	public static SingleValueTransform<String> createLowercasingTransform() {
		return new NoopTransform(true);
	}

	public static SingleValueTransform<String> createStripUrlQuotesTransform() {
		return new StripUrlQuotesTransform();
	}

	public static SingleValueTransform<MacAddressValue> createMacAddressTransform() {
		return new MacAddressTransform();
	}

	public static SingleValueTransform<AccountAttributes.Status> createUserAccountControlTransform() {
		return new UserAccountControlTransform();
	}
	public static SingleValueTransform<Boolean> createMachineAccountTransform() {
		return new MachineAccountControlTransform();
	}

	/**
	 * Both inner transforms are fresh instances owned by the returned object.
	 */
	public static SingleValueTransform<AddressValue> createNetworkAddressTransform() {
		return new NetworkAddressTransform(
				createInetAddressTransform(),
				createHostnameTransform());
	}

	public static SingleValueTransform<String> createNoopTransform() {
		return new NoopTransform(false);
	}

	public static SingleValueTransform<String> createPortTransform() {
		return new PortTransform();
	}

	public static SingleValueTransform<EmailAddressValue> createEmailAddressTransform() {
		return new EmailAddressTransform();
	}

	public static SingleValueTransform<String> createUrlPortTransform() {
		return new UrlPortTransform();
	}

	public static SingleValueTransform<String> createWebProxyUrlTransform() {
		return new WebProxyUrlTransform();
	}

	public static SingleValueTransform<String> createWebProxyMissingProtocolTransform() {
		return new WebProxyMissingProtocolTransform();
	}

	public static SingleValueTransform<String> createSophosWebProxyUrlTransform() {
		return new SophosWebProxyUrlTransform();
	}

	public static SingleValueTransform<String> createWebProxyUrlHostNameTransform() {
		return new WebProxyUrlHostNameTransform();
	}

	public static SingleValueTransform<Integer> createHttpStatusTransform() {
		return new HttpStatusTransform();
	}

	/**
	 * The wrapped IP transform is tried first. The loopback check applies only after it throws
	 * IllegalArgumentException.
	 */
	public static SingleValueTransform<InetAddress> createInetLoopbackAddressTransform() {
		return new InetLoopbackAddressTransform(createInetAddressTransform());
	}

	public static SingleValueTransform<String> createLocalhostTransform() {
		return new LocalhostTransform(createHostnameTransform());
	}

	public static SingleValueTransform<String> createPathToFileTransform() {
		return new PathToFileTransform();
	}

	/**
	 * The class object decides what JsonUtil.readJson builds from the text.
	 */
	public static <T> SingleValueTransform<T> createJsonTransform(Class<T> cls) {
		return new JsonTransform<>(cls);
	}

	public static SingleValueTransform<String> createWindowsSidTransform() {
		return new WindowsSecurityIDTransform();
	}

	/**
	 * Checks min <= max at once, so a reversed range throws here.
	 */
	public static SingleValueTransform<Integer> createRangedIntegerTransform(int min, int max) {
		return new IntegerTransform.RangeCheck(min, max);
	}

	public static SingleValueTransform<String> createWinAccountTransform() {
		return new WinAccountTransform();
	}

	public static SingleValueTransform<String> createAccountDisplayNameTransform() {
		return new AccountDisplayNameTransform();
	}

	public static Transform<String> createLdapProxyAddressTransform() {
		return new LdapProxyAddressTransform();
	}

	public static Transform<String> createWinServiceHostTransform() {
		return new WinServiceHostTransform();
	}

	public static SingleValueTransform<VirusInfectionStatus> createAntivirusActionTransform() {
		return new AntivirusActionTransform();
	}

	public static SingleValueTransform<String> createIdsSeverityTransform() {
		return new IdsSeverityTransform();
	}

	public static SingleValueTransform<String> createIdsSnortIdTransform() {
		return new IdsSnortIdTransform();
	}

	/**
	 * The arguments come in outer, inner order, but inner runs first on the raw values and outer
	 * receives its output.
	 */
	public static <T> Transform<T> wrap(Transform<T> outer, Transform<String> inner) {
		return new WrappingTransform<>(outer, inner);
	}

	public static SingleValueTransform<String> createF5AsciiAccountTransform() {
		return new F5AsciiAccountTransform();
	}

	public static SingleValueTransform<String> createPortProtocolTransform() {
		return new PortProtocolTransform();
	}

	public static Transform<String> createNotDashTransform() {
		return new NotDashTransform();
	}

	public static SingleValueTransform<Long> createBytesTransform() { return new BytesTransform(); }

	public static SingleValueTransform<AdvancedMalware.Severity> createAdvancedMalwareAlertSeverityTransform() {
		return new AdvancedMalwareAlertSeverityTransform();
	}

	public static SingleValueTransform<AddressValue> createAdvancedMalwareAlertUrlToAddrTransform() {
		return new AdvancedMalwareAlertUrlToAddrTransform();
	}

	public static SingleValueTransform<String> createAdvancedMalwareAlertUrlToProtocolTransform() {
		return new AdvancedMalwareAlertUrlToProtocolTransform();
	}

	public static SingleValueTransform<String> createCheckpointAccountTransform() {
		return new CheckpointAccountTransform();
	}

	public static SingleValueTransform<HostNameValue> createCheckpointHostnameTransform() {
		return new CheckpointHostnameTransform();
	}

	public static SingleValueTransform<String> createTransportProtocolTransform() {
		return new TransportProtocolTransform();
	}

	public static SingleValueTransform<String> createNetworkProtocolTransform() {
		return new NetworkProtocolTransform();
	}

	/**
	 * Keeps only proxy addresses that start with a supported service prefix, ignoring case. It
	 * returns them lowercased without the prefix and drops all other values.
	 */
	private static final class LdapProxyAddressTransform implements Transform<String> {
		private static final ImmutableSet<String> SUPPORTED_SERVICE_PREFIXES = ImmutableSet.<String>builder()
				.add("smtp:")
				.add("notes:")
				.build();

		@Override
		public Collection<String> apply(ProductSettings settings, Collection<String> values) {
			final List<String> normalized = new ArrayList<>(values.size());
			// The labeled continue adds each value at most once and moves on as soon as a prefix
			// matches.
			valueLoop: for (String value : values) {
				String normalizedValue = TransformerUtils.lower(value);
				for (String prefix : SUPPORTED_SERVICE_PREFIXES) {
					if (normalizedValue.startsWith(prefix)) {
						// need to trim prefix from value now
						normalizedValue = normalizedValue.substring(prefix.length());
						normalized.add(normalizedValue);
						continue valueLoop;
					}
				}
			}
			return normalized;
		}
	}

	/**
	 * Trims the value and deserializes it as the given class with JsonUtil.readJson.
	 */
	private static final class JsonTransform<T> extends SingleValueTransform<T> {
		private final Class<T> cls;

		private JsonTransform(Class<T> cls) {
			super("Json");
			this.cls = cls;
		}

		@Override
		public T apply(ProductSettings settings, final String value) {
			String normalized = value.trim();
			// Blank text is rejected with IllegalArgumentException before JsonUtil is reached.
			Preconditions.checkArgument(!normalized.isEmpty(),
					"empty json string: '%s'", value);
			return JsonUtil.readJson(normalized, cls);
		}
	}

	/**
	 * Keeps only values ending in "$" and returns them with the trailing "$" characters removed.
	 * Other values are dropped.
	 */
	private static final class WinServiceHostTransform implements Transform<String> {
		private static final String MACHINE_ACCOUNT_SUFFIX = "$";
		private static final CharMatcher TRIMMER = CharMatcher.anyOf(MACHINE_ACCOUNT_SUFFIX);

		@Override
		public Collection<String> apply(ProductSettings settings, Collection<String> values) {
			final List<String> hostnames = new ArrayList<>(values.size());
			for (String value : values) {
				if (value.endsWith(MACHINE_ACCOUNT_SUFFIX)) {
					// trimTrailingFrom removes every trailing '$', so "HOST01$" gives "HOST01" and
					// "A$$" gives "A". Letter case is kept.
					final String hostname = TRIMMER.trimTrailingFrom(value);
					hostnames.add(hostname);
				}
			}
			return hostnames;
		}
	}

	/**
	 * Chains two collection transforms with the same ProductSettings. The inner step's output
	 * collection becomes the outer step's input.
	 */
	private static final class WrappingTransform<T> implements Transform<T> {
		private final Transform<String> inner;
		private final Transform<T> outer;

		public WrappingTransform(Transform<T> outer, Transform<String> inner) {
			this.outer = outer;
			this.inner = inner;
		}

		@Override
		public Collection<T> apply(ProductSettings settings, Collection<String> values) {
			return outer.apply(settings, inner.apply(settings, values));
		}
	}
}
