package COM.elrolix.web;

import COM.elrolix.utility.ds.IteratorEnumerationAdapter;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Subclass of HTTPRequest that permits parsing from files and multipart form
 * data.
 */
public class FileHttpRequest extends ArtificialHttpRequest {

	private final List<FileItem> list_;
	private final long tStart_;
	private final long tEnd_;
	private final HttpServletRequest original_;

	/**
	 * Constructor using the default temporary file location.
	 *
	 * @param request
	 *            input request
	 * @throws FileUploadException
	 *             IOException during parse
	 */
	public FileHttpRequest(HttpServletRequest request) throws FileUploadException {
		this(request, null);
	}

	/**
	 * Can specify path.
	 *
	 * @param request
	 *            HttpServletRequest to wrap
	 * @param sFileDir
	 *            temporary file dir
	 * @throws FileUploadException
	 *             IOException during parse
	 */
	public FileHttpRequest(HttpServletRequest request, String sFileDir) throws FileUploadException {
		super(request);
		original_ = request;
		tStart_ = System.currentTimeMillis();
		DiskFileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload sfu = new ServletFileUpload(factory);
		if (sFileDir != null)
			factory.setRepository(new File(sFileDir));
		// Form fields without a charset of their own take the request's, else UTF-8 as browsers send.
		if (request.getCharacterEncoding() != null)
			factory.setDefaultCharset(request.getCharacterEncoding());
		else
			factory.setDefaultCharset("UTF-8");
		// parseRequest reads the whole request body, so the original request's input stream cannot
		// be read again after this.
		list_ = sfu.parseRequest(request);
		Logger logger = Logger.getLogger(FileHttpRequest.class.getName());
		// The explicit iterator is needed because items are removed from the list while it is
		// being walked.
		for (Iterator<FileItem> it = list_.iterator(); it.hasNext();) {
			FileItem item = it.next();
			logger.log(Level.FINE, item.getName() + " / " + item.getFieldName() + ", " + item.getContentType());
			// Plain form fields become parameters and leave the list, their temporary files deleted,
			// so after construction list_ holds only file items.
			if (item.isFormField()) {
				add(item.getFieldName(), item.getString());
				item.delete();
				it.remove();
			} else {
				// A file input submitted with no file chosen arrives with an empty name and is
				// dropped here.
				if (item.getName().equals(""))
					it.remove();
			}
		}
		tEnd_ = System.currentTimeMillis();
	}
	/**
	 * Parsed multipart values take precedence, and the wrapped request is consulted only for names
	 * that were not parsed, such as query-string parameters.
	 */
	public String[] getParameterValues(String name) {
		String[] values = super.getParameterValues(name);
		if (values == null)
			return original_.getParameterValues(name);
		return values;
	}

	public String getParameter(String name) {
		String parameter = super.getParameter(name);
		if (parameter == null)
			return original_.getParameter(name);
		return parameter;
	}

	/**
	 * A new map is built on each call. Parsed values overwrite original entries of the same name,
	 * while insertion order keeps the original names first.
	 */
	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> map = super.getParameterMap();
		Map<String, String[]> mapOrig = original_.getParameterMap();
		if (mapOrig != null) {
			Map<String, String[]> mapNew = new LinkedHashMap<String, String[]>(mapOrig);
			mapNew.putAll(map);
			return mapNew;
		}
		return map;
	}

	/**
	 * A name present in both sources is returned once, because the set drops duplicates; original
	 * names come first.
	 */
	public Enumeration<String> getParameterNames() {
		Enumeration<String> names = super.getParameterNames();
		Enumeration<String> namesOrig = original_.getParameterNames();
		if (namesOrig != null) {
			// must iterate. This is rather inefficient of memory but
			// efficient of code volume
			Set<String> setNames = new LinkedHashSet<String>();
			while (namesOrig.hasMoreElements())
				setNames.add(namesOrig.nextElement());
			while (names.hasMoreElements())
				setNames.add(names.nextElement());
			return new IteratorEnumerationAdapter<String>(setNames.iterator());
		}
		return names;
	}

	/**
	 * Tests a request to see if it is a multipart request
	 *
	 * @param request
	 *            HTTPRequest to test
	 * @return true if multipart request, false if not
	 */
	public static boolean isMultipartContent(HttpServletRequest request) {
		return ServletFileUpload.isMultipartContent(request);
	}

	/**
	 * Get the start time.
	 *
	 * @return start time as Date
	 */
	public Date getStartTime() {
		return new Date(tStart_);
	}

	/**
	 * Get the completion time.
	 *
	 * @return end time.
	 */
	public Date getEndTime() {
		return new Date(tEnd_);
	}

	/**
	 * Get the time taken parsing.
	 *
	 * @return time in milliseconds to parse.
	 */
	public long getDuration() {
		return tEnd_ - tStart_;
	}

	/**
	 * Access the parsed files.
	 *
	 * @return List of FileItem objects.
	 */
	public Collection<FileItem> getFiles() {
		return list_;
	}
}
