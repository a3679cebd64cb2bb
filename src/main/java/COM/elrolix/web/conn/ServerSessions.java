/*
 * Keeps one connection instance per JVM thread for a single configuration, keyed by a name built
 * from the thread's group path and name. acquire() is the only path that adds entries: it reuses,
 * tests or rebuilds the calling thread's entry. While it builds a new one, it drops pooled entries
 * whose connections are not interchangeable with it. A daemon PoolMonitor calls clean() about
 * every minute to drop entries idle past the thread timeout. The map is guarded by LOCK, and
 * destroy() disconnects everything and stops the monitor.
 */
package COM.elrolix.web.conn;

import COM.elrolix.utility.ds.Pather;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionEvent;

/**
 * Manages FMEServer ConnectionInstances per JVM thread: <br>
 * <br>1.Identify the current Thread by its qualified name (thread group path plus thread name, made unique on collision).
 * <br>2.If the thread name appears in the internal lookup table, get the associated ConnectionInstance.
 * <br>3.If it has never been tested or not for over "testTimeout" milliseconds, try it with ConnectionInstance.ping(); <br>if failed, dispose of it.
 * <br>4.Otherwise create a new ConnectionInstance for this thread, dispose of all pooled connections that are not equivalent to it, and add it to the internal lookup table.
 * <br>5.Return this thread's ConnectionInstance and record now as the last-acquired date.
 * <br>A monitor thread regularly disposes of connections not acquired for over "threadTimeout" milliseconds.

 * @see java.lang.Thread
 * @see COM.elrolix.web.conn.ServerSessions#acquire()
 * @see COM.elrolix.web.conn.ServerSessions.Data
 */

public class ServerSessions<Inst extends IConnectionInstance, CCfg extends IConnectionConfig<Inst>> implements Serializable, HttpSessionActivationListener {
	/**
	 * One pooled entry: ties a qualified thread name and a channel id to the instance its config
	 * builds, plus the times it was last pinged and last handed out.
	 */
	private static class Data<Inst extends IConnectionInstance, CCfg extends IConnectionConfig<Inst>> {
		private Data(String name, int id, CCfg cfg) throws ConnectionException {
			name_ = name;
			id_ = id;
			cfg_ = cfg;
			this.build();
		}

		private Inst instance_;
		private CCfg cfg_;
		private final String name_;
		private final int id_;
		/**
		 * -1 means never tested, which makes acquire() ping the entry the first time it is reused.
		 */
		private long lastTest_ = -1L;
		private long lastAcquired_ = -1L;

		public String getName() {
			return name_;
		}

		public long getLastTest() {
			return lastTest_;
		}

		public long getLastAcquired() {
			return lastAcquired_;
		}

		/**
		 * The stamp set here is what clean() measures idleness against; acquire() calls this for
		 * new entries too, so clean() never sees the -1 initial value.
		 */
		public Inst acquireConnectionInstance() {
			lastAcquired_ = System.currentTimeMillis();
			return instance_;
		}

		/**
		 * Runs from the constructor, so a failing createConnection propagates out of new Data and
		 * no half-built entry can reach the pool.
		 */
		private void build() throws ConnectionException {
			instance_ = cfg_.createConnection(id_);
		}

		private boolean equivalent(ServerSessions.Data other) {
			return instance_.equivalent(other.instance_);
		}

		/**
		 * Only a successful ping moves lastTest_; a false result or a ConnectionException returns
		 * false and leaves the test clock unchanged.
		 */
		private boolean test() {
			try {
				if (!instance_.ping())
					return false;
			} catch (ConnectionException ex) {
				return false;
			}
			lastTest_ = System.currentTimeMillis();

			return true;
		}

		public void disconnect() throws ConnectionException {
			instance_.disconnect();
		}
	}

	/**
	 * Created once at class load, as a child of the loading thread's group; every PoolMonitor runs
	 * in it.
	 */
	private static final ThreadGroup MONITOR_THREAD_GROUP = new ThreadGroup(Thread.currentThread().getThreadGroup(), "Pool Monitors");

