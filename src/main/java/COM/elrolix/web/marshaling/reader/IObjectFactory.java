package COM.elrolix.web.marshaling.reader;

/**
 * Object factories for arrays and objects are structurally essentially the same - but arrays have a collection of values rather than properties
 */ 
public interface IObjectFactory {

	boolean isInstantiable(Class<?> cls, Object named, IObjectReader tr);
	/**
	 * named is the key or index under which the value sits in its container.
	 */
	Object createObject(final Class<?> cls, Object named, IObjectReader tr) throws InstantiationException, IllegalAccessException; 

	/**
	 * The array variant of the instantiability check, for values read as arrays.
	 */
	boolean isInstantiable(Class<?> cls, Object named, IArrayReader tr);
	Object createArray(final Class<?> cls, Object named, IArrayReader tr) throws InstantiationException, IllegalAccessException;

}
