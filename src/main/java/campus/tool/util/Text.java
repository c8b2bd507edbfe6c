package campus.tool.util;

/**
 * Static text helpers.
 */
public class Text {

	private Text() {
	}

	/**
	 * Returns "" for null, otherwise the text itself.
	 * @param s text
	 * @return text or ""
	 */
	public static String null2string(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Replaces every occurrence of pattern in source by replacement, taken literally (no regular
	 * expression).
	 * @param source      text to search
	 * @param pattern     text to replace
	 * @param replacement new text
	 * @return text with all occurrences replaced
	 */
	public static String substitute(String source, String pattern, String replacement) {
		if (source == null || pattern == null || pattern.length() == 0) {
			return source;
		}
		return source.replace(pattern, null2string(replacement));
	}

	/**
	 * @param s text
	 * @return true when Integer.parseInt takes the text
	 */
	public static boolean isNumber(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * @param s text
	 * @return true when Double.parseDouble takes the text
	 */
	public static boolean isRealNumber(String s) {
		try {
			Double.parseDouble(s);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * @param s text
	 * @return true for "true" or "false" in any case
	 */
	public static boolean isBoolean(String s) {
		return "true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s);
	}

	/**
	 * @param s text
	 * @return true when DateTime.parseDate takes the text
	 */
	public static boolean isDate(String s) {
		return DateTime.parseDate(s) != null;
	}
}