	private static class PoolMonitor extends Thread {
		private static volatile int CURRENT_THREAD_NUM = 0;

		/**
		 * Numbers start at 1; once the counter reaches Integer.MAX_VALUE it is reset so the next
		 * number is 1 again.
		 */
		private static int nextPoolMonNum() {
			if (CURRENT_THREAD_NUM >= Integer.MAX_VALUE)
				CURRENT_THREAD_NUM = 0;
			return ++CURRENT_THREAD_NUM;
		}

		public PoolMonitor(ServerSessions<?, ?> pool) {
			super(MONITOR_THREAD_GROUP, MessageFormat.format("Pool Monitor (ServerSessions) #{0}, ServerSessions object #{1}", new Object[] { Integer.valueOf(nextPoolMonNum()), Integer.toHexString(pool.hashCode()) }));
			// weak so the monitor does not keep the pool alive
			this.weakpool = new WeakReference<>(pool);
			setDaemon(true);
		}

		private final WeakReference<ServerSessions> weakpool;

		/**
		 * Sleeps 60 seconds, then cleans if the pool is still reachable. The loop ends when the
		 * weak reference has been cleared or when destroy() interrupts the sleep, and the finally
		 * block logs the exit either way.
		 */
		public void run() {
			try {
			    ServerSessions pool = null;
				do {pool = null;

				Thread.sleep(60000L);

				pool = this.weakpool.get();

				if (pool != null) {
					pool.clean();
				}
				} while (pool != null);
				return;
			} catch (InterruptedException e) {
			} finally {
				Logger.getLogger(ServerSessions.PoolMonitor.class.getName()).log(Level.INFO, MessageFormat.format("Connection pool monitor thread ''{0}'' quitting", new Object[] { getName() }));
			}
		}
	}

	/**
	 * Keyed by qualified thread name; transient, so a deserialized copy needs readResolve to get a
	 * fresh map.
	 */
	private final transient Hashtable<String, Data<Inst, CCfg>> pool_ = new Hashtable<>();

	private final transient Object LOCK = new Object();

	private final transient Thread poolmon_;
	private final transient Logger logger_;
	/**
	 * Source of channel ids for new entries; pre-incremented under LOCK in acquire(), so the first
	 * id is 1.
	 */
	private transient int sequence_;
	private final long testTimeout_;
	private final long threadTimeout_;
	private final CCfg cfg_;

	private static final Object GLOBALLOCK = new Object();

	/**
	 * Copies only the config and both timeouts; the new pool starts empty with its own monitor
	 * thread.
	 */
	public ServerSessions(ServerSessions<Inst, CCfg> copy) {
		this(copy.cfg_, copy.testTimeout_, copy.threadTimeout_);
	}

	public ServerSessions(CCfg cfg, long nTestTimeout, long nThreadTimeout) {
		this.logger_ = Logger.getLogger(ServerSessions.class.getName());

		this.testTimeout_ = nTestTimeout;
		this.threadTimeout_ = nThreadTimeout;

		this.cfg_ = cfg;
		this.sequence_ = 0;

		// Each pool starts its own monitor here, which runs until destroy() interrupts it or the
		// pool is garbage collected.
		this.poolmon_ = new PoolMonitor(this);
		this.poolmon_.start();
	}

