package COM.elrolix.web.upload.temp;

import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.util.MetaChars;

import java.io.File;
import java.io.Serializable;
import java.net.URI;

/**
 * Contains information on a specific file that is stored on the server's file
 * system.
 * <p>
 * The actual file is stored under a unique file name derived from the resource
 * name within the owning namespace's container directory.
 * </p>
 *
 * @param <PARAMTYPE> The type of the URI-generation parameter (subclass
 *          specific)
 */
public class UniqueResource<PARAMTYPE>
implements Serializable {

  private final long id;
  private final String name;
  /**
   * The namespace is transient and set again by DI after deserialization; DI keeps the file's name.
   */
  private File file;
  transient StorageNamespace namespace;

  public UniqueResource(final StorageNamespace theOwningNamepsace,
                        final String theName,
                        final long theID) {
    this.id = theID;
    this.name = theName;
    init(theOwningNamepsace, theID);
  }

  private void init(final StorageNamespace theOwningNamespace, final long theID) {
    this.namespace = theOwningNamespace;
    // The file is picked at construction time, so the resource's name and its file name on disk
    // can differ, for example "label[1].xml"; re-binding keeps that file name.
    this.file = this.file != null ? new File(this.namespace.getContainer(), this.file.getName())
      : TemporaryStorageManager.uniqueFile(this.namespace.getContainer(), this.name);
  }

  public File getFile() {
    return this.file;
  }
  /**
   * Re-binds a resource to a namespace; its file keeps the name it had, in the namespace's
   * container.
   */
  void DI(final StorageNamespace theOwningNamepsace) {
    init(theOwningNamepsace, this.id);
  }

  /**
   * This method is called when a {@link TemporaryStorageManager} that contains this resource is being
   * erased.
   */
  void teardown() {
    this.file.delete();
  }

  /**
   * Set-up hook for this resource; nothing needs to be done here.
   */
  void setup() {
  }

  public long getID() {
    return this.id;
  }

  public StorageNamespace getNamespace() {
    return this.namespace;
  }

  public String getName() {
    return this.name;
  }

  public long getSize() {
    return this.file.length();
  }

  /**
   * Produces a URI that refers to a path relative to the associated temporary storage manager implementation.
   * @return The URI
   */
  public URI getURI() {
    // The namespace path and the name are escaped separately so that '/' in the namespace survives
    // as a separator while the name stays a single component.
    return URI.create(TemporaryStorageManager.kURIProtocolType + "://"
                      + MetaChars.escapeURI(Pather.of(this.namespace.getName())).toRelativeString()
                      + '/' + MetaChars.escapeURIComponent(this.name) + ';' + this.id);
  }

  public String toString() {
    try {
      return getURI().toString();
    } catch (Exception e) {
      return getName();
    }
  }
}
