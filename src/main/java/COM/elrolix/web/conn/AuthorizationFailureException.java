/*
 * Raised by AbstractConnectionInstance when session init fails with the AUTHORIZATION type. Like
 * AuthenticationFailureException, it holds either a configuration or a user token, never both.
 */
package COM.elrolix.web.conn;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.webservices.security.FMEServerUser;

public class AuthorizationFailureException extends ConnectionException
{
  private final IConnectionConfig<?> config_;
  private final FMEServerUser token_;
  
  private static final long serialVersionUID = -4276065649789074351L;

  public AuthorizationFailureException(FMEServerException e) { this(e, null); }
  
  /**
   * The cast resolves the overload between the config and token constructors, which a bare null
   * would leave ambiguous.
   */
  public AuthorizationFailureException(String sMsg) { this(sMsg, (IConnectionConfig<?>) null); }
  
  public AuthorizationFailureException(String sMsg, Exception exSource) { this(sMsg, exSource, null); }
  
  public AuthorizationFailureException(FMEServerException e, IConnectionConfig<?> cfg) 
  {
    super(e);
    config_ = cfg;
    token_ = null;
  }
  
  public AuthorizationFailureException(String sMsg, IConnectionConfig<?> cfg) 
  {
    super(sMsg);
    config_ = cfg;
    token_ = null;
  }
  
  public AuthorizationFailureException(String sMsg, Exception exSource, IConnectionConfig<?> cfg)
  {
    super(sMsg, exSource);
    config_ = cfg;
    token_ = null;
  }
  
  
  /**
   * Exceptions built this way have a null config, so callers reading getConfig must expect null.
   */
  public AuthorizationFailureException(String sMsg, FMEServerUser token) { super(sMsg); config_ = null; token_ = token; }
  
  public IConnectionConfig<?> getConfig() { return config_; }
  public FMEServerUser getToken() { return token_; }
}
