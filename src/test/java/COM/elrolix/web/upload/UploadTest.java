package COM.elrolix.web.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import COM.elrolix.EmbeddedJetty;
import COM.elrolix.web.FileHttpRequest;

public class UploadTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** Stores the uploaded files in the session's store, extracts zips, lists the store. */
	public static class UploadServlet extends HttpServlet {
		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			try {
				FileHttpRequest freq = new FileHttpRequest(req);
				// The store lives under the temporary root and is keyed by the session id.
				StoreManager store = StoreManager.acquire(tmp.getRoot().getPath(), "UTF-8", req.getSession().getId());
				req.getSession().setAttribute("store", store);
				for (StoreManager.FileDesc f : store.populate(freq.getFiles()))
					if (f.getType() == FileEx.FileType.ZipFile)
						store.extract(f, "unzipped");
				// Sorted so the listed paths come out in a fixed order.
				TreeSet<String> stored = new TreeSet<String>();
				for (Iterator<StoreManager.FileDesc> it = store.files(); it.hasNext();)
					stored.add(it.next().getRelativePath());
				resp.setCharacterEncoding("UTF-8");
				// mode comes from the query string and title from the form. The file count leaves
				// out the empty file input.
				resp.getWriter().print(freq.getParameter("title") + " " + freq.getParameter("mode") + " "
						+ freq.getFiles().size() + " " + stored);
			} catch (Exception e) {
				// Any failure is wrapped, so it reaches the client as a server error.
				throw new ServletException(e);
			}
		}
	}

	static byte[] zip() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// A trailing "/" makes "sub/" a directory entry, which gets no content.
			for (String sName : new String[] { "a.txt", "sub/", "sub/b.txt" }) {
				zip.putNextEntry(new ZipEntry(sName));
				if (!sName.endsWith("/"))
					zip.write(sName.getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	static void part(ByteArrayOutputStream body, String sDisposition, byte[] content) throws IOException {
		// The boundary must match the one in the request's content type. Only file parts carry a
		// Content-Type.
		body.write(("--XyZ\r\nContent-Disposition: form-data; " + sDisposition + "\r\n"
				+ (sDisposition.contains("filename") ? "Content-Type: application/octet-stream\r\n" : "") + "\r\n")
						.getBytes(StandardCharsets.UTF_8));
		body.write(content);
		// The CRLF ends the part before the next delimiter line.
		body.write("\r\n".getBytes(StandardCharsets.UTF_8));
	}

	/** Ends the body and posts it to the upload servlet, the content type followed by sTypeParams. */
	static String upload(ByteArrayOutputStream body, String sTypeParams) throws Exception {
		// The closing delimiter has two trailing dashes.
		body.write("--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		// SESSIONS is needed because the servlet calls getSession().
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.addServlet(UploadServlet.class, "/upload");
		try (EmbeddedJetty jetty = new EmbeddedJetty(ctx)) {
			return jetty.send("POST", "/upload?mode=q", Collections.singletonMap("Content-Type",
					"multipart/form-data; boundary=XyZ" + sTypeParams), body.toByteArray()).body;
		}
	}

	@Test
	public void storesUploadAndExtractsZip() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		part(body, "name=\"title\"", "Maps".getBytes(StandardCharsets.UTF_8));
		part(body, "name=\"none\"; filename=\"\"", new byte[0]); // a file input left empty
		// A Windows path as filename; the assertion expects it stored as data.zip.
		part(body, "name=\"data\"; filename=\"C:\\dir\\data.zip\"", zip());
		// files() gives regular files only, not the "unzipped" and "unzipped/sub" directories
		assertEquals("Maps q 1 [data.zip, unzipped/a.txt, unzipped/sub/b.txt]", upload(body, ""));
	}

	/** Form fields are decoded with the request's character encoding when it has one, else UTF-8. */
	@Test
	public void formFieldsUseTheRequestEncoding() throws Exception {
		// Once with an explicit charset and once without; both must give Zürich.
		for (String sTypeParams : new String[] { "; charset=UTF-8", "" }) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			part(body, "name=\"title\"", "Z\u00fcrich".getBytes(StandardCharsets.UTF_8));
			assertEquals("Z\u00fcrich q 0 []", upload(body, sTypeParams));
		}
	}

	/** has() tells whether an item is stored without storing it. */
	@Test
	public void hasItemDoesNotStoreIt() throws Exception {
		// false marks a file item rather than a form field; the name has a directory part.
		DiskFileItem item = (DiskFileItem) new DiskFileItemFactory().createItem("data", "text/plain", false, "dir/new.txt");
		// Closing the stream completes the empty item so its content can be read.
		item.getOutputStream().close();
		StoreManager store = new StoreManager(tmp.getRoot().getPath(), "UTF-8", "has");
		assertFalse(store.has(item));
		// The file is expected as has/new.txt, without the "dir" part.
		assertFalse(new File(tmp.getRoot(), "has/new.txt").exists());
		store.populate(Collections.<FileItem> singletonList(item));
		assertTrue(store.has(item));
	}

	/** A store location given as a relative path is accepted. */
	@Test
	public void relativeStoreLocation() throws Exception {
		// The path is relative to the working directory.
		String sRelative = new File("").getAbsoluteFile().toPath().relativize(tmp.getRoot().toPath()).toString();
		// getFile("") is the store's own directory.
		assertTrue(new StoreManager(sRelative, "UTF-8", "rel").getFile("").isDirectory());
	}
}
