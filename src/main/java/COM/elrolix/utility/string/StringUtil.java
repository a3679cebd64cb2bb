package COM.elrolix.utility.string;

import org.apache.commons.lang.StringUtils;

/** String helpers. */
public class StringUtil {

	/** Joins the items' toString() with cSep between them. */
	public static String join(char cSep, Object... items) {
		// Null items join as empty text; a null items array gives null.
		return StringUtils.join(items, cSep);
	}
}
