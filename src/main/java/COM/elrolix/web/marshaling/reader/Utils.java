/*
 * Turns a text value into the type a property expects.
 */
package COM.elrolix.web.marshaling.reader;

public class Utils {

  /**
   * Numeric types are parsed with the parse method of the exact wrapper or primitive. Text that
   * does not parse, such as "12x" for int, becomes IllegalArgumentException, and any other Number
   * subclass raises ClassCastException. Booleans are true only for "true" in any case, enums need
   * an exact constant name, and every other type, char included, gets the text unchanged.
   */
  static Object coercePrimitive(String sValue, Class<?> cType) {
    if (Number.class.isAssignableFrom(cType)
        || (cType == int.class) || (cType == long.class) || (cType == float.class) || (cType == double.class)
        || (cType == byte.class) || (cType == short.class)) {
      try {
        Number n;
        if ((cType == Integer.class) || (cType == int.class)) {
          n = Integer.parseInt(sValue);
        } else if ((cType == Long.class) || (cType == long.class)) {
          n = Long.parseLong(sValue);
        } else if ((cType == Double.class) || (cType == double.class)) {
          n = Double.parseDouble(sValue);
        } else if ((cType == float.class) || (cType == Float.class)) {
          n = Float.parseFloat(sValue);
        } else if ((cType == short.class) || (cType == Short.class)) {
          n = Short.parseShort(sValue);
        } else if ((cType == byte.class) || (cType == Byte.class)) {
          n = Byte.parseByte(sValue);
        } else {
          throw new ClassCastException(sValue);
        }
        return n;
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException(e);
      }
    } else if ((cType == Boolean.class) || (cType == boolean.class)) {
      return Boolean.parseBoolean(sValue);
    } else if (cType.isEnum()) {
      return Enum.valueOf((Class) cType, sValue);
    } else
      return sValue;
  }
}
