/*
 * Element access for a source array, by position, all at once, or copied into a collection.
 */
package COM.elrolix.web.marshaling.reader;

import java.lang.reflect.Type;
import java.util.Collection;

public abstract interface IArrayReader extends IBaseTypeReader {
	
	int length();
	Object getValue(int index, Class<?> paramClass);
	Collection<Object> getAll(Class<?>[] paramClasses);
	<T> void applyTo(Collection<T> col, Class<?> clsElem, Type[] typesElem);

}
