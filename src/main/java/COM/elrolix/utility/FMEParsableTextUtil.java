package COM.elrolix.utility;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsable text: GUI line values in which separators and spaces are written as named
 * escapes such as {@code <space>} and {@code <comma>}.
 */
public class FMEParsableTextUtil {

	/**
	 * Only word characters count as a name, so "<>", "< space>" and "<a-b>" are left as written.
	 */
	private static final Pattern kEscape = Pattern.compile("<(\\w+)>");
	private static final Map<String, String> kEscapes = new HashMap<String, String>();
	static {
		// Pairs of name and character; the length must stay even or the loop below reads past the
		// end.
		String[] vs = { "space", " ", "comma", ",", "percent", "%", "quote", "\"", "apos", "'", "lt", "<", "gt", ">",
				"amp", "&", "semicolon", ";", "solidus", "/", "backslash", "\\", "openparen", "(", "closeparen", ")" };
		for (int c = 0; c < vs.length; c += 2)
			kEscapes.put(vs[c], vs[c + 1]);
	}

	/** Turns the named escapes back into the characters they stand for; unknown names stay. */
	public static String FMEParsableTextDecode(String sText) {
		Matcher m = kEscape.matcher(sText);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String s = kEscapes.get(m.group(1));
			// quoteReplacement keeps the '\' from "<backslash>" and any '$' from being taken as
			// group references; an unknown name such as "<foo>" is put back unchanged.
			m.appendReplacement(sb, Matcher.quoteReplacement(s != null ? s : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
