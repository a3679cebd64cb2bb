/*
 * Shared date formats, from day/month/year through ISO-style timestamps to the locale's default
 * pattern.
 */
package COM.elrolix.web.marshaling.def;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class DateFormats {

	public static final SimpleDateFormat dmy = new SimpleDateFormat("dd/MM/yyyy") ;
	public static final SimpleDateFormat standard = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/**
	 * Z parses a numeric zone offset such as +0100, whereas ext2 expects a literal letter Z.
	 */
	public static final SimpleDateFormat ext1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	public static final SimpleDateFormat ext2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	public static final SimpleDateFormat platform = new SimpleDateFormat();

	public static final DateFormat[] list = { dmy, standard, ext1, ext2, platform };

}
