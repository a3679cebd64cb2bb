/*
 * Common root of readers, letting one reach its enclosing reader.
 */
package COM.elrolix.web.marshaling.reader;

public abstract interface IBaseTypeReader {
	
	<T extends IBaseTypeReader> T parentAs(Class<T> subclass);
}
