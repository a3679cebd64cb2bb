package COM.elrolix.web.upload.temp;

import COM.elrolix.web.util.MetaChars;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class handles the storage of temporary resources. It also implements the
 * functionality for converting resources to URIs and vice-versa. This utility
 * is useful to provide simple mechanisms for retrieving temporary resources in
 * a manner where permission is implied (i.e. there is no way to supply another
 * arbitrary URI to the temporary storage manager and have it return the
 * contents for said URI.)
 * <P>
 * Here are some example URIs produced by this class:
 * </p>
 * <blockquote> <code>
 * tempstore://UserA1/Order 7/unique0_label.xml;4<br />
 * tempstore://UserA1/Order 7/unique1_aux.wav;2<br />
 * tempstore://UserB:pubA/unique0_label.xml;2
 * </code></blockquote>
 * <p>
 * Construction and destruction is solely reserved for the storage factory (
 * {@link COM.elrolix.web.upload.temp.IFactory}). This primarily due to
 * {@link #disposeOf(UniqueResource)}, which is not considered a safe operation
 * if carried-out on a manager whose owning servlet context is destructing.
 * </p>
 *
 * @param <PARAMTYPE> The type of the URI-generation parameter (subclass
 *          specific)
 */
public class TemporaryStorageManager<PARAMTYPE>
  implements Serializable {

  /**
   * The URI protocol associated with this store ("tempstore").
   */
  public static final String kURIProtocolType = "tempstore";

  /**
   * Regex pattern to match valid file extension patterns (anything similar to'.ext')
   */
  private static final Pattern kPattern_FileExtension = Pattern.compile("\\.[\\w\\d_]+$");

  /**
   * Regex pattern matching the characters that are removed from file names
   */
  private static final Pattern kInvalidFilenameCharacters = Pattern.compile("[\\\\\\/\\?\\%\\*\\:\\|\\\"\\<\\>\\=\\&]");

  /**
   * Regex pattern to match temporary storage URIs.
   */
  private static final Pattern kPattern_TempStoreURI
    = Pattern.compile("^" + kURIProtocolType + "\\:\\/\\/(.+)\\/(.+);(\\d+)$");

  /**
   * Temporary files destination directory: "${java.io.tmpdir}/tempstore/"
   */
  private static final File TEMPDIR
    = new File(System.getProperty("java.io.tmpdir"), kURIProtocolType);

  /**
   * Map of top-level storage name-space names to instance representations of the same name.
   */
  protected final Map<String, StorageNamespace<PARAMTYPE>> namespaces = new Hashtable<String, StorageNamespace<PARAMTYPE>>();

  protected final IFactory<PARAMTYPE> factory;

  /**
   * Locations where all namespace content is ultimately stored (the context
   * name and unique identifier are parents.
   */
  private transient File container;

  /**
   * The unique ID associated with this storage manager, makes it distinct from all others, created in the same scope
   */
  private transient String id;

  /**
   * init also runs for deserialized instances through setup, because container and id are
   * transient.
   */
  protected TemporaryStorageManager(final IFactory<PARAMTYPE> theFactory,
                                    final String theScopeName,
                                    final String theID) {
    this.factory = theFactory;
    this.init(theScopeName, theID);
  }

  protected void init(final String theScopeName, final String theID) {
    this.id = theID;
    // Layout is TEMPDIR/scope/id, and cleanup(scope) relies on it.
    this.container = new File(new File(TEMPDIR, theScopeName), theID);
    this.container.mkdirs();
  }

  /**
   * Deletes all the temporary files and directories stored in a temporary
   * storage manager's container directory.
   *
   * @param theScopeID The context/scope unique ID
   */
  static synchronized void cleanup(final String theScopeID) {
    // Depth-first delete without recursion: the stack holds a partly-walked iterator for each
    // directory level.
    final Stack<ListIterator<File>> stack = new Stack<ListIterator<File>>();
    // A directory is listed on its first visit only; on the second it is deleted or left.
    final Set<File> visited = new HashSet<File>();
    final File[] fileArray = new File(TEMPDIR, theScopeID).listFiles();
    // A missing or unreadable scope directory means there is nothing to delete.
    if (fileArray == null) {
      return;
    }
    ArrayList<File> list = new ArrayList<File>(Arrays.asList(fileArray));
    stack.push(list.listIterator());
    do {
      for (ListIterator<File> it = stack.pop(); it.hasNext();) {
        final File f = it.next();
        list = null;
        if (f.isDirectory() && visited.add(f)) {
          // f.list() can return null for an unreadable directory, which throws here.
          for (final String sEntry : f.list()) {
            if (list == null) {
              list = new ArrayList<File>();
            }
            list.add(new File(f, sEntry));
          }
        }
        if (list == null) {
          // A file that is already gone counts as removed.
          if (f.delete() || !f.exists()) {
            it.remove();
          } else {
            Logger.getLogger(TemporaryStorageManager.class.getName()).log(
              Level.WARNING,
              MessageFormat.format("Unable to remove file: {0}", f));
          }
        } // if
        else {
          // Steps back so the directory is visited again after its children; then the list stays
          // null and the directory itself is deleted, or logged if a child could not be removed.
          it.previous(); // pointer was advanced in conditional test so move
                          // back
          stack.push(it); // replace the old iterator with the advanced one
          it = list.listIterator(); // and replace with the list of files within
                                    // this folder
        }
      } // while
    } while (!stack.empty());
  }

  public String getID() {
    return this.id;
  }

  /**
   * Determines whether the URI supplied is potentially a uniform resource
   * identifier that points to a temporary storage location (by default:
   * "tempstore://").
   *
   * @param theProposedURI The putative resource locator / identifier
   * @return True if likely, false if not
   */
  public static boolean canHandle(final String theProposedURI) {
    return kPattern_TempStoreURI.matcher(theProposedURI).find();
  }

  /**
   * Finds the {@link UniqueResource} instance represented by the very
   * specifically formatted URI passed in as a parameter, which is decoded in
   * discrete portions from the URI string and used for searching the internal
   * tree structure held by this class.
   *
   * @param theProposedURI The putative resource URI
   * @return The {@link UniqueResource} instance found
   * @throws IllegalArgumentException if the URI, its namespace or its resource is not valid
   */
  private UniqueResource findResource(final String theProposedURI) {
    try {
      final Matcher m = kPattern_TempStoreURI.matcher(theProposedURI);
      if (!m.find()) {
        throw new IllegalArgumentException(MessageFormat.format("''{0}'' is not a temporary storage URI",
                                                                theProposedURI));
      }
      // The greedy first group runs up to the last '/', so a namespace can contain slashes and the
      // file name cannot.
      final String sNamespace = URLDecoder.decode(m.group(1), MetaChars.UTF8.name());
      final String sFileName = URLDecoder.decode(m.group(2), MetaChars.UTF8.name());
      final long nID = Long.parseLong(m.group(3));
      final StorageNamespace namespace = namespaces.get(sNamespace);
      if (namespace == null) {
        throw new IllegalArgumentException(MessageFormat.format("''{0}'' is not a valid namespace in this scope",
                                                                sNamespace));
      }
      // Lookup uses only the numeric id; the decoded file name appears just in the error message
      // and is never checked against the resource.
      final UniqueResource r = namespace.getResource(nID);
      if (r == null) {
        throw new IllegalArgumentException(MessageFormat.format("''{0};{1}'' is not a valid resource in this namespace",
                                                                sFileName, nID));
      }
      return r;
    } catch (final UnsupportedEncodingException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Returns a file instance associated with the specified URI, with the caveat that the URI is very specific in its
   * format: it must be a unique resource URI. For example:
   *
   * <code>
   * tempstore://UserA1/Order 7/unique0_label.xml;4
   * </code>
   *
   * If MIME content-type information is important, it is highly recommended that a file name that matches the extension
   * of the mime type be prepared (see {@link COM.elrolix.web.mime.MIMEType#getPrefExtensionFilename(String)}).
   * @param theProposedURI The putative resource locator / identifier
   * @return An associated resource
   */
  public synchronized File findResourceFile(final String theProposedURI) {
    return this.findResource(theProposedURI).getFile();
  }

  /**
   * Requests a temporary "unique resource" under the specified namespace, with the ability to specify
   * a desired file name. If a file with the same name as the desired file name is extent in the specified
   * namespace, an ID will be appended to the name to ensure uniqueness.
   */
  public synchronized UniqueResource acquireResource(final String theNamespaceName,
                                                     final String theFileName)
    throws IOException {
    return acquireNamespace(theNamespaceName).request(theFileName);
  }

  public synchronized UniqueResource replaceResource(final String theNamespaceName,
                                                     final String theFileName,
                                                     final long theID)
    throws IOException {
    return acquireNamespace(theNamespaceName).replace(theFileName, theID);
  }

  public synchronized UniqueResource acquireResource(final String theNamespaceName,
                                                     final String theFileName,
                                                     final PARAMTYPE theParameter)
    throws IOException {
    return acquireNamespace(theNamespaceName).request(theFileName, theParameter);
  }

  public synchronized UniqueResource replaceResource(final String theNamespaceName,
                                                     final String theFileName,
                                                     final long theID,
                                                     final PARAMTYPE theParameter)
    throws IOException {
    return acquireNamespace(theNamespaceName).replace(theFileName, theID, theParameter);
  }

  protected StorageNamespace acquireNamespace(final String theNamespaceName)
    throws IOException {
    final StorageNamespace namespace;
    if (namespaces.containsKey(theNamespaceName)) {
      namespace = namespaces.get(theNamespaceName);
    } else {
      // The namespace is created and registered on first request, so acquiring a resource never
      // fails for an unknown namespace name.
      namespaces.put(theNamespaceName, namespace = factory.createStorageNamespace(this, theNamespaceName));
    }
    return namespace;
  }

  /**
   * Disposes-of a resource through its owning namespace. If the namespace holds
   * no further resources afterwards, the namespace container directory is
   * deleted and the namespace is removed from this manager.
   *
   * @param theResource The resource handle (created when a namespace file was
   *          requested).
   * @return true if the resource (and, where the namespace became empty, its
   *         container directory) was successfully removed.
   */
  public synchronized boolean disposeOf(final UniqueResource theResource) {
    // The resource's namespace field is transient, so a deserialized resource has none until it is
    // re-bound.
    if (theResource.namespace == null) {
      throw new NullPointerException("Unique resource has no namespace bound to it");
    }
    if (!namespaces.containsKey(theResource.namespace.getName())) {
      throw new IllegalArgumentException("Unique resource namespace does not belong to this manager instance");
    }
    boolean deleted;
    try {
      if (!(deleted = theResource.namespace.disposeOf(theResource))) {
        Logger.getLogger(TemporaryStorageManager.class.getName())
          .warning(MessageFormat.format("Could not delete resource {0} at {1}",
                                        theResource.getName(), theResource.getFile()));
      }

      // Delete namespace if resources have been exhausted...
      if (deleted
          && theResource.namespace.isEmpty()) {
        if (deleted = theResource.namespace.getContainer().delete()) {
          namespaces.remove(theResource.namespace.getName());
        } else {
          Logger.getLogger(TemporaryStorageManager.class.getName())
            .warning(MessageFormat.format("Could not delete namespace {0} at {1}",
                                          theResource.namespace.getName(), theResource.namespace.getContainer()));
        }
      }

    } catch (final IllegalArgumentException e) {
      Logger.getLogger(TemporaryStorageManager.class.getName())
          .warning(e.getLocalizedMessage());
      deleted = false;
      // ignore, already logged
    }
    return deleted;
  }

  File getContainer() {
    return this.container;
  }

  /**
   * Called by {@link UniqueResource} to construct a unique File instance that is then subsequently used for storage
   * of resource contents.
   *
   * @param theFileName The file name from which to start uniqueness-creation, if a conflict is present a counter will
   *          be inserted before the extension.
   * @return A unique file within the specified container directory
   */
  static synchronized File uniqueFile(final File theContainer, final String theFileName) {
    final StringBuilder sb = new StringBuilder();
    // Strips path separators and other reserved characters, so the name cannot leave the container
    // directory.
    sb.append(kInvalidFilenameCharacters.matcher(theFileName).replaceAll(""));
    // A name longer than 100 characters is cut before its extension, which stays on (unless it is
    // itself that long).
    if (sb.length() > 100) {
      final Matcher mExt0 = kPattern_FileExtension.matcher(sb);
      final int nExt = mExt0.find() && sb.length() - mExt0.start() < 100 ? sb.length() - mExt0.start() : 0;
      sb.delete(100 - nExt, sb.length() - nExt); // ensure sensible file name size
    }

    final String sNameBase = sb.toString(); // base for the file name

    // if the file has a particular extension, it is very important that it remains on the file when finished, since
    // on some platforms extensions can be a very determining factor for forming the default association for the file

    // TODO: This class could be used to create tests and look for client files that are named '.txt' or something
    // TODO: that 'screws-stuff-up' for client attempting to load them for validation/processing.

    final Matcher mExt = kPattern_FileExtension.matcher(sNameBase);
    CharSequence sHead = sNameBase, sTail = "";

    // Split off the extension so that a counter can be inserted before it:
    if (mExt.find()) {
      sHead = sNameBase.subSequence(0, mExt.start());
      sTail = sNameBase.subSequence(mExt.start(), mExt.end());
    }

    // Set the file that this resource will persist to disk..
    File fFile = new File(theContainer, sNameBase);

    // If the namespace already contains a file under this name, generate a uniquifi'ed file name:
    for (int suffix = 1; fFile.exists() && suffix < Integer.MAX_VALUE; // paranoia: integer overflow
        fFile = new File(theContainer, sHead + "[" + (suffix++) + "]" + sTail));

    return fFile; // file does not exist yet

  }

  /**
   * Method required to ensure integrity of the container reference if this class is passed between JVMs.
   */
  void setup() {
    // Recreates the directories after deserialization or a cleanup pass, before namespaces restore
    // their own.
    this.container.mkdirs();
    for (final StorageNamespace namespace : namespaces.values()) {
      namespace.setup();
    }
  }

  void teardown() {
    teardown(true); 
  }

  /**
   * Pass false to erase the files while keeping the manager's directory.
   */
  void teardown(boolean deleteContainer) {
    Logger.getLogger(TemporaryStorageManager.class.getName())
      .fine(MessageFormat.format("Erasing temporary storage files for ID {0}", this.id));

    for (final StorageNamespace namespace : namespaces.values()) {
      namespace.teardown();
    }

    if (deleteContainer) {
      // File.delete fails on a directory that is not empty, so it stays if any namespace left
      // files behind.
      this.container.delete();
    }
  }

  public synchronized void destroy() {
    destroy(true);
  }

  public synchronized void destroy(boolean deleteContainer) {
    teardown(deleteContainer);

    Logger.getLogger(TemporaryStorageManager.class.getName())
      .fine(MessageFormat.format("Destroying temporary storage manager and namespaces for ID {0}", this.id));

    // After destroy the manager holds no namespaces, but later requests recreate them on demand.
    this.namespaces.clear();
  }
}
