package COM.elrolix.web.upload;

import COM.elrolix.utility.ds.Pather;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FileUtils;

/**
 * This entity provides managements of operations in the storage
 */
public class StoreManager implements Serializable, HttpSessionBindingListener {

	private static final long serialVersionUID = -7802603734233638600L;

	/**
	 * Walks a directory tree depth first and yields only regular files, never directories; file
	 * always holds the next file to return, or null once the walk is done.
	 */
	private class DepthFileIterator implements Iterator<FileDesc> {

		private final Stack<ListIterator<File>> stack = new Stack<ListIterator<File>>();
		private ListIterator<File> it;
		private File file;
		private File last;

		DepthFileIterator(File dir) {
			// get all files and directories from current dir
			File[] list = dir.listFiles();

			// listFiles returns null when dir is missing or not a directory; the iterator then
			// starts out empty and hasNext is false.
			if (list != null) {
				// iterate thru list
				it = Arrays.asList(list).listIterator();
				stack.push(it);

				// find the first element
				process();
			} else {
				last = null;
				file = null;
				it = null;
			}
		}

		/**
		 * Moves file on to the next regular file. A directory pushes the current iterator and
		 * descends, and an exhausted iterator pops back to its parent; when the stack empties,
		 * file stays null.
		 */
		private void process() {
			do {
				if (file == null) // retreat to last listIterator to continue
					it = stack.pop();

				while ((file != null) || (it.hasNext())) {
					if (file == null) {
						// get the next file in the current listIterator

						file = it.next();

						if (!file.isDirectory())
							return;
					}

					if (file.isDirectory()) {
						stack.push(it);
						// requireNonNull turns an unreadable subdirectory into a
						// NullPointerException instead of skipping it.
						it = Arrays.asList(
								Objects.requireNonNull(file.listFiles()))
										.listIterator();
						file = null;
					} else
						// it is a file
						file = null;
				}
			} while (!stack.empty());
		}

		/**
		 * Deletes the file from disk, not just from the iteration; it needs next to have been
		 * called first.
		 */
		public void remove() {
			if (last != null)
				last.delete();
			else
				throw new IllegalStateException("Next hasn't been called yet.");
		}

		/**
		 * file is saved before process moves on, because process overwrites it with the following
		 * entry.
		 */
		public FileDesc next() {
			last = file;
			process();
			return createFileDesc(last);
		}

		public boolean hasNext() {
			return (file != null);
		}

	};

	/**
	 * Represent a file in the volatile storage
	 */
	public static class FileDesc extends FileEx implements Serializable {

		private static final long serialVersionUID = 3024389203541893861L;
		/**
		 * Number of path segments in the storage root; ident drops that many leading segments to
		 * get the path relative to the session directory.
		 */
		private final int splice_;

		FileDesc(StoreManager manager, FileItem item) {

			// Only the leaf of the uploaded name is kept, so a client path such as "a/b/c.zip" is
			// stored as "c.zip" directly under storage_.
			super(manager.storage_, Pather.of(item.getName()).leaf());
			this.splice_ = manager.storagePather_.count;

			try {
				// A write failure is only logged, so populate still returns this entry even if
				// nothing was written.
				item.write(this);
			}

			catch (Exception e) {
				Logger.getLogger(FileDesc.class.getName()).log(Level.WARNING,
						null, e);
			}

		}

		FileDesc(StoreManager manager, String sName) {

			super(manager.storage_, sName);
			this.splice_ = manager.storagePather_.count;

		}

		FileDesc(StoreManager manager, File f) {

			// Wraps an absolute path found by the iterator; splice_ still assumes the file lies
			// under storage_.
			super(f.getAbsolutePath());
			this.splice_ = manager.storagePather_.count;

		}

		/**
		 * The identity path of this temporary file is a list of strings after
		 * splice_ length of this temp file.
		 */
		private Pather ident() {
			return Pather.of(this).from(splice_);
		}

		/**
		 * Returns the identifying string for the specified item as a
		 * {@link Pather}
		 * 
		 * @param f
		 *            The DiskFileItem to get a Pather for
		 * @return
		 */
		public static Pather ident(DiskFileItem f) {
			return Pather.of(Pather.of(f.getName()).leaf());
		}

