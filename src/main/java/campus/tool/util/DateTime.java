package campus.tool.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers.
 */
public class DateTime {

	/**
	 * Pattern of the dates parseDate takes.
	 */
	public static final String DATE_PATTERN = "yyyy-MM-dd";

	private DateTime() {
	}

	/**
	 * Parses a yyyy-MM-dd text strictly: a day that does not exist, such as 2024-02-30, is no date.
	 * @param s text
	 * @return the date, or null when the text is no such date
	 */
	public static Date parseDate(String s) {
		if (s == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = format.parse(s, position);
		return position.getIndex() == s.length() ? date : null;
	}
}
