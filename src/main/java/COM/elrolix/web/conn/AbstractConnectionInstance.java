/*
 * Opens one server session per instance when constructed, from the configuration's host, port and
 * credential plus optional directives. Init failures are mapped by their exception type to
 * authentication, authorization or general connection exceptions. Once built, the instance exposes
 * the session and compares itself with others by host and port. ping checks liveness by reading a
 * session property, and disconnect closes the session.
 */
package COM.elrolix.web.conn;

import COM.elrolix.fmeserver.api.FMEServer;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerPasswordChangeNeededException;
import COM.elrolix.fmeserver.api.FMEServerPasswordExpiredException;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerSession;

import java.util.Hashtable;
import java.util.Map;

public abstract class AbstractConnectionInstance implements IConnectionInstance
{
  protected final IFMEServerSession serv_;
  protected final long chid_;
  protected final AbstractServerConfig<? extends AbstractConnectionInstance> config_;
  
  public AbstractConnectionInstance(long chid, AbstractServerConfig<? extends AbstractConnectionInstance> cfg) throws ConnectionException
  {
    chid_ = chid;
    // The session is created before the try block, so a failure here is not translated into the
    // exception types below.
    serv_ = FMEServer.createServerSession();
    
    try
    {
      // Hashtable rejects null keys and values, so each directive is put only when its setting
      // exists. LOGIN_SYS_EVENT is added only when true and is never sent as "false".
      final Map<String, String> hsDirectives = new Hashtable<String, String>();
      
      if(cfg.getClientID() != null) hsDirectives.put("CLIENT_ID", cfg.getClientID());
      if(cfg.getResourcePaths() != null) hsDirectives.put("RESOURCE_PATHS", cfg.getResourcePaths());
      if(cfg.getLocale() != null) hsDirectives.put("CLIENT_LOCALE", cfg.getLocale().toString());
      if(cfg.getLoginSysEvent()) hsDirectives.put("LOGIN_SYS_EVENT", "true");
      
      serv_.init(
        cfg.getCredential().createConnectionInfo(serv_, cfg.getHost(), cfg.getPort()),
        hsDirectives);
    }
    catch (FMEServerException ex)
    {
      switch(ex.getExceptionType())
      {
        case AUTHENTICATION:
          // Password expiry/change causes are unwrapped and reported with their own message
          final Exception cause = (Exception) ex.getCause();
          if((cause instanceof FMEServerPasswordExpiredException) || (cause instanceof FMEServerPasswordChangeNeededException))
            throw new AuthenticationFailureException(cause.getLocalizedMessage(), cause, cfg);
          else
            throw new AuthenticationFailureException(ex, cfg);
        case AUTHORIZATION:
          throw new AuthorizationFailureException(ex, cfg);
        // Any other exception type becomes a plain ConnectionException naming the channel, e.g.
        // "Could not acquire connection on channel ID 7".
        default:
          throw new ConnectionException("Could not acquire connection on channel ID " + chid, ex);
      }
    }
    
    // This is reached only after init succeeds, because every failure path above throws.
    config_ = cfg;
  }
  
  /**
   * Gets the underlying server session object for this connection instance
   * @return the IFMEServerSession object
   */
  public IFMEServerSession getServer() { return serv_; }
  
  public boolean equivalent(IConnectionInstance other)
  {
    if(other instanceof AbstractConnectionInstance)
    {
      final IFMEServerConnectionInfo ciMine = serv_.getServerConnectionInfo();
      final IFMEServerConnectionInfo ciTheirs = ((AbstractConnectionInstance) other).getServer().getServerConnectionInfo();
      
      // Examples: a null host on either side means equivalent whatever the ports; "Srv":80 and
      // "srv":80 are equivalent; "srv":80 and "srv":8080 are not. Credentials are never compared.
      if(ciMine.getHost() == null || ciTheirs.getHost() == null)
        // one of them doesn't care about the host, equivalent enough
        return true;
      else if(ciMine.getHost().equalsIgnoreCase(ciTheirs.getHost()) && ciMine.getPort() == ciTheirs.getPort())
        // this is equivalent
        return true;
      else
        return false;
    }
    else
      return false;
  }

  public void disconnect() throws ConnectionException
  {
    try {
      serv_.disconnect();
    } catch (FMEServerException e) {
      throw new ConnectionException("Could not disconnect channel ID " + chid_, e);
    }      
  }

  public boolean ping() throws ConnectionException
  {
    try
    {
      // The property value is discarded; ping returns true or throws, and never returns false.
      serv_.getProperty("SESSION_PROP_ISALIVE");
      return true;
    }
    catch(FMEServerException ex)
    {
      throw new ConnectionException(ex);
    }
  }
  
  public IConnectionConfig<? extends IConnectionInstance> getConfig() { return config_; }
}
