/*
 * Keeps the TTL storage managers in a table keyed by scope name and manager ID, and runs a
 * background thread that sweeps every manager's namespaces once a minute and disposes of resources
 * whose expiration has passed. Expirations are set when createUniqueResource builds a resource:
 * the requested TTL is clamped to the configured minimum and maximum and added to the current
 * time. A null or -1 TTL gives a plain resource that the sweep skips. The poller starts in the
 * constructor and runs until teardown, which stops it before tearing down every manager.
 */
package COM.elrolix.web.upload.temp;

import COM.elrolix.utility.ds.ArrayListExt;

import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class TTLFactory
  implements IFactory<Long>, Serializable {

  /**
   * Volatile so that the poller thread sees the false written by teardown on another thread.
   */
  private volatile boolean running;
  private final Thread poller = new Thread("TTLStoreFactory-Poller") { public void run() { poll(); } };
  private final TTLConfiguration configuration;

  /**
   * Keys have the form "scope/ID" (see createMapKey). The table is shared by request threads and
   * the poller, which only reads copies of its values.
   */
  private final Map<String, TemporaryStorageManager<Long>> storemans
    = new Hashtable<String, TemporaryStorageManager<Long>>();

  /**
   * Polling begins as soon as the factory is built, so teardown must be called to stop the thread.
   */
  TTLFactory(TTLConfiguration theCfg) {
    this.configuration = theCfg;
    this.running = true;
    poller.start();
  }

  private void poll() {
    final String sLineSeparator = System.getProperty("line.separator");
    Logger.getLogger(TTLFactory.class.getName())
      .fine(MessageFormat.format("TTL temporary storage factory clean-up thread ({0}) starting-up",
                                 Thread.currentThread().getName()));
    while (running) {
      try {
        // Uses the same lock as acquireInstance, so no manager is added to the table in the middle
        // of a sweep.
        synchronized (this) {
          final Date dtNow = new Date();
          // Pairs each expired resource with the manager found holding it, so disposal goes
          // through that manager's disposeOf. Its toString supplies the URI lines in the log
          // message.
          class Dispose {
            public final TemporaryStorageManager<Long> storeman;
            public final TTLUniqueResource resource;
            public Dispose(final TemporaryStorageManager<Long> theStoreMan,
                           final TTLUniqueResource theResource) {
              this.storeman = theStoreMan;
              this.resource = theResource;
            }
            public void dispose() {
              this.storeman.disposeOf(this.resource);
            }
            public String toString() {
              return this.resource.toString();
            }
          }

          // Expired resources are collected first and disposed of afterwards, because disposing of
          // one can remove it or its namespace from the collections being iterated. Each collection
          // is walked as a copy taken under its table's lock, since requests change them meanwhile.
          final List<Dispose> disposes = new LinkedList<Dispose>();

          for (final Iterator storemanIterator = new ArrayList<Object>(storemans.values()).iterator(); storemanIterator.hasNext(); ) {
            final TemporaryStorageManager<Long> storeman = (TemporaryStorageManager<Long>)storemanIterator.next();
            for (final Iterator namespaceIterator = new ArrayList<Object>(storeman.namespaces.values()).iterator(); namespaceIterator.hasNext(); ) {
              final StorageNamespace<?> namespace = (StorageNamespace<?>)namespaceIterator.next();
              for (final Iterator resourceIterator = new ArrayList<Object>((Collection<?>)namespace.resources()).iterator(); resourceIterator.hasNext(); ) {
                final UniqueResource<?> resource = (UniqueResource<?>)resourceIterator.next();
                // Only TTL resources carry an expiration; resources created with a null or -1 TTL
                // are never collected here.
                if (resource instanceof TTLUniqueResource) {
                  final TTLUniqueResource ttlResource = (TTLUniqueResource)resource;
                  if (ttlResource.isExpired(dtNow)) {
                    disposes.add(new Dispose(storeman, ttlResource));
                  }
                }
              }
            }
          }
          if (!disposes.isEmpty()) {
            Logger.getLogger(TTLFactory.class.getName())
              .fine(MessageFormat.format("TTL exceeded for the following URIs: ''{0}''" + sLineSeparator
                                         + "Disposing of these resources",
                                         new ArrayListExt(disposes).join(sLineSeparator + "\t- ")));
            for (final Dispose dispose : disposes) {
              dispose.dispose();
            }
          }
        }
      } catch (final Exception e) {
        // A failing sweep is logged and dropped; the loop still sleeps and retries on the next
        // pass.
        Logger.getLogger(TTLFactory.class.getName())
        .severe(MessageFormat.format("Received exception in poller (will ignore): {0}", e));
      }
      try {
        // With a one-minute period, a resource can outlive its expiration by up to a minute.
        Thread.sleep(60000);
      } catch (final InterruptedException e) {
        // teardown interrupts the sleep; continue re-tests running, which is then false, so the
        // loop ends at once.
        continue;
      }
    }
  }

  /**
   * The TTL is clamped to [ttl0, ttlN] before it is added. With ttl0=100 and ttlN=1800000, a
   * request of 3600000 gives now+1800000, and a request of 50, 0 or -5 gives now+100.
   */
  private Date createExpiration(final long theTTL) {
    return new Date(new Date().getTime()
                    + Math.max(this.configuration.ttl0, Math.min(this.configuration.ttlN, theTTL)));
  }

  void teardown() {
    // Stopping and joining the poller first keeps a sweep from disposing of resources while the
    // managers are being torn down.
    this.running = false;
    poller.interrupt();
    try {
      poller.join();
    } catch (final InterruptedException e) {
      // If this thread is interrupted while waiting, the managers are still torn down even though
      // the poller may still be running.
      Logger.getLogger(TTLFactory.class.getName()).warning("Could not stop TTL thread, continuing tear-down anyhow");
    }
    for (final TemporaryStorageManager<Long> storeman : storemans.values()) {
      storeman.teardown();
    }
 }

  private String createMapKey(final String theContextName,
                              final String theStoreManID) {
    return theContextName + '/' + theStoreManID;
  }

  /**
   * Replaces any manager already registered under the same scope and ID.
   */
  public TemporaryStorageManager<Long> createTemporaryStorageManager(final String theScopeName,
                                                                     final String theStoreManID) {
    final TemporaryStorageManager<Long> storeman = new TTLStorageManager(this, theScopeName, theStoreManID);
    storemans.put(createMapKey(theScopeName, theStoreManID), storeman);
    return storeman;
  }

  public UniqueResource createUniqueResource(final StorageNamespace theOwningNamepsace,
                                             final String theName,
                                             final long theID,
                                             final Long theTTL) {
    // The null test comes first so that comparing the boxed TTL with -1 never unboxes a null.
    return theTTL==null || theTTL==-1
      ? new UniqueResource<Long>(theOwningNamepsace, theName, theID)
      : new TTLUniqueResource(theOwningNamepsace, theName, theID, createExpiration(theTTL));
  }

  public StorageNamespace createStorageNamespace(final TemporaryStorageManager theOwningManager,
                                                 final String theName)
    throws IOException {
    return new StorageNamespace<Long>(theOwningManager, theName);
  }

  public synchronized TemporaryStorageManager<Long> acquireInstance(final String theContextName,
                                                       final String theStoreManID) {
    final String sKey = createMapKey(theContextName, theStoreManID);
    // Check-then-create runs under the factory's lock, so two concurrent callers share one manager
    // for the same key.
    if (storemans.containsKey(sKey)) {
      return storemans.get(sKey);
    }
    else { // CREATION
      final TemporaryStorageManager<Long> storeman = createTemporaryStorageManager(theContextName, theStoreManID);
      storemans.put(sKey, storeman);
      return storeman;
    }
  }

  /**
   * Only looks the manager up and never creates one; an unknown scope and ID pair is reported as
   * an IllegalArgumentException.
   */
  public TemporaryStorageManager<Long> getInstance(final String theContextName,
                                                   final String theStoreManID) {
    final TemporaryStorageManager<Long> storeman = storemans.get(createMapKey(theContextName, theStoreManID));
    if (storeman == null) {
      throw new IllegalArgumentException(MessageFormat.format("The TTL storage manager identified by ''{0}'' for user ''{1}'' does not exist",
                                                              theContextName, theStoreManID));
    }
    return storeman;
  }
}
