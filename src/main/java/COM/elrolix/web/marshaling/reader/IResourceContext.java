/*
 * Hands out an object factory for a requested factory class.
 */
package COM.elrolix.web.marshaling.reader;

public interface IResourceContext {
	
	 IObjectFactory acquireObjectFactory(Class<IObjectFactory> cls);

}
