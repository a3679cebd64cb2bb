package COM.elrolix.utility.i18n;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Locale settings.
 */
public class FMEResourceUtil {

	/**
	 * The locale named (e.g. "fr_CA") in the file at sLocaleConfigPath; the default locale when
	 * there is no such file or it names none.
	 */
	public static Locale getFMELocale(String sLocaleConfigPath) {
		if (sLocaleConfigPath != null) {
			try {
				// The whole file is read as UTF-8 and trimmed, so a trailing newline does no harm.
				String sTag = new String(Files.readAllBytes(Paths.get(sLocaleConfigPath)), StandardCharsets.UTF_8).trim();
				if (!sTag.isEmpty())
					return Locale.forLanguageTag(sTag.replace('_', '-'));
			} catch (IOException e) {
				// no readable setting: the default locale
			}
		}
		// Also reached for a null path and for an empty or blank file.
		return Locale.getDefault();
	}
}
