/*
 * Exercises the pooling of job-server sessions at three levels. The first is
 * FMEServerConnectionMgr's check-out and check-in. The second is the ServerSessions pool while its
 * cleaning runs on another thread. The third is ConnectionManager moving a session's pool between
 * HTTP sessions with freeze and migrate. The servlet objects these need are dynamic proxies that
 * hold only attributes, so the connection code runs without a container.
 */
package COM.elrolix.webservices.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

import COM.elrolix.fmeserver.api.FMEServer;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.conn.IConnectionConfig;
import COM.elrolix.web.conn.IConnectionInstance;
import COM.elrolix.web.conn.ServerSessions;
import COM.elrolix.webservices.security.BasicCredential;

public class FMEServerConnectionMgrTest {

	/**
	 * Each call builds a new connection-info object for localhost:7071, so every check-out below
	 * passes a fresh one and the manager has to match sessions by user and password, not by object
	 * identity.
	 */
	static IFMEServerConnectionInfo info(String sUser, String sPassword) {
		return FMEServer.createServerSession().createServerConnectionInfo("localhost", 7071, sUser, sPassword);
	}

	@Test
	public void pooledSessionsAreHandedOutAgain() throws Exception {
		// With 60 the manager keeps checked-in sessions for reuse; the test with 0 shows check-in
		// disconnecting instead.
		FMEServerConnectionMgr mgr = new FMEServerConnectionMgr(60);
		try {
			IFMEServerSession session = mgr.checkOut(info("author", "quill-42"), null);
			mgr.checkIn(session);
			assertSame(session, mgr.checkOut(info("author", "quill-42"), null));
			mgr.checkIn(session);
			// another user or other directives get another session
			IFMEServerSession other = mgr.checkOut(info("editor", "ink-17"), null);
			assertEquals("editor", other.getIdentity().getUserName());
			// The same user with a CLIENT_ID directive gets a different session, and the next line
			// shows the pooled one still waits for plain check-outs.
			assertNotSame(session, mgr.checkOut(info("author", "quill-42"), Collections.singletonMap("CLIENT_ID", "x")));
			assertSame(session, mgr.checkOut(info("author", "quill-42"), null));
			// The pooled session is still connected after being handed out three times.
			assertEquals("true", session.getProperty("SESSION_PROP_ISALIVE"));
		} finally {
			mgr.shutdown();
		}
	}

	@Test
	public void withoutExpiryCheckInDisconnects() throws Exception {
		FMEServerConnectionMgr mgr = new FMEServerConnectionMgr(0);
		IFMEServerSession session = mgr.checkOut(info("author", "quill-42"), null);
		mgr.checkIn(session);
		try {
			// After check-in with 0 the session is disconnected, so any call on it must throw.
			session.getProperty("SESSION_PROP_ISALIVE");
			fail();
		} catch (FMEServerException expected) {
		}
		assertNotSame(session, mgr.checkOut(info("author", "quill-42"), null));
		// Checking in null is expected to pass without an exception.
		mgr.checkIn(null);
	}

	/** A connection that only tells whether it was disconnected. */
	static class Conn implements IConnectionInstance {
		/**
		 * Set by whichever thread disconnects the connection and read by the test thread, hence
		 * volatile.
		 */
		volatile boolean bClosed;
		public void disconnect() { bClosed = true; }
		public boolean ping() { return true; }
		/**
		 * equivalent always answers true and getConfig null; the test needs nothing more from a
		 * connection.
		 */
		public boolean equivalent(IConnectionInstance other) { return true; }
		public IConnectionConfig<Conn> getConfig() { return null; }
	}

