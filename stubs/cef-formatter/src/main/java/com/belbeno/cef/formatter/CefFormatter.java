/*
 * Stand-in: part of a small working replacement for the maker's CEF formatter library, which
 * can't be had. Reads CEF lines for the parsing library.
 */
package com.belbeno.cef.formatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads CEF lines: [&lt;pri&gt;][timestamp host ]CEF:Version|Device Vendor|Device Product|Device
 * Version|Signature ID|Name|Severity|Extension
 */
public final class CefFormatter {

	private static final String CEF_MARKER = "CEF:";
	private static final int PREFIX_FIELDS = 7;
	private static final Pattern SYSLOG_PRIORITY = Pattern.compile("^<\\d{1,3}>");
	/**
	 * An extension key starts the text or follows a space; a key holds no backslash, so an
	 * escaped \= never ends one.
	 */
	private static final Pattern EXTENSION_KEY = Pattern.compile("(?:^|(?<=\\s))([\\w.\\-\\[\\]]+)=");

	private CefFormatter() {
	}

	/**
	 * @param line a CEF line, maybe after a syslog header
	 * @return the message
	 * @throws IllegalArgumentException if the line is not CEF
	 */
	public static CefMessage parse(String line) {
		if (line == null) {
			throw new IllegalArgumentException("not a CEF line: null");
		}
		int start = line.indexOf(CEF_MARKER);
		if (start < 0) {
			throw new IllegalArgumentException("not a CEF line: " + line);
		}
		CefMessage.Header header = parseHeader(line.substring(0, start));

		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		int i = start + CEF_MARKER.length();
		for (; i < line.length() && fields.size() < PREFIX_FIELDS; i++) {
			char c = line.charAt(i);
			if (c == '\\' && i + 1 < line.length() && (line.charAt(i + 1) == '|' || line.charAt(i + 1) == '\\')) {
				field.append(line.charAt(++i));
			} else if (c == '|') {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		if (fields.size() < PREFIX_FIELDS) {
			throw new IllegalArgumentException("CEF line has fewer than " + PREFIX_FIELDS + " prefix fields: " + line);
		}
		int version;
		try {
			version = Integer.parseInt(fields.get(0).trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("invalid CEF version: " + fields.get(0), e);
		}
		return new CefMessage(header, version, fields.get(1), fields.get(2), fields.get(3), fields.get(4),
				fields.get(5), fields.get(6), new CefMessage.Extension(parseExtension(line.substring(i))));
	}

	private static CefMessage.Header parseHeader(String text) {
		String header = SYSLOG_PRIORITY.matcher(text.trim()).replaceFirst("").trim();
		if (header.isEmpty()) {
			return null;
		}
		int hostStart = header.lastIndexOf(' ');
		if (hostStart < 0) {
			return new CefMessage.Header(null, header);
		}
		return new CefMessage.Header(header.substring(0, hostStart).trim(), header.substring(hostStart + 1));
	}

	private static Map<String, String> parseExtension(String text) {
		Map<String, String> fieldMap = new LinkedHashMap<>();
		Matcher matcher = EXTENSION_KEY.matcher(text);
		String key = null;
		int valueStart = 0;
		while (matcher.find()) {
			if (key != null) {
				fieldMap.put(key, unescapeValue(text.substring(valueStart, matcher.start()).trim()));
			}
			key = matcher.group(1);
			valueStart = matcher.end();
		}
		if (key != null) {
			fieldMap.put(key, unescapeValue(text.substring(valueStart).trim()));
		}
		return fieldMap;
	}

	private static String unescapeValue(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				char next = value.charAt(++i);
				switch (next) {
					case 'n':
						sb.append('\n');
						break;
					case 'r':
						sb.append('\r');
						break;
					default:
						sb.append(next);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
