package COM.elrolix.utility.ds;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formats written with PHP-style '%' specifiers, e.g. "%Y-%m-%d %H:%i:%s".
 */
public class FormattedDate {

	private static final String kPHPSpecifiers = "YmdHis";
	private static final String[] kJavaPatterns = { "yyyy", "MM", "dd", "HH", "mm", "ss" };
	private static final String kDefaultFormat = "%Y-%m-%d %H:%i:%s";

	/** A new (not thread-safe) format for the PHP-style pattern. */
	public static DateFormat createPHPFormat(String sFormat) {
		StringBuilder sb = new StringBuilder();
		boolean bQuoted = false;
		for (int c = 0; c < sFormat.length(); c++) {
			char ch = sFormat.charAt(c);
			// A '%' counts only before one of Y m d H i s; a lone '%', a trailing one or "%x" is
			// copied as text.
			int n = ch == '%' && c + 1 < sFormat.length() ? kPHPSpecifiers.indexOf(sFormat.charAt(c + 1)) : -1;
			if (n >= 0) {
				if (bQuoted)
					sb.append('\'');
				bQuoted = false;
				// The default "%Y-%m-%d %H:%i:%s" becomes "yyyy'-'MM'-'dd' 'HH':'mm':'ss".
				sb.append(kJavaPatterns[n]);
				// Skips the specifier letter just read.
				c++;
			} else {
				// All literal text is quoted, so letters such as 'T' are never read as pattern
				// letters.
				if (!bQuoted)
					sb.append('\'');
				bQuoted = true;
				// A literal apostrophe is doubled inside the quotes.
				sb.append(ch == '\'' ? "''" : String.valueOf(ch));
			}
		}
		if (bQuoted)
			sb.append('\'');
		return new SimpleDateFormat(sb.toString());
	}

	/** Parses "yyyy-MM-dd HH:mm:ss"; null or empty gives null, a bad date throws IllegalArgumentException. */
	public static Date toDate(String sDate) {
		if (sDate == null || sDate.isEmpty())
			return null;
		DateFormat format = createPHPFormat(kDefaultFormat);
		// Non-lenient, so "2020-13-01 00:00:00" is rejected rather than rolled into the next year.
		format.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = format.parse(sDate, pos);
		// A failed parse leaves the index at 0, below the length of a non-empty string, so it
		// throws here as trailing text does.
		if (pos.getIndex() < sDate.length())
			throw new IllegalArgumentException("Unparseable date: \"" + sDate + "\"");
		return date;
	}
}
