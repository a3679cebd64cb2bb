package COM.elrolix.web.upload.temp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Map;

/**
 * <p>
 * A namespace is a collection of individual spaces for a given context that are
 * labelled with the same namespace. The root directory for the namespace is
 * unique to the {@link TemporaryStorageManager}. This allocates some
 * homogeneity amongst a set of storage spaces for a given context.
 * </p>
 * @param <PARAMTYPE> The type of a implementation specific parameter
 * @see UniqueResource
 */
public class StorageNamespace<PARAMTYPE> implements Serializable {

	private final Map<Long, UniqueResource<?>> instances;
	private final String name;
	/**
	 * manager is transient; after deserialization it stays null until DI re-initializes it, and DI
	 * keeps the container's name.
	 */
	private File container;
	transient TemporaryStorageManager manager;
	private long counter = 0;

	/**
	 * Creates a namespace with the given name for the specified
	 * {@link TemporaryStorageManager} the given name
	 * @param manager The {@link TemporaryStorageManager} this is mounted under
	 * @param sName The name of this namespace
	 * @throws IOException Thrown if the required directories for the
	 * namespace cannot be created. 
	 */
	public StorageNamespace(TemporaryStorageManager manager, String sName) throws IOException {
		instances = new Hashtable<Long, UniqueResource<?>>();
		name = sName;
		init(manager, sName);
	}
	
	/**
	 * Initializes this {@link StorageNamespace}
	 */
	private void init(TemporaryStorageManager manager, String sName) throws FileNotFoundException {
		this.manager = manager;
		// A missing parent directory is created; if that fails, the namespace cannot be used.
		synchronized(this) {
			File parent = this.manager.getContainer();
			if(!parent.exists() && !parent.mkdirs())
				throw new FileNotFoundException(MessageFormat.format("Could not create namespace, unable to create directories for {0}", parent));
			else {
				// uniqueFile picks the namespace directory under the manager's container, and
				// re-binding keeps it; name stays the requested one.
				container = container != null ? new File(parent, container.getName())
						: TemporaryStorageManager.uniqueFile(parent, sName);
			}
		}
	}
	
	/**
	 * Dependency injection
	 * @param manager
	 * @throws FileNotFoundException
	 */
	void DI(TemporaryStorageManager manager) throws FileNotFoundException {
		init(manager, name);
		// inject
		for(UniqueResource resource : instances.values())
			resource.DI(this);
	}

	/**
	 * Convenience method equal to calling {@link #request(String, Object)} with
	 * a null parameter
	 * 
	 * @param sResourceName
	 *            The action name
	 * @return A {@link UniqueResource} with an ID guaranteed to be unique for
	 * this namespace
	 * @throws IOException
	 *             This exception is thrown in the event that the working
	 *             directory for the resource cannot be created
	 */
	public synchronized UniqueResource request(String sResourceName)
			throws IOException {
		return request(sResourceName, null);
	}

	/**
	 * Creates a new resource in the {@link StorageNamespace}. A
	 * unique-per-namespace ID is assigned to the resource so that it can be
	 * accessed later via {@link #getResource(long)}. The
	 * <code>createUniqueResource</code> method on the factory is used.
	 * 
	 * @param sResourceName
	 *            The action name
	 * @param param
	 *            The parameter to pass to the factory class
	 * @return A {@link UniqueResource} with an ID guaranteed to be unique for
	 * this namespace
	 * @throws IOException
	 *             This exception is thrown in the event that the working
	 *             directory for the resource cannot be created
	 */
	public synchronized UniqueResource request(String sResourceName, PARAMTYPE param)
			throws IOException {
		// The directory is created again on each request in case a teardown removed it.
		container.mkdirs();
		UniqueResource inst;
		// IDs start at 1 and only grow; the ID is never reused, even after disposeOf removes the
		// resource.
		instances.put(++counter, (inst = manager.factory.createUniqueResource(this, sResourceName,
				counter, param)));
		return inst;
	}

