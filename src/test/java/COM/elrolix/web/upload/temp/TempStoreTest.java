/*
 * Checks two temporary stores, one bound to the HTTP session and one time-limited per user. They
 * are exercised through a servlet in an embedded Jetty and, for the session store, directly
 * against a proxy session. The servlet creates a resource, writes 'hello' to its file and looks
 * resources up by the returned tempstore URI. Ending the session or passing the TTL is expected to
 * delete the file and make the URI answer 404. Other tests serialize and rebind a namespace,
 * passivate a manager, race two first acquisitions and run the static cleanup over an undeletable
 * file.
 */
package COM.elrolix.web.upload.temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionEvent;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import COM.elrolix.EmbeddedJetty;

public class TempStoreTest {

	/**
	 * Without "uri": stores a file in a new resource and answers its URI and file. With "uri": answers
	 * that resource's content (404 when unknown), or ends the session for uri=end.
	 */
	public static class StoreServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Both mappings share this servlet. The servlet path picks the TTL store for user1 or
			// the store of the caller's session, and getSession creates a session when the request
			// has none.
			boolean bTTL = req.getServletPath().equals("/ttl");
			TemporaryStorageManager<?> store = bTTL ? TTLStore.acquireInstance(getServletContext(), "user1")
					: HttpSessionTempStore.acquireInstance(req.getSession());
			String sURI = req.getParameter("uri");
			if (sURI == null) {
				// The ttl parameter must be present on /ttl, since Long.parseLong throws on a
				// missing or non-numeric value.
				UniqueResource res = bTTL ? ((TTLStorageManager) store).acquireResource("downloads", "a b.txt", Long.parseLong(req.getParameter("ttl")))
						: store.acquireResource("orders", "label.txt");
				Files.write(res.getFile().toPath(), "hello".getBytes(StandardCharsets.UTF_8));
				// Three lines: the URI, the file path and the TTL, which is -1 for a resource that
				// carries none.
				resp.getWriter().print(res.getURI() + "\n" + res.getFile() + "\n" + (res instanceof TTLUniqueResource ? ((TTLUniqueResource) res).getTTL() : -1));
			} else if (sURI.equals("end")) {
				req.getSession().invalidate();
			} else try {
				// An IllegalArgumentException from the lookup becomes a 404, which the tests read
				// as an unknown or expired URI.
				resp.getWriter().print(new String(Files.readAllBytes(store.findResourceFile(sURI).toPath()), StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				resp.sendError(404, e.getMessage());
			}
		}
	}

	static EmbeddedJetty jetty;

	@BeforeClass
	public static void start() throws Exception {
		// SESSIONS turns on the session handler the session store depends on. The two init
		// parameters bound each requested TTL, here to 300 through 60000 ms.
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.setContextPath("/app");
		ctx.setInitParameter("ttlstore-ttl-min", "300");
		ctx.setInitParameter("ttlstore-ttl-max", "60000");
		// Registered as listeners so the container tells both stores of lifecycle events, such as
		// the session ending at uri=end.
		ctx.addEventListener(new HttpSessionTempStore());
		ctx.addEventListener(new TTLStore());
		ctx.addServlet(StoreServlet.class, "/session");
		ctx.addServlet(StoreServlet.class, "/ttl");
		jetty = new EmbeddedJetty(ctx);
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.close();
	}

	static String find(String sPath, String sURI, Map<String, String> headers) throws IOException {
		// The URI holds ':', '/', ';' and perhaps '%20', so it is URL-encoded. A non-200 status
		// comes back as its number, so callers compare one string.
		EmbeddedJetty.Reply reply = jetty.send("GET", sPath + "?uri=" + URLEncoder.encode(sURI, "UTF-8"), headers, null);
		return reply.status == 200 ? reply.body : String.valueOf(reply.status);
	}

