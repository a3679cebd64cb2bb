package COM.elrolix.web.upload.temp;

import java.io.IOException;

/**
 * <p>
 * The factory interface for objects derived
 * {@link TemporaryStorageManager}.
 * </p>
 */
public interface IFactory<PARAMTYPE> {

	/**
	 * Creates a {@link TemporaryStorageManager} over the specified servlet
	 * context using the provided ID in some way.
	 * 
	 * @param sName
	 *            The servlet context name
	 * @param sID
	 *            The ID to uniquely id this underneath the context
	 * @return The temporary storage manager
	 */
	public TemporaryStorageManager<PARAMTYPE> createTemporaryStorageManager(String sName, String sID);

	/**
	 * Creates a {@link UniqueResource} over the specified
	 * {@link StorageNamespace} using the specified parameters
	 * 
	 * @param namespace
	 *            The namespace
	 * @param sName
	 *            The name of this resource
	 * @param nID
	 *            The ID of this resource
	 * @param param A parameter for implementing classes to extend this call.
	 * Ignored by default creator
	 * @return The unique resource
	 */
	public UniqueResource createUniqueResource(StorageNamespace namespace,
			String sName, long nID, PARAMTYPE param);

	/**
	 * Creates a {@link StorageNamespace} over the specified
	 * {@link TemporaryStorageManager} using the specified name
	 * 
	 * @param manager
	 *            The manager
	 * @param sName
	 *            The name of the namespace (used as a directory name)
	 * @return The storage namespace
	 */
	public StorageNamespace<PARAMTYPE> createStorageNamespace(TemporaryStorageManager manager,
			String sName) throws IOException;
}