		public String getRelativePath() {
			return ident().toRelativeString();
		}
	}

	private final File storage_;
	private final Pather storagePather_;
	private final String codePage_;

	public StoreManager(String sStoreLocation, String sCodePage,
			String sUserSessionID) throws IOException {

		// The session id becomes a subdirectory of the store location, and isPathValid below
		// rejects ids such as "../x" that normalize outside it.
		storage_ = new File(sStoreLocation, sUserSessionID);
		storagePather_ = Pather.of(storage_);
		codePage_ = sCodePage;
		if (!isPathValid(sStoreLocation, storage_.getAbsolutePath())) {
			throw new IOException(
					"Illegal path supplied: " + sUserSessionID);
		}

		setup();
	}

	/**
	 * Both paths are made absolute and normalized before the prefix test, so "..", "." segments
	 * cannot get past it; startsWith compares whole path elements, not characters.
	 */
	private boolean isPathValid(String sStoreLocation, String storage) {
		Path normalizedMpDir = Paths.get(sStoreLocation).toAbsolutePath().normalize();
		Path normalizedPath = Paths.get(storage).normalize();
		return normalizedPath.startsWith(normalizedMpDir);
	}

	private void setup() throws IOException {
		if (!storage_.exists()) {
			if (!storage_.mkdirs())
				throw new IOException(
						"Unable to create directory: " + storage_);
		}
	}

	public synchronized String getVolatileSubDir() {
		return storagePather_.leaf();
	}

	/**
	 * Retrieve the StoreManager for this session.
	 * 
	 * @param sStoreLoc
	 *            the disk location where the volatile storage manager should be
	 *            mounted
	 * @param sCodePage
	 *            the zip file codepage
	 * @param id
	 *            the session id
	 * @return
	 * @throws IOException
	 */
	public static StoreManager acquire(String sStoreLoc, String sCodePage,
			String id) throws IOException {
		return new StoreManager(sStoreLoc, sCodePage, id);
	}

	/**
	 * Populate the volatile storage with the items provided. Form fields are
	 * skipped.
	 * 
	 * @param items
	 * @return
	 */
	public synchronized Collection<FileDesc> populate(
			Collection<FileItem> items) {
		ArrayList<FileDesc> list = new ArrayList<FileDesc>();
		// Items that fail to convert are dropped, so the result can be shorter than the form's
		// file items.
		for (FileItem item : items) {
			if (item.isFormField())
				continue;
			try {
				list.add(createFrom(item));
			} catch (IOException e) {
				continue;
			}
		}
		return list;
	}

	/**
	 * Retrieves an iterator for all volatile storage files.
	 * 
	 * @return An iterator for all volatile files
	 */
	public synchronized Iterator<FileDesc> files() {
		return new DepthFileIterator(storage_);
	}

	/**
	 * Retrieves an iterator for the volatile storage files found under the
	 * directory labeled by the sPath parameter.
	 * 
	 * @param sPath
	 * @return
	 * @throws FileNotFoundException
	 */
	public synchronized Iterator<FileDesc> files(String sPath)
			throws FileNotFoundException {
		return new DepthFileIterator(getFile(sPath));
	}

	public synchronized FileDesc getFile(String sName)
			throws FileNotFoundException {
		FileDesc f;
		if ((f = new FileDesc(this, sName)).exists())
			return f;
		else
			throw new FileNotFoundException(sName);
	}

	/**
	 * Converts the given FileItem to a FileDesc
	 * 
	 * @param item
	 *            The FileItem to convert to FileDesc
	 * @throws IOException
	 */
	private synchronized FileDesc createFrom(FileItem item) throws IOException {
		try {
			return createFileDesc(item);
		} catch (Exception ex) {
			throw new IOException(ex.getMessage());
		}
	}

	private synchronized void createDirectory(String sDir) throws IOException {
		FileDesc f = createFileDesc(sDir);
		// mkdir fails when the directory already exists, so that case is accepted, and so is a
		// plain file of the same name.
		if (!f.mkdir() && !f.exists())
			throw new IOException("Failed to create directory: " + f);
	}

