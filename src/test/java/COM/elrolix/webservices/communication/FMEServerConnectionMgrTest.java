package COM.elrolix.webservices.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;

import COM.elrolix.fmeserver.api.FMEServer;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerSession;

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

}
