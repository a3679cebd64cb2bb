/*
 * Turns strings, numbers and Boolean objects into one of two constants, each carrying its
 * primitive value for toBool. Strings are tested against each constant's regex, numbers by whether
 * they are zero, and the Object overload passes its argument to one of the others by runtime type.
 */
package COM.elrolix.web.util;

import java.text.MessageFormat;
import java.util.regex.Pattern;

public enum BooleanEnum
{
    /**
     * Each pattern must match the whole string, ignoring case, so "YES" gives True while "yes " or
     * "2" throws.
     */
    True("true|yes|on|1", true), False("false|no|off|0", false);

    private final Pattern pattern;
    private final boolean value;

    BooleanEnum(String sPattern, boolean bValue) {
        pattern = Pattern.compile(sPattern, Pattern.CASE_INSENSITIVE);
        value = bValue;
    }

    public boolean toBool() { return value; }

    public static BooleanEnum enumOf(String sValue) {
        if(True.pattern.matcher(sValue).matches()) {
            return True;
        } else if(False.pattern.matcher(sValue).matches()) {
            return False;
        } else {
            throw new IllegalArgumentException(MessageFormat.format("Illegal boolean constant value: \"{0}\"", sValue));
        }
    }

    public static BooleanEnum enumOf(Number num) {
        // intValue truncates first, so 0.5 counts as zero and gives False, while -1 gives True.
        if(num.intValue() == 0) {
            return False;
        } else {
            return True;
        }
    }

    public static BooleanEnum enumOf(Boolean bool) { return bool ? True : False; }

    public static BooleanEnum enumOf(Object value) {
        if(value instanceof String) {
            return enumOf((String) value);
        } else if(value instanceof Number) {
            return enumOf((Number) value);
        } else if(value instanceof Boolean) {
            return enumOf((Boolean) value);
        } else {
            throw new IllegalArgumentException(MessageFormat.format("Illegal data type \"{0}\" for boolean, value = \"{1}\"", value.getClass(), value));
        }
    }
}