	public synchronized Collection<FileDesc> createDirectories(String sDir)
			throws IOException {
		Pather path = Pather.of(sDir);
		ArrayList<FileDesc> entries = new ArrayList<FileDesc>(path.count);
		// Creates each prefix of the path in turn, e.g. "a/b/c" gives "a", "a/b", "a/b/c", and
		// returns all three, including ones that already existed.
		for (int c = 1; c <= path.count; c++) {
			FileDesc f = createFileDesc(path.until(c).toRelativeString());
			if (!f.mkdir() && !f.exists())
				throw new IOException("Failed to create directory: " + f);
			entries.add(f);
		}
		return entries;
	}

	@Deprecated
	public synchronized FileDesc createNew(String sPath) {
		return createFileDesc(sPath);
	}

	public synchronized boolean delete(FileDesc f) {
		return FileUtils.deleteQuietly(f);
	}

	public synchronized boolean delete(String sFileName) {
		return delete(createFileDesc(sFileName));
	}

	public synchronized boolean has(DiskFileItem item) {
		if (item.isFormField())
			return false;
		return has(FileDesc.ident(item).toRelativeString());
	}

	public synchronized boolean has(String sPath) {
		return createFileDesc(sPath).exists();
	}

	/**
	 * Extracts the specified archive in the specified target. If the target
	 * exists, it will be deleted
	 * 
	 * @param f
	 *            the source FileDesc
	 * @param sDir
	 *            the relative directory to extract files to
	 * @return a {@link Collection} of all entry files that were created,or
	 *         exist from a previous extract.
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public synchronized List<FileDesc> extract(FileDesc f, String sDir)
 throws IllegalArgumentException, IOException {
		if (f.getType() != FileEx.FileType.ZipFile)
			throw new IllegalArgumentException("Not a zip file");
		List<FileDesc> entries = new ArrayList<FileDesc>();
		try (ZipArchiveInputStream zinp = new ZipArchiveInputStream(
				new FileInputStream(f), codePage_, true)) {
			// Any earlier extraction into sDir is removed before the directory is created again.
			if (has(sDir))
				delete(sDir);
			createDirectory(sDir);
			ZipArchiveEntry zent;
			while (null != (zent = zinp.getNextZipEntry())) {
				if (!zent.isDirectory()) {
					FileDesc fTransient = createNew(sDir + '/' + zent.getName());
					// skip entries that would escape the target directory
					if (!isPathValid(new File(storage_, sDir).getAbsolutePath(),
							fTransient.getAbsolutePath()))
						continue;
					// An existing file is kept and still listed, not overwritten.
					if (!fTransient.exists()) { // resume
						createDirectories(
								Pather.of(fTransient.getRelativePath()).parent()
										.toRelativeString());
						// Files.copy reads only the current entry from the zip stream, and it
						// fails if the target already exists.
						Files.copy(zinp, fTransient.toPath());
					}
					entries.add(fTransient);
				}
			}
		} catch (EOFException ex) {
			delete(sDir);
			throw new CorruptedArchiveException("Corrupted archive file");
		} catch (IOException ex) {
			delete(sDir);
			throw ex;
		}
		return entries;
	}

	/**
	 * Create a {@link FileDesc} for the specified {@link FileItem}
	 */
	private FileDesc createFileDesc(FileItem item) {
		return new FileDesc(this, item);
	}

	/**
	 * Create a {@link FileDesc} for the specified name
	 */
	private FileDesc createFileDesc(String sName) {
		return new FileDesc(this, sName);
	}

	/**
	 * Create a {@link FileDesc} for the specified {@link File}
	 */
	private FileDesc createFileDesc(File f) {
		return new FileDesc(this, f);
	}

	public synchronized void valueBound(HttpSessionBindingEvent ev) {
		Logger.getLogger(getClass().getName()).log(Level.FINE,
				"Storage manager bound for " + ev.getName() + " in "
						+ ev.getSession().getId());
	}

	/**
	 * Only logs; files in storage are not deleted when the session drops this object.
	 */
	public synchronized void valueUnbound(HttpSessionBindingEvent ev) {
		try {
			Logger.getLogger(getClass().getName()).log(Level.FINE,
					"Unbinding storage manager for " + ev.getName() + " in "
							+ ev.getSession().getId());

		}
		// just a safety measure
		catch (Throwable cause) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING,
					"Failure unbinding storage manager", cause);
		}
	}
}
