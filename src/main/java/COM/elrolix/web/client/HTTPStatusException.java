package COM.elrolix.web.client;

import java.io.IOException;

import org.apache.http.StatusLine;

/**
 * Represents an Exception thrown when a status line is not satisfactory for some process
 *
 */
public class HTTPStatusException extends IOException
{
  private static final long serialVersionUID = -1926150006452086171L;
  private final StatusLine statusLine_;
  
  /**
   * The message reads "code: reason", e.g. "404: Not Found". The status must not be null.
   */
  public HTTPStatusException(StatusLine status)
  {
    super(status.getStatusCode() + ": " + status.getReasonPhrase());
    statusLine_ = status;
  }
  
  /**
   * @return the status code.
   */
  public int getCode() { return statusLine_.getStatusCode(); }
}