	@Test
	public void sessionResourceIsFoundByURIUntilTheSessionEnds() throws Exception {
		EmbeddedJetty.Reply reply = jetty.get("/app/session");
		// Only the name=value part of Set-Cookie is sent back. A request without it gets a new
		// session whose store does not know the URI, hence the 404 below.
		Map<String, String> cookie = Collections.singletonMap("Cookie", reply.header("Set-Cookie").split(";")[0]);
		String[] vsStored = reply.body.split("\n");
		// The test expects the namespace, the file name and ';1' for the first resource in a new
		// session.
		assertEquals("tempstore://orders/label.txt;1", vsStored[0]);
		assertEquals("hello", find("/app/session", vsStored[0], cookie));
		assertEquals("404", find("/app/session", vsStored[0], null));

		jetty.send("GET", "/app/session?uri=end", cookie, null);
		// Invalidating the session is expected to delete the file at once.
		assertFalse(new File(vsStored[1]).exists());
	}

	@Test
	public void ttlResourceIsGoneAfterItsTTL() throws Exception {
		// A TTL of 1 is clamped up to the 300 ms minimum, and the space in the file name shows as
		// %20 in the URI.
		String[] vsStored = jetty.get("/app/ttl?ttl=1").body.split("\n");
		assertTrue(vsStored[0], vsStored[0].matches("tempstore://downloads/a%20b\\.txt;\\d+"));
		assertEquals("hello", find("/app/ttl", vsStored[0], null));

		// Sleeping past 300 ms lets the resource expire, but its file goes only on a poller pass.
		Thread.sleep(400);
		// cut the poller's one-minute sleep short for a clean-up pass now
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("TTLStoreFactory-Poller"))
				t.interrupt();
		// Waits up to about five seconds (50 polls of 100 ms) for the poller to delete the file.
		for (int c = 0; c < 50 && new File(vsStored[1]).exists(); c++)
			Thread.sleep(100);
		assertFalse(new File(vsStored[1]).exists());
		assertEquals("404", find("/app/ttl", vsStored[0], null));
	}

	/** A TTL is clamped into [ttlstore-ttl-min, ttlstore-ttl-max]; -1 never expires. */
	@Test
	public void ttlIsClampedIntoTheConfiguredRange() throws Exception {
		// A day's TTL is expected to come back at no more than the 60000 maximum. The assertion
		// also accepts values somewhat below each bound, down to 50000 here and 100 for the
		// minimum.
		long nTTL = Long.parseLong(jetty.get("/app/ttl?ttl=86400000").body.split("\n")[2]);
		assertTrue(String.valueOf(nTTL), nTTL > 50000 && nTTL <= 60000);
		nTTL = Long.parseLong(jetty.get("/app/ttl?ttl=1").body.split("\n")[2]);
		assertTrue(String.valueOf(nTTL), nTTL > 100 && nTTL <= 300);
		// -1 passes through unclamped.
		assertEquals("-1", jetty.get("/app/ttl?ttl=-1").body.split("\n")[2]);
	}

	/** A session with its attributes in a map, telling bound listeners; getAttribute takes 200 ms, so callers overlap. */
	static HttpSession session(String sID) {
		// A concurrent map, since two threads read and write these attributes at once in
		// concurrentFirstRequestsShareOneManager.
		Map<String, Object> attrs = new ConcurrentHashMap<String, Object>();
		ServletContext ctx = (ServletContext) Proxy.newProxyInstance(TempStoreTest.class.getClassLoader(),
				new Class<?>[] { ServletContext.class }, (p, m, a) -> m.getName().equals("getServletContextName") ? "proxy-test" : null);
		return (HttpSession) Proxy.newProxyInstance(TempStoreTest.class.getClassLoader(), new Class<?>[] { HttpSession.class }, (p, m, a) -> {
			if (m.getName().equals("getAttribute")) {
				Object value = attrs.get(a[0]);
				// The delay widens the gap between reading and binding the attribute, so two first
				// acquisitions overlap.
				Thread.sleep(200);
				return value;
			} else if (m.getName().equals("setAttribute")) {
				// setAttribute casts the value and calls valueBound, so only binding listeners can
				// be stored in this session.
				attrs.put((String) a[0], a[1]);
				((HttpSessionBindingListener) a[1]).valueBound(new HttpSessionBindingEvent((HttpSession) p, (String) a[0], a[1]));
			}
			// All other methods return null and have no effect.
			return m.getName().equals("getId") ? sID : m.getName().equals("getServletContext") ? ctx : null;
		});
	}

	/** Re-bound after deserialization or passivation, each resource keeps its own file. */
	@Test
	public void resourcesKeepTheirFilesWhenReBound() throws Exception {
		HttpSession sess = session("rebound");
		HttpSessionTempStoreManager store = (HttpSessionTempStoreManager) new HttpSessionTempStoreFactory().acquireInstance(sess);
		// Two resources with the same namespace and name get distinct files, numbered 1 and 2.
		File f1 = store.acquireResource("orders", "label.txt").getFile(), f2 = store.acquireResource("orders", "label.txt").getFile();
		Files.write(f1.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(store.acquireNamespace("orders"));
		}
		StorageNamespace<?> copy = (StorageNamespace<?>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// The deserialized namespace is handed its manager through DI before its resources are
		// read.
		copy.DI(store);
		assertEquals(f1, copy.getResource(1).getFile());
		assertEquals(f2, copy.getResource(2).getFile());
		// passivation deletes the files; activated again, the two resources still have two files
		store.sessionWillPassivate(new HttpSessionEvent(sess));
		// After activation, the second resource's URI still resolves to its own file rather than
		// the first one's.
		store.sessionDidActivate(new HttpSessionEvent(sess));
		assertEquals(f2, store.findResourceFile("tempstore://orders/label.txt;2"));
		store.destroy();
	}

	/** Two first requests at once on one session get the same manager. */
	@Test
	public void concurrentFirstRequestsShareOneManager() throws Exception {
		HttpSession sess = session("twice");
		HttpSessionTempStoreFactory factory = new HttpSessionTempStoreFactory();
		// Both calls sleep 200 ms in getAttribute, so each is likely to find no manager yet, and
		// the factory must settle on one.
		FutureTask<TemporaryStorageManager> other = new FutureTask<TemporaryStorageManager>(() -> factory.acquireInstance(sess));
		new Thread(other).start();
		TemporaryStorageManager store = factory.acquireInstance(sess);
		assertSame(store, other.get());
		store.destroy();
	}

	static boolean chattr(String sFlag, File f) throws InterruptedException {
		try {
			// Exit code 0 means the flag was set. A missing chattr raises IOException and counts
			// as false, which skips the test.
			return new ProcessBuilder("chattr", sFlag, f.getPath()).start().waitFor() == 0;
		} catch (IOException e) {
			return false;
		}
	}

	/** cleanup ends, leaving what it cannot delete, when a file in a subdirectory cannot be deleted. */
	@Test
	public void cleanupEndsWhenAFileCannotBeDeleted() throws Exception {
		// The file lies two directories below tempstore/cleanup-test, so cleanup must descend into
		// subdirectories to reach it.
		File f = new File(System.getProperty("java.io.tmpdir"), "tempstore/cleanup-test/id1/orders/label.txt");
		f.getParentFile().mkdirs();
		f.createNewFile();
		Assume.assumeTrue("needs chattr +i", chattr("+i", f)); // not even root deletes an immutable file
		// Cleanup runs in its own thread so that a hang shows up as a join timeout rather than a
		// stalled test.
		Thread cleanup = new Thread(() -> TemporaryStorageManager.cleanup("cleanup-test"));
		try {
			cleanup.start();
			cleanup.join(3000);
			assertFalse("cleanup still running", cleanup.isAlive());
			assertTrue(f.exists());
		} finally {
			// Clearing the flag and joining in finally leave nothing undeletable behind, even when
			// an assertion fails.
			chattr("-i", f);
			cleanup.join();
		}
		// With the flag cleared, a second pass removes the file and its directory.
		TemporaryStorageManager.cleanup("cleanup-test");
		assertFalse(f.getParentFile().exists());
	}
}
