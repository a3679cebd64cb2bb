package COM.elrolix.web.upload.temp;

import java.text.MessageFormat;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * <p>
 * This is a helper class for {@link HttpSessionTempStoreManager} providing
 * access to the shared {@link TemporaryStorageManager}'s between managers that
 * have bound themselves to a servlet context.
 * </p>
 * <p>
 * Note that it is important this class is added as a listener either through
 * web.xml or otherwise, otherwise the context will not be set properly.
 * </p>
 * <p>
 * This listener uses {@link HttpSessionTempStoreFactory} to manage its
 * {@link HttpSessionTempStoreManager}'s.
 * </p>
 */
public class HttpSessionTempStore
		implements HttpSessionListener, ServletContextListener {

	public void sessionCreated(HttpSessionEvent ev) {
	}

	/**
	 * Uses getInstance, not acquireInstance, so a session that never used temp storage does not
	 * create a manager just to destroy it.
	 */
	public void sessionDestroyed(HttpSessionEvent ev) {
		try {
			TemporaryStorageManager singleton = getInstance(ev.getSession());
			if (singleton != null)
				singleton.destroy();
		} catch (IllegalStateException e) {
			Logger.getLogger(HttpSessionTempStore.class.getName()).warning(
					MessageFormat.format(
							"Could not gracefully clean-up temporary storage session: {0}",
							e.getLocalizedMessage()));
		}
	}

	/**
	 * Clears leftover storage for this context name before any session starts, then publishes the
	 * factory that the static lookups depend on.
	 */
	public void contextInitialized(ServletContextEvent sce) {
		Logger.getLogger(HttpSessionTempStore.class.getName())
				.fine("Preparing temporary storage manager directory");
		TemporaryStorageManager.cleanup(
				sce.getServletContext().getServletContextName());

		sce.getServletContext().setAttribute(
				HttpSessionTempStoreFactory.class.getName(),
				new HttpSessionTempStoreFactory());
	}

	// ignore
	public void contextDestroyed(ServletContextEvent sce) {
	}

	/**
	 * <p>
	 * This method is for acquiring the singleton for this session so that
	 * resources can be registered with it.
	 * </p>
	 * 
	 * @param sess
	 *            The {@link HttpSession} to get a manager for
	 * @return The {@link TemporaryStorageManager} singleton for the associated
	 *         session
	 * @throws IllegalStateException
	 *             {@link HttpSessionTempStore} has to be added as an
	 *             {@link HttpSessionListener} to the servlet context
	 */
	public static TemporaryStorageManager acquireInstance(HttpSession sess) {
		// The factory lookup key is the factory's class name; contextInitialized must have run
		// first.
		HttpSessionTempStoreFactory factory = (HttpSessionTempStoreFactory) sess
				.getServletContext()
				.getAttribute(HttpSessionTempStoreFactory.class.getName());

		if (factory == null)
			throw new IllegalStateException(
					"There is no HttpSessionTempStoreFactory singleton");

		return factory.acquireInstance(sess);
	}

	/**
	 * <p>
	 * This method is for accessing the singleton for this session, if it
	 * exists. For safety, a {@link TemporaryStorageManager} that is required
	 * for operation should use {@link #acquireInstance(HttpSession)}.
	 * </p>
	 * 
	 * @param sess
	 *            The {@link HttpSession} to get a manager for
	 * @return The {@link TemporaryStorageManager} singleton for the associated
	 *         session if any, otherwise null.
	 * @throws IllegalStateException
	 *             {@link HttpSessionTempStore} has to be added as an
	 *             {@link HttpSessionListener} to the servlet context
	 */
	public static TemporaryStorageManager getInstance(HttpSession sess) {
		HttpSessionTempStoreFactory factory = (HttpSessionTempStoreFactory) sess
				.getServletContext()
				.getAttribute(HttpSessionTempStoreFactory.class.getName());

		if (factory == null)
			throw new IllegalStateException(
					"There is no HttpSessionTempStoreFactory singleton");

		return factory.getInstance(sess);
	}
}
