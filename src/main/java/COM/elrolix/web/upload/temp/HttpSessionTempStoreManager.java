package COM.elrolix.web.upload.temp;

import java.io.FileNotFoundException;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;

/**
 * <p>
 * An implementation of {@link TemporaryStorageManager} for users of
 * {@link HttpSession}.
 * </p>
 * 
 * <p>
 * The {@link HttpSessionTempStoreManager} must be registered as an
 * {@link HttpSessionBindingListener} for the {@link HttpSession} to manage. The
 * convenience methods {@link HttpSessionTempStore#acquireInstance(HttpSession)}
 * and
 * {@link HttpSessionTempStoreFactory#acquireInstance(javax.servlet.http.HttpSession)}
 * do this.
 * </p>
 */
public class HttpSessionTempStoreManager
		extends TemporaryStorageManager<Object> implements
		HttpSessionBindingListener, HttpSessionActivationListener {

	/**
	 * @param factory The {@link IFactory} that is creating this
	 * @param sContextName The servlet context this will be mounted under
	 * @param id This will be used to uniquify the location in the servlet
	 * context
	 */
	HttpSessionTempStoreManager(HttpSessionTempStoreFactory factory,
			String sContextName, String id) {
		super(factory, sContextName, id);
	}

	/**
	 * Dependency injection
	 * @param sess
	 * @throws FileNotFoundException
	 */
	void DI(HttpSession sess) throws FileNotFoundException {
		init(sess.getServletContext().getServletContextName(), sess.getId());
		// inject
		for (StorageNamespace<?> namespace : namespaces.values())
			namespace.DI(this);
	}

	/**
	 * Files are torn down before the session is serialized and set up again on activation.
	 */
	public synchronized void sessionWillPassivate(HttpSessionEvent ev) {
		teardown();
	}

	public synchronized void sessionDidActivate(HttpSessionEvent ev) {
		try {
			DI(ev.getSession());
			setup();
		} catch (FileNotFoundException e) {
			// This will only be thrown if an I/O error occurs while creating the managers directory
			throw new RuntimeException(e);
		}
	}

	/**
	 * Removing the attribute, including when the session is invalidated, tears down the manager's
	 * storage.
	 */
	public synchronized void valueUnbound(HttpSessionBindingEvent ev) {
		teardown();
	}

	public synchronized void valueBound(HttpSessionBindingEvent ev) {
		// Binding can happen on a new or a restored manager, so injection runs before setup either
		// way.
		try {
			DI(ev.getSession());
			setup();
		} catch (FileNotFoundException e) {
			// This will only be thrown if an I/O error occurs while creating the managers directory
			throw new RuntimeException(e);
		}
	}

}
