package COM.elrolix.web.upload.temp;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * <p>
 * An implementation of the {@link IFactory} interface that is designed to work
 * with {@link HttpSession}'s
 * </p>
 * <p>
 * This factory should be registered by adding {@link HttpSessionTempStore} as
 * a listener on the associated servlet context. The
 * {@link HttpSessionTempStore} listener then sets up the relevant data
 * structures for the shared access between managers and the managers themselves
 * do the rest. The factory is stored as an attribute on the servlet context
 * while the singletons are stored as attributes on the bound sessions.
 * </p>
 */
class HttpSessionTempStoreFactory implements IFactory {

	@Override
	public TemporaryStorageManager createTemporaryStorageManager(
			String sName, String sID) {
		return new HttpSessionTempStoreManager(this, sName, sID);
	}

	@Override
	public UniqueResource createUniqueResource(StorageNamespace namespace,
			String sName, long nID, Object param) {
		// param is ignored; every resource is a plain UniqueResource.
		return new UniqueResource<>(namespace, sName, nID);
	}

	@Override
	public StorageNamespace createStorageNamespace(
			TemporaryStorageManager manager, String sName) throws IOException {
		return new StorageNamespace<>(manager, sName);
	}

	/**
	 * <p>
	 * Acquires the {@link HttpSessionTempStoreManager} for the given
	 * {@link HttpSession}, creating it if necessary.
	 * </p>
	 * <p>
	 * The singleton is stored as a session attribute named after the class
	 * {@link HttpSessionTempStoreManager}.
	 * </p>
	 * 
	 * @param sess
	 *            The {@link HttpSession} to get a manager for
	 * @return The {@link HttpSessionTempStoreManager} singleton for the
	 *         associated session
	 */
	public synchronized TemporaryStorageManager acquireInstance(HttpSession sess) {
		TemporaryStorageManager tsm;
		// The factory's lock makes the check and the set atomic, so two concurrent first requests
		// on one session share one manager.
		if ((tsm = (HttpSessionTempStoreManager) sess
				.getAttribute(HttpSessionTempStoreManager.class.getName()))==null) {
			ServletContext sc = sess.getServletContext();
			// setAttribute triggers valueBound on the manager, which initializes and creates its
			// directories.
			sess.setAttribute(HttpSessionTempStoreManager.class.getName(),
					tsm = createTemporaryStorageManager(
							sc.getServletContextName(), sess.getId()));
		}
		return tsm;
	}

	/**
	 * <p>
	 * Returns the {@link HttpSessionTempStoreManager} for the given
	 * {@link HttpSession}, if any.
	 * </p>
	 * 
	 * @param sess
	 *            The {@link HttpSession} to get a manager for
	 * @return The {@link HttpSessionTempStoreManager} singleton for the
	 *         associated session if it exists, null otherwise.
	 */
	public TemporaryStorageManager getInstance(HttpSession sess) {
		return (HttpSessionTempStoreManager) sess
				.getAttribute(HttpSessionTempStoreManager.class.getName());
	}
}