	/** The pool's cleaning, run all the while, never closes a connection that acquire hands out. */
	@Test
	public void cleaningNeverClosesAConnectionBeingHandedOut() throws Exception {
		final ServerSessions<Conn, IConnectionConfig<Conn>> pool = new ServerSessions<Conn, IConnectionConfig<Conn>>(
				nChannelID -> new Conn(), 60000, 60000);
		final AtomicBoolean bStop = new AtomicBoolean();
		// Calls clean in a tight loop until the flag is set, so cleaning overlaps as many acquire
		// calls as possible.
		Thread cleaner = new Thread(() -> {
			while (!bStop.get())
				pool.clean();
		});
		cleaner.start();
		String sName = Thread.currentThread().getName();
		try {
			// each new thread name makes a new entry
			for (int c = 0; c < 500; c++) {
				Thread.currentThread().setName("acquirer " + c);
				// A connection returned by acquire must not already be marked closed; the index in
				// the message tells which iteration failed.
				assertTrue("closed at " + c, !pool.acquire().bClosed);
			}
		} finally {
			// Restores the thread name, then stops the cleaner and joins it before destroy, so
			// clean never runs against a destroyed pool.
			Thread.currentThread().setName(sName);
			bStop.set(true);
			cleaner.join();
			pool.destroy();
		}
	}

	/** A servlet context, session or request that keeps attributes, gives ctx as its context and sess as its session. */
	static <T> T stub(Class<T> type, final ServletContext ctx, final HttpSession sess) {
		// Each proxy has its own attribute map, so a context, a session and a request never share
		// attributes.
		final Map<Object, Object> attrs = new HashMap<Object, Object>();
		return type.cast(Proxy.newProxyInstance(FMEServerConnectionMgrTest.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> {
					// Only these five methods are answered; any other call throws, so the test
					// fails at once if the code under test needs more of the servlet API.
					switch (method.getName()) {
					case "getAttribute":
						return attrs.get(args[0]);
					case "setAttribute":
						return attrs.put(args[0], args[1]);
					case "removeAttribute":
						return attrs.remove(args[0]);
					case "getServletContext":
						return ctx;
					case "getSession":
						return sess;
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				}));
	}

	/** Two requests at once each freeze their session's pool and migrate it onto their new session. */
	@Test
	public void concurrentFreezeAndMigrateKeepEachPoolWithItsUser() throws Exception {
		final ServletContext ctx = stub(ServletContext.class, null, null);
		ConnectionManager mgr = ConnectionManager.createInstance(ctx, "localhost", 7071, 60000, 600000, "tests", null);
		HttpSession a = stub(HttpSession.class, ctx, null), a2 = stub(HttpSession.class, ctx, null);
		final HttpSession b = stub(HttpSession.class, ctx, null), b2 = stub(HttpSession.class, ctx, null);
		// Each user gets a connection on their own HTTP session first, so there is a pool to
		// freeze and move.
		IFMEServerSession author = mgr.acquireConnection(a, new BasicCredential("author", "quill-42")).getServer();
		IFMEServerSession editor = mgr.acquireConnection(b, new BasicCredential("editor", "ink-17")).getServer();
		try {
			ConnectionManager.freeze(stub(HttpServletRequest.class, ctx, a));
			// The second request freezes and migrates b entirely on another thread while a stays
			// frozen, and get() waits for it before a is migrated, so both freezes overlap.
			FutureTask<Void> other = new FutureTask<Void>(() -> {
				ConnectionManager.freeze(stub(HttpServletRequest.class, ctx, b));
				ConnectionManager.migrate(stub(HttpServletRequest.class, ctx, b), b2);
				return null;
			});
			new Thread(other).start();
			other.get();
			ConnectionManager.migrate(stub(HttpServletRequest.class, ctx, a), a2);
			// The sessions reached through the new HTTP sessions must be the very ones each user
			// acquired.
			assertSame(author, ConnectionManager.getServer(stub(HttpServletRequest.class, ctx, a2), ctx));
			assertSame(editor, ConnectionManager.getServer(stub(HttpServletRequest.class, ctx, b2), ctx));
		} finally {
			// All four HTTP sessions are cleaned up, whichever of them the pools ended on.
			for (HttpSession sess : new HttpSession[] { a, a2, b, b2 })
				mgr.destroySeverSessions(sess);
		}
	}
}
