package COM.elrolix.webservices.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import COM.elrolix.fmeserver.api.FMEServer;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.web.conn.IConnectionConfig;
import COM.elrolix.web.conn.IConnectionInstance;
import COM.elrolix.web.conn.ServerSessions;

public class FMEServerConnectionMgrTest {

	static IFMEServerConnectionInfo info(String sUser, String sPassword) {
		return FMEServer.createServerSession().createServerConnectionInfo("localhost", 7071, sUser, sPassword);
	}

	@Test
	public void pooledSessionsAreHandedOutAgain() throws Exception {
		FMEServerConnectionMgr mgr = new FMEServerConnectionMgr(60);
		try {
			IFMEServerSession session = mgr.checkOut(info("author", "quill-42"), null);
			mgr.checkIn(session);
			assertSame(session, mgr.checkOut(info("author", "quill-42"), null));
			mgr.checkIn(session);
			// another user or other directives get another session
			IFMEServerSession other = mgr.checkOut(info("editor", "ink-17"), null);
			assertEquals("editor", other.getIdentity().getUserName());
			assertNotSame(session, mgr.checkOut(info("author", "quill-42"), Collections.singletonMap("CLIENT_ID", "x")));
			assertSame(session, mgr.checkOut(info("author", "quill-42"), null));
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
			session.getProperty("SESSION_PROP_ISALIVE");
			fail();
		} catch (FMEServerException expected) {
		}
		assertNotSame(session, mgr.checkOut(info("author", "quill-42"), null));
		mgr.checkIn(null);
	}

	/** A connection that only tells whether it was disconnected. */
	static class Conn implements IConnectionInstance {
		volatile boolean bClosed;
		public void disconnect() { bClosed = true; }
		public boolean ping() { return true; }
		public boolean equivalent(IConnectionInstance other) { return true; }
		public IConnectionConfig<Conn> getConfig() { return null; }
	}

	/** The pool's cleaning, run all the while, never closes a connection that acquire hands out. */
	@Test
	public void cleaningNeverClosesAConnectionBeingHandedOut() throws Exception {
		final ServerSessions<Conn, IConnectionConfig<Conn>> pool = new ServerSessions<Conn, IConnectionConfig<Conn>>(
				nChannelID -> new Conn(), 60000, 60000);
		final AtomicBoolean bStop = new AtomicBoolean();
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
				assertTrue("closed at " + c, !pool.acquire().bClosed);
			}
		} finally {
			Thread.currentThread().setName(sName);
			bStop.set(true);
			cleaner.join();
			pool.destroy();
		}
	}
}