	/**
	 * Convenience method identical to calling {@link #replace(String, long, Object)}
	 * with a null parameter
	 * @param sResourceName The name of the replacing resource
	 * @param nID The ID of the resource to replace
	 * @return A newly created resource
	 */
	public synchronized UniqueResource replace(String sResourceName, long nID) {
		return replace(sResourceName, nID, null);
	}

	/**
	 * Replace the specified resource in the {@link StorageNamespace}. A new ID is allocated,
	 * if necessary, and the <code>createUniqueResource</code> 
	 * method on the factory is called.
	 * 
	 * @param sResourceName The name of the replacing resource
	 * @param nID The ID of the resource to replace
	 * @param param A parameter to be passed to the factory
	 * @return A newly created resource
	 */
	public synchronized UniqueResource replace(String sResourceName, long nID, PARAMTYPE param) {
		container.mkdirs();
		// The old ID is reused only if the old file existed and was deleted; otherwise, including
		// an unknown nID, a fresh ID is given and any old entry stays registered.
		if(instances.containsKey(nID)) {
			UniqueResource inst0 = instances.get(nID);
			if(inst0.getFile().delete()) {
				UniqueResource inst;
				instances.put(nID, (inst = manager.factory.createUniqueResource(this, 
						sResourceName, nID, param)));
				return inst;
			}
		}
		UniqueResource inst;
		instances.put(++counter, (inst = manager.factory.createUniqueResource(this, sResourceName,
				counter, param)));
		return inst;
	}

	/**
	 * Disassociates the resource from the namespace and deletes it, if 
	 * possible.
	 * 
	 * @param resource
	 *            The resource to dispose of
	 * @return True if the resource has been successfully deleted, false
	 *         otherwise.
	 * @throws IllegalArgumentException
	 *             The exception is thrown if the given resource does not exist
	 *             in the namespace
	 */
	public synchronized boolean disposeOf(UniqueResource resource)
			throws IllegalArgumentException {
		if (!instances.containsKey(resource.getID()))
			throw new IllegalArgumentException(MessageFormat.format(
					"Resource {0} does not belong to this namespace",
					resource.getName()));
		// disassociate
		boolean b;
		// A resource whose file cannot be deleted stays registered, so the call can be retried.
		if ((b = resource.getFile().delete()))
			instances.remove(resource.getID());
		return b;
	}

	/**
	 * Returns the resource associated with the specified ID, if any
	 * 
	 * @param nID The resource ID
	 * @return The associated resource or null if there is not resource with the given ID.
	 */
	public synchronized UniqueResource getResource(long nID) {
		return instances.get(nID);
	}

	/**
	 * Returns the name of this {@link StorageNamespace}
	 * 
	 * @return The name of this namespace (which will also be the name of the
	 *         file that is created on the underlying filesystem)
	 */
	public synchronized String getName() {
		return name;
	}

	/**
	 * Returns whether this {@link StorageNamespace} is empty
	 * 
	 * @return True if no resources are registered, false otherwise
	 */
	public synchronized boolean isEmpty() {
		return instances.isEmpty();
	}
	
	/**
	 * Returns the container that this namespace is mounted over. This is 
	 * intended for package only access as modifications could take place
	 * without notifying the {@link UniqueResource}s, violating the contract
	 * between the {@link TemporaryStorageManager} and its consumer.
	 * @return
	 */
	File getContainer() {
		return container;
	}
	
	/**
	 * Gets the resources for this {@link StorageNamespace} for direct modification
	 * within this package only. Due to synchronization issues, this is not intended 
	 * for accessing resources via their relative path.
	 * @return
	 */
	Iterable<UniqueResource<?>> resources() {
		// Returns the live map view, not a copy, so callers must hold this namespace's lock while
		// iterating.
		return instances.values();
	}
	
	/**
	 * Tears down this namespace in readiness for it becoming dormant
	 */
	void teardown() {	
		for(UniqueResource resource : instances.values())
			resource.teardown();
		// File.delete removes only an empty directory, so this works only if the resources'
		// teardown emptied it.
		container.delete();
	}
	
	/**
	 * Wakes this namespace up.
	 */
	void setup() {	
		// The directory is restored before the resources, which may need it to exist.
		container.mkdirs();
		for(UniqueResource resource : instances.values())
			resource.setup();
	}
}
