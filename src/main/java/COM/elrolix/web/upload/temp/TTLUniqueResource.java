/*
 * Resource with an expiration date fixed by the factory, which the poller checks each minute.
 */
package COM.elrolix.web.upload.temp;

import java.io.Serializable;
import java.util.Date;

public class TTLUniqueResource
  extends UniqueResource
  implements Serializable {

  private final Date expiration;

  TTLUniqueResource(StorageNamespace theOwningNamepsace,
                    String theName,
                    long theID,
                    final Date theExpiration) {
    super(theOwningNamepsace, theName, theID);
    this.expiration = theExpiration;
  }

  boolean isExpired(final Date theDate) {
    // Expired only strictly after the expiration instant.
    return theDate.after(this.expiration);
  }

  public long getTTL() {
    // Remaining milliseconds, which become negative once expired.
    return this.expiration.getTime() - new Date().getTime();
  }
}
