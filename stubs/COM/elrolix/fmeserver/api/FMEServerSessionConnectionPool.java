/*
 * Stand-in for the job server's client API, which can't be had: only the members this library
 * calls, answered by the in-process server in this folder (StandInServer).
 */
package COM.elrolix.fmeserver.api;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import COM.elrolix.utility.MessageLogger;

/**
 * Keeps idle, logged-in sessions per connection info and directives and hands them out again; a
 * daemon thread disconnects those idle for longer than the expiry.
 */
public class FMEServerSessionConnectionPool {

	private static final class Idle {
		final IFMEServerSession session_;
		final long since_ = System.currentTimeMillis();

		Idle(IFMEServerSession session) {
			session_ = session;
		}
	}

	private final long expiryMillis_;
	private final Map<List<Object>, Deque<Idle>> idle_ = new HashMap<>();
	private final Thread cleanUp_;

	/** The logger is not used by the stand-in. */
	public FMEServerSessionConnectionPool(long nExpirySeconds, MessageLogger logger) {
		expiryMillis_ = nExpirySeconds * 1000L;
		cleanUp_ = new Thread(this::cleanUp, "FMEServerSessionConnectionPool clean-up");
		cleanUp_.setDaemon(true);
		cleanUp_.start();
	}

	private static List<Object> key(IFMEServerConnectionInfo info, Map<String, String> directives) {
		return Arrays.asList(info, directives == null ? Collections.emptyMap() : new HashMap<>(directives));
	}

	/** An idle session of that info and directives, else a new one logged in with them. */
	public IFMEServerSession checkOut(IFMEServerConnectionInfo info, Map<String, String> directives) throws FMEServerException {
		final List<Object> key = key(info, directives);
		IFMEServerSession session = null;
		synchronized (idle_) {
			final Deque<Idle> queue = idle_.get(key);
			if (queue != null) {
				session = queue.pop().session_;
				if (queue.isEmpty())
					idle_.remove(key);
			}
		}
		if (session == null) {
			session = FMEServer.createServerSession();
			session.init(info, directives);
		}
		return session;
	}

	/** Keeps the session idle under the info and directives it was logged in with; null is ignored. */
	public void checkIn(IFMEServerSession session) {
		if (session == null)
			return;
		final List<Object> key = key(session.getServerConnectionInfo(), ((StandInSession) session).directives_);
		synchronized (idle_) {
			idle_.computeIfAbsent(key, k -> new ArrayDeque<>()).push(new Idle(session));
		}
	}

	public void stopCleanUpThread() {
		cleanUp_.interrupt();
	}

	private void cleanUp() {
		try {
			while (true) {
				Thread.sleep(Math.max(1L, Math.min(expiryMillis_, 1000L)));
				final List<IFMEServerSession> expired = new ArrayList<>();
				synchronized (idle_) {
					for (Iterator<Deque<Idle>> itQueue = idle_.values().iterator(); itQueue.hasNext();) {
						final Deque<Idle> queue = itQueue.next();
						for (Iterator<Idle> it = queue.iterator(); it.hasNext();) {
							final Idle idle = it.next();
							if (System.currentTimeMillis() - idle.since_ >= expiryMillis_) {
								expired.add(idle.session_);
								it.remove();
							}
						}
						if (queue.isEmpty())
							itQueue.remove();
					}
				}
				for (IFMEServerSession session : expired) {
					try {
						session.disconnect();
					} catch (FMEServerException ex) {
						// gone already
					}
				}
			}
		} catch (InterruptedException ex) {
			// stopped
		}
	}
}
