/*
 * Key-based access for a source map, by single key or copied into a map.
 */
package COM.elrolix.web.marshaling.reader;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;

public interface IMapReader extends IBaseTypeReader {

	Iterator<String> keys();

	Object getValue(String key, Class<?> entryClass, Type[] entryPClasses);

	<T> void applyTo(Map<String, T> m, Class<?> entryClasses, Type[] entryPClasses);

}