	/**
	 * GLOBALLOCK is static, so name building is serialized across all pools. The name is the
	 * thread's group names from the root down, followed by the thread name, so the same thread
	 * normally maps to the same key on every call.
	 */
	private static String getQualifiedThreadName(Thread thread) {
		synchronized (GLOBALLOCK) {
			Logger logger = Logger.getLogger(ServerSessions.class.getName());

			String sEffectiveName = null;

			ThreadGroup thgrp = thread.getThreadGroup();

			List<String> parts = new LinkedList<>();
			List<String> listThreadNames = new ArrayList<>();
			// activeCount() is only an estimate; the loop below uses the count that enumerate()
			// actually filled.
			Thread[] active = new Thread[thgrp.activeCount()];

			StringBuffer sb = new StringBuffer();

			// Walks the array backwards and inserts at the front, so the logged text keeps
			// enumeration order.
			int n = thgrp.enumerate(active);
			while (n > 0) {
				Thread thother = active[(n - 1)];
				sb.insert(0, thother.toString());
				sb.insert(0, "\r\n\t");

				if (thother != thread) {
					listThreadNames.add(thother.getName());
				}
				n--;
			}

			logger.log(Level.FINEST, MessageFormat.format("Current active threads in group: {0}", new Object[] { sb }));

			do {
				parts.add(0, thgrp.getName());
			} while ((thgrp = thgrp.getParent()) != null);

			String sProposedName = Pather.of(parts.toArray(new String[0])).plus(thread.getName()).toRelativeString();

			// If another live thread in the group has the same name, the identity hash is appended
			// to tell them apart. The key therefore depends on which threads are alive when it is
			// computed.
			if (listThreadNames.contains(thread.getName())) {
				sEffectiveName = sProposedName + '(' + Integer.toHexString(thread.hashCode()) + ')';

				logger.log(Level.FINER, MessageFormat.format("Thread name {0} collision detected, using {1} as effective name", new Object[] { sProposedName, sEffectiveName }));
			} else {
				sEffectiveName = sProposedName;
			}

			return sEffectiveName;
		}
	}

	/**
	 * A threadTimeout of zero or less disables expiry. With 300000 ms, an entry last acquired
	 * 400000 ms ago is disconnected and removed. Removal sits in finally so a failed disconnect
	 * still drops the entry, and it goes through the iterator to avoid concurrent modification.
	 */
	public void clean() {
		log(Level.FINE, "Routinely cleaning connection pool");

		synchronized (this.LOCK) {
			boolean bChanged = false;

			Iterator<Data<Inst, CCfg>> it = pool_.values().iterator();

			while (it.hasNext()) {
				Data<Inst, CCfg> data = it.next();

				if ((this.threadTimeout_ <= 0L) || (System.currentTimeMillis() - data.getLastAcquired() <= this.threadTimeout_))
					continue;
				try {
					log(data.getName(), Level.FINE, "Connection dead or expired, disposing");
					data.disconnect();
				} catch (ConnectionException ex) {
					log(data.getName(), Level.WARNING, "Could not gracefully dispose of expired/dead connection", ex);
				} finally {
					it.remove();
					bChanged = true;
				}
			}

			if (bChanged)
				log(Level.FINE, MessageFormat.format("There are currently {0} connections in this pool", new Object[] { Integer.valueOf(this.pool_.size()) }));
		}
	}

	public CCfg getConfig() {
		return this.cfg_;
	}

	private void log(Level oLvl, String sMsg) {
		this.logger_.log(oLvl, 
				MessageFormat.format("Pool instance #{0}, configuration = {1}: ",
						new Object[] { Integer.toHexString(hashCode()),
							this.cfg_ }) + sMsg);
	}

	private void log(Level oLvl, String sMsg, Throwable ex) {
		this.logger_.log(oLvl, MessageFormat.format("Pool instance #{0}, configuration = {1}: ", new Object[] { Integer.toHexString(hashCode()), this.cfg_ }) + sMsg, ex);
	}

	private void log(String sThreadName, Level oLvl, String sMsg) {
		log(oLvl, MessageFormat.format("Thread Name ({0}): ", new Object[] { sThreadName }) + sMsg);
	}

	private void log(String sThreadName, Level oLvl, String sMsg, Throwable th) {
		log(oLvl, MessageFormat.format("Thread Name ({0}): ", new Object[] { sThreadName }) + sMsg, th);
	}

	public void destroy() {
		log(Level.FINE, "Disposing connection pool");

		synchronized (this.LOCK) {
			for (Map.Entry<String, Data<Inst, CCfg>> ent : pool_.entrySet()) {
				try {
					ent.getValue().disconnect();
				} catch (ConnectionException ex) {
					log(ent.getKey(), Level.WARNING, "Failed to gracefully shutdown connection.", ex);
				}
			}

			pool_.clear();
		}

		// Interrupt and join happen after LOCK is released; the monitor's clean() needs LOCK, so
		// joining while holding it could wait forever.
		this.poolmon_.interrupt();
		try {
			this.poolmon_.join();
		} catch (InterruptedException e) {
			log(Level.WARNING, "Interrupted while waiting for concurrent thread to finish");
		}
	}

