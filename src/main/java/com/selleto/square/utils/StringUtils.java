package com.selleto.square.utils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class StringUtils {

	/**
	 * Splits on the whole delimiter, not on each of its characters; empty pieces are dropped.
	 */
	public static String[] split(String value, String delimiter) {
		return org.apache.commons.lang3.StringUtils.splitByWholeSeparator(value, delimiter);
	}

	/**
	 * "ciao_mondo" gives "ciaoMondo".
	 */
	public static String toCamelCase(String value) {
		StringBuffer sb = new StringBuffer();
		boolean upper = false;
		for (char c : value.toCharArray()) {
			if (c == '_') {
				// A leading underscore is dropped without capitalizing the next character, and a
				// run of underscores acts as one: "a__b" gives "aB".
				upper = sb.length() > 0;
			} else {
				sb.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		return sb.toString();
	}

	public static String getStringFromResource(String name) throws Exception {
		// A missing resource throws IllegalArgumentException carrying the name, rather than
		// returning null.
		try (InputStream in = StringUtils.class.getClassLoader().getResourceAsStream(name)) {
			if (in == null) {
				throw new IllegalArgumentException(name);
			}
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Literal replacement: the search text is not a regular expression.
	 */
	public static String replaceAll(String value, String search, String replacement) {
		return value.replace(search, replacement);
	}

	/**
	 * Tidies source text: CRLF and CR become LF, trailing blanks are cut from each line and the text
	 * ends with one newline. A second pass changes nothing.
	 */
	public static String format(String code) {
		// The -1 limit keeps trailing empty strings, so blank lines at the end survive until the
		// final regex folds them.
		String[] lines = code.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
		StringBuffer sb = new StringBuffer();
		for (String line : lines) {
			sb.append(org.apache.commons.lang3.StringUtils.stripEnd(line, null)).append('\n');
		}
		// Folds all trailing newlines into one: "a\n\n\n" gives "a\n", and "" gives "\n".
		return sb.toString().replaceAll("\n+$", "\n");
	}
}
