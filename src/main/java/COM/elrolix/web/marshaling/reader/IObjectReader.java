package COM.elrolix.web.marshaling.reader;

import COM.elrolix.web.marshaling.SerializationProps;

import java.util.Iterator;

public abstract interface IObjectReader extends IBaseTypeReader {
	
	/**
	 * Names of the properties available to read.
	 */
	Iterator<String> properties();
	/**
	 * Reads a property as described by its property reader.
	 */
	<T> T getValueAs(String sPropertyName, Class<T> subClass, SerializationProps.AbstractPropertyReader desc);
	/**
	 * This should only be used for primitive types
	 */
	<T> T getValueAs(String sPropertyName, Class<T> subClass);
	
}
