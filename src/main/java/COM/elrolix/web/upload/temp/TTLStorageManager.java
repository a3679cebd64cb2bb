/*
 * Storage manager whose requests take a TTL in milliseconds as a primitive long. It boxes that
 * value into the Long parameter that TTLFactory.createUniqueResource turns into an expiration
 * date.
 */
package COM.elrolix.web.upload.temp;

import java.io.IOException;
import java.io.Serializable;

public class TTLStorageManager
  extends TemporaryStorageManager<Long>
  implements Serializable {

  TTLStorageManager(final TTLFactory theFactory,
                    final String theScopeName,
                    final String theStoreManID) {
    super(theFactory, theScopeName, theStoreManID);
  }

  public synchronized UniqueResource acquireResource(final String theNamespaceName,
                                                     final String theName,
                                                     final long theTTL)
    throws IOException {
    // A TTL of -1 yields a resource without expiration; any other value is clamped by the factory.
    return acquireNamespace(theNamespaceName).request(theName, Long.valueOf(theTTL));
  }

  public UniqueResource replaceResource(final String theNamespaceName,
                                        final String theName,
                                        final long theID,
                                        final long theTTL)
    throws IOException {
    return acquireNamespace(theNamespaceName).replace(theName, theID, Long.valueOf(theTTL));
  }
}