	/**
	 * The thread name is computed before taking LOCK because it needs only GLOBALLOCK.
	 */
	public Inst acquire() throws ConnectionException {
		Thread thread = Thread.currentThread();

		String sIdentThread = getQualifiedThreadName(thread);

		Data<Inst, CCfg> data = null;

		synchronized (this.LOCK) {
			if (pool_.containsKey(sIdentThread)) {
				data = pool_.get(sIdentThread);

				// With testTimeout 30000, an entry last tested 45000 ms ago is pinged; one tested
				// 10000 ms ago is reused without a ping.
				if ((data.getLastTest() == -1L) || (System.currentTimeMillis() - data.getLastTest() > this.testTimeout_)) {
					log(data.getName(), Level.FINER, "Testing connection");

					if (!data.test()) {
						log(data.getName(), Level.FINER, "Test FAILED, disposing of this stale connection");
						try {
							data.disconnect();
						} catch (ConnectionException ex) {
							log(data.getName(), Level.WARNING, "Failed to gracefully shutdown connection.", ex);
						} finally {
							pool_.remove(data.getName());
						}

						data = null;
					} else {
						log(data.getName(), Level.FINER, "Test PASSED");
					}
				}
			}

			if (data == null) {
				// If building fails here, the exception leaves acquire() after any stale entry was
				// already removed, and nothing is added.
				data = new Data<>(sIdentThread, ++this.sequence_, this.cfg_);

				Set<String> keysHetero = new HashSet<>();

				log(data.getName(), Level.FINE, "Initialized new connection");

				// Every pooled entry whose instance is not equivalent to the new one is collected,
				// then disconnected and removed, so the pool keeps only interchangeable
				// connections.
				for (Map.Entry<String, Data<Inst, CCfg>> ent : pool_.entrySet()) {
					if (data.equivalent(ent.getValue())) {
						continue;
					}
					keysHetero.add(ent.getKey());
				}

				if (!keysHetero.isEmpty()) {
					log(data.getName(), Level.INFO, MessageFormat.format("Failover state changed, disposing of {0} stale connections", new Object[] { Integer.valueOf(keysHetero.size()) }));

					for (String name : keysHetero) {
						try {
							pool_.get(name).disconnect();
						} catch (ConnectionException ex) {
							log(name, Level.WARNING, "Failed to gracefully shutdown connection.", ex);
						} finally {
							pool_.remove(name);
						}
					}
				}

				pool_.put(data.getName(), data);

				log(Level.FINE, MessageFormat.format("There are currently {0} connections in this pool", new Object[] { Integer.valueOf(this.pool_.size()) }));
			}

			// Stamped inside the lock, so clean() cannot take the entry for idle between the lookup
			// and the stamp; data cannot be null here because it is either reused or freshly built.
			return data.acquireConnectionInstance();
		}
	}

	/**
	 * The map, lock, monitor and logger are transient and arrive null after deserialization;
	 * returning a copy-constructed pool rebuilds them.
	 */
	private Object readResolve() throws ObjectStreamException {
		return new ServerSessions<>(this);
	}

	public void sessionDidActivate(HttpSessionEvent se) {
		log(Level.INFO, "Session activated, connection pool ready");
	}

	/**
	 * Passivation disconnects every pooled connection and stops the monitor; sessionDidActivate
	 * only logs.
	 */
	public void sessionWillPassivate(HttpSessionEvent se) {
		log(Level.INFO, "Session will passivate, preparing connection pool");
		destroy();
	}

	/**
	 * Any error from destroy() is swallowed so that superclass finalization still runs.
	 */
	protected void finalize() throws Throwable {
		try {
			destroy();
		} catch (Throwable e) {
		}
		super.finalize();
	}

	private static final long serialVersionUID = 2731340668699999177L;
}
