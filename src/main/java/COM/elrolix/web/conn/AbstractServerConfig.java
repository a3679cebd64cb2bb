/*
 * Holds the immutable settings that AbstractConnectionInstance reads when opening a session. Its
 * equality is what AbstractConnectionPool checks to decide whether a stored pool still matches a
 * requested configuration. Equality and hashing cover client ID, host, port, credential and the
 * login-event flag, but not locale or resource paths. Two configs that differ only in those
 * compare equal, so an existing pool is kept.
 */
package COM.elrolix.web.conn;

import COM.elrolix.webservices.security.BasicCredential;
import COM.elrolix.webservices.security.Credential;

import java.text.MessageFormat;
import java.util.Locale;

public abstract class AbstractServerConfig<Inst extends AbstractConnectionInstance> implements
    IConnectionConfig<Inst>
{
  protected final String host_;
  protected final String clid_;
  protected final String resourcePaths_;
  protected final Credential credential_;
  protected final int port_;
  protected final java.util.Locale locale_;
  protected final boolean loginSysEvent_;
  
  private static final long serialVersionUID = 3214306787487774813L;
  
  public AbstractServerConfig(String sHost, int nPort, Credential credential, String sClientID,
      Locale locale, String sResourcePaths, boolean loginSysEvent)
  {
    host_ = sHost;
    port_ = nPort;
    // A null credential is swapped for an empty one so credential_ is never null; equals relies on
    // this when it calls credential_.equals without a null check.
    credential_ = (credential == null) ? BasicCredential.createEmptyCredential() : credential;
    clid_ = sClientID;
    locale_ = locale;
    resourcePaths_ = sResourcePaths;
    loginSysEvent_ = loginSysEvent;
  }
  
  public String getHost()
  {
    return host_;
  }
  
  public int getPort()
  {
    return port_;
  }
  
  public Credential getCredential()
  {
    return credential_;
  }
  
  public String getClientID()
  {
    return clid_;
  }
  
  public String getResourcePaths()
  {
    return resourcePaths_;
  }
  
  public java.util.Locale getLocale()
  {
    return locale_;
  }
  
  public boolean getLoginSysEvent()
  {
    return loginSysEvent_;
  }
  
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((clid_ == null) ? 0 : clid_.hashCode());
    result = prime * result + ((host_ == null) ? 0 : host_.hashCode());
    result = prime * result + port_;
    result = prime * result + ((credential_ == null) ? 0 : credential_.hashCode());
    result = prime * result + Boolean.hashCode(loginSysEvent_);
    return result;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if(this == obj)
      return true;
    if(obj == null)
      return false;
    // instanceof accepts any subclass, so configs of two different subclasses with the same field
    // values compare equal.
    if(!(obj instanceof AbstractServerConfig<?>))
      return false;
    AbstractServerConfig<?> other = (AbstractServerConfig<?>) obj;
    if(clid_ == null)
    {
      if(other.clid_ != null)
        return false;
    } else
      if(!clid_.equals(other.clid_))
        return false;
    // Host is compared case-sensitively here, while AbstractConnectionInstance.equivalent ignores
    // case.
    if(host_ == null)
    {
      if(other.host_ != null)
        return false;
    } else
      if(!host_.equals(other.host_))
        return false;
    if(port_ != other.port_)
      return false;
    if(loginSysEvent_ != other.loginSysEvent_)
      return false;
    return credential_.equals(other.credential_);
  }

  @Override
  public String toString() {
    // MessageFormat formats the port as a number in the default locale, so port 8080 shows as
    // "8,080" under an English locale. The credential appears through its own toString.
    return MessageFormat.format("[ {0}@{1}:{2} ]", credential_, host_, port_);
  }
}
