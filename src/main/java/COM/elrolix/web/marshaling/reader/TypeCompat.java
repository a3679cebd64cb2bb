/*
 * Decides widening between numeric types, boxed or primitive, by their position in two parallel
 * tables ordered byte, short, int, long, float, double.
 */
package COM.elrolix.web.marshaling.reader;

public class TypeCompat {

  private static final Class[] PRIMITIVE_CLASSES = new Class[] {
    byte.class, short.class, int.class, long.class, float.class, double.class
  };

  private static final Class[] WRAPPER_CLASSES = new Class[] {
    Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class
  };

  /**
   * The first loop finds the rank of classFrom, and the second searches from that rank upward for
   * classTo, so the result is true only when the target ranks the same or higher. For example, int
   * to long gives true, long to short gives false, and any non-numeric class gives false.
   */
  public static boolean isAssignableFrom(Class<?> classTo, Class<?> classFrom) {
    int c = 0;
    for (; ((c < PRIMITIVE_CLASSES.length)
        && (PRIMITIVE_CLASSES[c] != classFrom)
        && (WRAPPER_CLASSES[c] != classFrom)); ++c) {
    }
    for (; ((c < WRAPPER_CLASSES.length)
        && (WRAPPER_CLASSES[c] != classTo)
        && (PRIMITIVE_CLASSES[c] != classTo)); ++c) {
    }
    return (c < PRIMITIVE_CLASSES.length);
  }

  /**
   * Returns the smallest integral wrapper whose range holds the value; for example, 300 gives
   * Short.
   */
  public static Class getNarrowingConversionClass(long value) {
    if ((Byte.MIN_VALUE <= value) && (value <= Byte.MAX_VALUE)) {
      return Byte.class;
    }
    if ((Short.MIN_VALUE <= value) && (value <= Short.MAX_VALUE)) {
      return Short.class;
    }
    if ((Integer.MIN_VALUE <= value) && (value <= Integer.MAX_VALUE)) {
      return Integer.class;
    }
    return Long.class;
  }

  public static boolean isAssignableFromLong(Class<?> classTo, Long valueFrom) {
    return isAssignableFrom(
        classTo, getNarrowingConversionClass(
            valueFrom.longValue()));
  }
}
