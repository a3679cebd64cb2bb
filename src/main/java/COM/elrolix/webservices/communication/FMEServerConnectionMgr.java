/*
 * Hands out server sessions, either from a shared connection pool or as fresh sessions that are
 * created on check-out and disconnected on check-in. The pool exists only after
 * initConnectionPools receives a positive expiry. The no-argument constructor never creates it, so
 * that manager always uses direct sessions. Each checkOut should be paired with a checkIn on the
 * same manager, and shutdown stops the pool's cleanup thread.
 */
package COM.elrolix.webservices.communication;

import COM.elrolix.fmeserver.api.FMEServer;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerSessionConnectionPool;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.utility.MessageLogger;

import java.util.Map;

public class FMEServerConnectionMgr {

	public static final String kServletContextIdentifier = "FMEConnectionManager";
	
	public enum SessionType {
		CORE,
		SCHEDULER,
		NOTIFICATION_MANAGER,
		RELAYER_MANAGER,
		CONFIGURATION_MANAGER,
		MOUNT_POINT_MANAGER,
		CLEANUP,
		NAMED_CONNECTION
	}

	public FMEServerConnectionMgr() {
	}

	/**
	 * Delegates with a null logger, which is passed straight on to the pool.
	 */
	public FMEServerConnectionMgr(long connectionExpiryInSeconds) {
		this(connectionExpiryInSeconds, null);
	}

	public FMEServerConnectionMgr(long connectionExpiryInSeconds,
			MessageLogger msgLogger) {
		initConnectionPools(connectionExpiryInSeconds, msgLogger);
	}

	/**
	 * An expiry of 0 or less creates no pool, so a new manager stays in direct-session mode; an
	 * existing pool_ is left as it was.
	 */
	public synchronized void initConnectionPools(
			long connectionExpiryInSeconds, MessageLogger msgLogger) {
		// Connection expiry is used to determine if the pools should be disabled (when not positive).
		if (connectionExpiryInSeconds > 0) {
			pool_ = new FMEServerSessionConnectionPool(connectionExpiryInSeconds, msgLogger);
		}
	}

	public IFMEServerSession checkOut(IFMEServerConnectionInfo connectionInfo,
			Map<String, String> directives) throws FMEServerException {
		if (pool_ != null) {
			return checkOutPooledSession(connectionInfo, directives);
		} else {
			// Without a pool, every check-out builds and initializes a brand-new session, so
			// nothing is reused between calls.
			return createSession(connectionInfo, directives);
		}
	}

	public void checkIn(IFMEServerSession session) {
		if (pool_ != null) {
			checkInPooledSession(session);
		} else {
			// Without a pool, check-in ends the session outright; a session used after this is
			// already disconnected.
			destroySession(session);
		}
	}

	public void shutdown() {
		if (pool_ != null) {
			pool_.stopCleanUpThread();
		}
	}

	private IFMEServerSession checkOutPooledSession(IFMEServerConnectionInfo connectionInfo,
			Map<String, String> directives) throws FMEServerException {
		return (IFMEServerSession)pool_.checkOut(connectionInfo, directives);
	}

	private void checkInPooledSession(IFMEServerSession session) {
		pool_.checkIn(session);
	}

	private IFMEServerSession createSession(IFMEServerConnectionInfo connectionInfo,
			Map<String, String> directives) throws FMEServerException {
		IFMEServerSession serverSession = FMEServer.createServerSession();
		serverSession.init(connectionInfo, directives);
		return serverSession;
	}

	/**
	 * A null session is ignored, and disconnect failures are dropped so that check-in never
	 * throws.
	 */
	private void destroySession(IFMEServerSession session) {
		if (session != null) {
			try {
				session.disconnect();
			} catch (FMEServerException e) {
				// Swallow the exception, there is nothing we can do about it.
			}
		}
	}

	/**
	 * Null means pooling is disabled; checkOut, checkIn and shutdown all branch on it.
	 */
	private FMEServerSessionConnectionPool pool_;
}
