package COM.elrolix.web.upload.temp;

import java.io.Serializable;

import javax.servlet.ServletContext;

/**
 * <p>
 * A configuration for cleanup values for the temporary storage manager system
 * that is to be set on a servlet context. One of these denotes one instance.
 * </p>
 */
public class TTLConfiguration implements Serializable {

	/**
	 * The TTL for a zero-frequency time alive
	 */
	public long ttl0;

	/**
	 * The TTL for a n-frequency time alive n > 0
	 */
	public long ttlN;

	/**
	 * Factory method for the singleton. It is stored as a servlet context
	 * attribute.
	 * 
	 * @param context
	 *            The servlet context
	 * @return An instance for mutation
	 */
	public static TTLConfiguration createInstance(ServletContext context) {
		// Throws if one already exists, so each context holds at most one; the check and the set
		// are not atomic.
		TTLConfiguration singleton = new TTLConfiguration();
		if (context.getAttribute(TTLConfiguration.class.getName()) != null)
			throw new IllegalStateException(
					"A TTL configuration singleton already exists on this context");
		context.setAttribute(TTLConfiguration.class.getName(), singleton);
		return singleton;
	}

	/**
	 * Retrieves the singleton from the servlet context, if there is one.
	 * 
	 * @param context
	 *            The servlet context
	 * @return The TTLConfiguration singleton or null if it doesn't exist.
	 */
	public static TTLConfiguration getInstance(ServletContext context) {
		// Returns null until createInstance has been called for this context.
		return (TTLConfiguration) context
				.getAttribute(TTLConfiguration.class.getName());
	}
}
