/*
 * Stand-in for the job server's client API, which can't be had: only the members this library
 * calls, answered by the in-process server in this folder.
 */
package COM.elrolix.fmeserver.api;

import java.util.Collection;
import java.util.Set;

/** Named properties grouped by category. */
public interface IFMEPropertyAccessor {

	/** Empty for an unknown category. */
	Set<String> getAllPropertyNames(String sCategory);

	String getProperty(String sCategory, String sName);

	Collection<? extends IFMEProperty> getAllPropertyObjects(String sCategory);
}
