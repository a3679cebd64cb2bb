package COM.elrolix.web.conn;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * <p>This class encapsulates the index and acquisition stages for pooling connection instances, keyed
 * either on an HttpSession (per session scope) or on a ServletContext (application scope).</p>
 * 
 * <p>Each scope stores a ServerSessions object as an attribute; subclasses provide the servlet
 * integration and call the create/destroy helpers from the appropriate lifecycle events.</p>
 * 
 */
public abstract class AbstractConnectionPool<CInst extends IConnectionInstance, CCfg extends IConnectionConfig<CInst>>
{
  /**
   * Both timeouts are only passed through to every ServerSessions this pool creates.
   */
  private final long thread_timeout_;
  private final long test_timeout_;
  private final CCfg basecfg_;
  private final String name_;
  
  /**
   * The pool that freeze() set aside, per thread: the pool object is one per context, and a
   * request freezes and migrates within its own thread.
   */
  private final ThreadLocal<ServerSessions<CInst, CCfg>> backup_ = new ThreadLocal<ServerSessions<CInst, CCfg>>();
  
  protected AbstractConnectionPool(CCfg basecfg, long nTestTimeout, long nThreadTimeout)
  {
    this(basecfg, null, nTestTimeout, nThreadTimeout);
  }

  /**
   * sNamed lets several pools of one class share a scope under distinct attribute names. A null
   * base config is rejected here.
   */
  protected AbstractConnectionPool(CCfg basecfg, String sNamed, long nTestTimeout, long nThreadTimeout)
  {
    if(basecfg == null)
      throw new NullPointerException("Base configuration parameter may not be null");
    
    basecfg_ = basecfg;
    name_ = sNamed;
    test_timeout_ = nTestTimeout;
    thread_timeout_ = nThreadTimeout;
  }
  
  /**
   * <p>This method's purpose is to define the name of the attribute under which
   * the ServerSessions collection is stored.</p>
   * 
   * <p>It is an internal method used to calculate a unique value for getAttribute/setAttribute calls for
   * ServerSessions objects.</p>
   * 
   * @return the attribute name value
   */
  private String getSSAttrName()
  {
    // For class a.B named "x" this gives "a.B/COM.elrolix.web.conn.ServerSessions@x". An unnamed
    // pool drops the "@x" part.
    return this.getClass().getName() + "/" + ServerSessions.class.getName() +
           ((name_ == null) ? "" : ("@" + name_));
  }
  
  /**
   * Use this method to obtain the base configuration object you use to declare connections for this pool.
   * 
   * @return the base configuration object
   */
  protected final CCfg getBaseConfig()
  {
    return basecfg_;
  }
  
  /**
   * Use this method to obtain the thread timeout parameter passed to the ServerSessions objects.
   * 
   * @return the thread timeout parameter
   */
  protected final long getThreadTimeout() { return thread_timeout_; }
  
  /**
   * Use this method to obtain the test timeout parameter passed to the ServerSessions objects.
   * 
   * @return the test timeout parameter
   */
  protected final long getTestTimeout() { return test_timeout_; }
  
  /**
   * <p>This method wraps the initialization of a ServerSessions object fed with the specified
   * configuration and this pool's timeout set.</p>
   * 
   * @param cfg configuration object to feed the ServerSessions constructor.
   *  
   * @return a new ServerSessions object
   */
  private ServerSessions<CInst, CCfg> createServerSessionsObject(CCfg cfg)
  {
    return new ServerSessions<CInst, CCfg>(cfg, test_timeout_, thread_timeout_);
  }
  
  /**
   * <p>This method attempts to acquire a connection from the ServerSessions instance already stored
   * on the specified session.</p>
   * 
   * <p>If no ServerSessions instance has been stored on the session yet, null is returned.  It is important
   * to pay attention to this and avoid hitting a NullPointerException.</p>
   * 
   * @param sess HttpSession (usually obtained via HttpServletRequest.getSession()) used as the storage point
   *             holding the ServerSessions instance.
   * @return a connection from the session's pool, or null if the session has no pool
   * @throws ConnectionException        Any technical difficulties talking with the server will be delivered as a
   *                                   ConnectionException cause.
   */
  protected CInst getExistingConnection(HttpSession sess) throws ConnectionException
  {
    // Never creates a pool. On null, the caller has to go through acquireConnection(sess, cfg).
    final ServerSessions<CInst, CCfg> ss = (ServerSessions<CInst, CCfg>) sess.getAttribute(getSSAttrName());
    
    return (ss == null) ? null : ss.acquire();
  }
  
  /**
   * <p>This method returns a connection from the ServerSessions instance stored on the specified session,
   * creating and storing one for the specified configuration if none exists.</p>
   * 
   * <p>If the stored ServerSessions instance was created with a different configuration, it is destroyed
   * and replaced by a new one for the specified configuration.</p>
   * 
   * @param sess servlet HttpSession object
   * @param cfg configuration the connection must meet
   * @return a connection that meets the configuration specified
   * @throws AuthorizationFailureException
   * @throws AuthenticationFailureException
   * @throws ConnectionException
   */
  protected CInst acquireConnection(HttpSession sess, CCfg cfg) throws ConnectionException
  {
    final String sAttrName = getSSAttrName();
    ServerSessions<CInst, CCfg> ss = (ServerSessions<CInst, CCfg>) sess.getAttribute(sAttrName);
    
    // The session pool follows the caller's cfg, not the base config. Any cfg equal under
    // AbstractServerConfig.equals reuses the stored pool.
    if(ss == null)
    {
      ss = createServerSessionsObject(cfg);
      sess.setAttribute(sAttrName, ss);
    } else
    // if the config has changed, nuke the pool and start over
    if(!ss.getConfig().equals(cfg))
    {
      // The old pool is destroyed before the replacement is stored, so its connections are
      // released rather than left behind.
      sess.removeAttribute(sAttrName);
      ss.destroy();
      ss = createServerSessionsObject(cfg);
      sess.setAttribute(sAttrName, ss);
    }
    
    return ss.acquire();
  }
  
  /**
   * <p>This method should be called by implementers from HttpSessionListener.sessionDestroyed()
   * to clean up resources allocated per session.</p>
   * 
   * @param sess parameter to be passed by the HttpSessionListener call.
   */
  protected void destroySessionPool(HttpSession sess)
  {
    final String sAttrName = getSSAttrName();
    final ServerSessions<CInst, CCfg> ss =
      (ServerSessions<CInst, CCfg>) sess.getAttribute(sAttrName);
    
    if(ss != null)
    {
      ss.destroy();
      sess.removeAttribute(sAttrName);
    }
  }
  
  /**
   * <p>This method returns a connection from the ServerSessions instance stored on the servlet context
   * (application scope), creating and storing one for the base configuration if none exists.</p>
   * 
   * <p>If the stored ServerSessions instance was created with a configuration different from the base
   * configuration, it is destroyed and replaced.</p>
   *
   * @param ctx servlet ServletContext object
   * @return a connection that meets the base configuration
   * @throws AuthorizationFailureException
   * @throws AuthenticationFailureException
   * @throws ConnectionException
   */
  protected synchronized CInst acquireConnection(ServletContext ctx) throws ConnectionException
  {
    // The method is synchronized on this pool, so concurrent requests run the check-and-store one
    // at a time and cannot each store a context pool.
    final String sAttrName = getSSAttrName();
    ServerSessions<CInst, CCfg> ss = (ServerSessions<CInst, CCfg>) ctx.getAttribute(sAttrName);
    
    if(ss == null)
    {
      ss = createServerSessionsObject(basecfg_);
      ctx.setAttribute(sAttrName, ss);
    } else
    // if the config has changed, nuke the pool and start over
    if(!ss.getConfig().equals(basecfg_))
    {
      ctx.removeAttribute(sAttrName);
      ss.destroy();
      ss = createServerSessionsObject(basecfg_);
      ctx.setAttribute(sAttrName, ss);
    }
    
    return ss.acquire();
  }
  
  /**
   * <p>This method should be called by implementers from ServletContextListener.contextDestroyed()
   * to clean up resources allocated for the application scope.</p>
   * 
   * @param ctx parameter to be passed by the ServletContextListener call.
   */
  protected void destroySessionPool(ServletContext ctx)
  {
    final String sAttrName = getSSAttrName();
    final ServerSessions<CInst, CCfg> ss =
      (ServerSessions<CInst, CCfg>) ctx.getAttribute(sAttrName);
    
    if(ss != null)
    {
      ss.destroy();
      ctx.removeAttribute(sAttrName);
    }
  }
  
  /**
   * The singleton key omits the ServerSessions part, e.g. "a.B@x", so it never collides with a
   * pool attribute "a.B/...".
   */
  private static String getAttrName(Class<?> clazz, String sName)
  {
    return clazz.getName() + ((sName == null) ? "" : ("@" + sName));
  }
  
  /**
   * <p>Helper method to register singleton instances under the name of the implementing class.</p>
   * 
   * @param ctx ServletContext object to use as scoping object
   * @param clazz Class to bind the object name to
   * @param sName Optional string to specify a name (only if more than one object will be tied to the class)
   * @param inst Object to bind
   *
   * @throws IllegalStateException if there was an attempt to declare more than one instance into a single
   *         context
   *
   * @return the same instance passed as inst
   */
  protected static <CInst extends IConnectionInstance, CCfg extends IConnectionConfig<CInst>, T extends AbstractConnectionPool<CInst, CCfg>> T createSingleton(
    ServletContext ctx, Class<T> clazz, String sName, T inst) throws IllegalStateException
  {
    final String sAttrName = getAttrName(clazz, sName);
    
    @SuppressWarnings("unchecked")
    T manager = (T) ctx.getAttribute(sAttrName);
    
    // A second registration under the same class and name throws instead of replacing the first.
    // destroySingleton must run before registering again.
    if(manager != null)
      throw new IllegalStateException("Instance already declared on this context");
    
    ctx.setAttribute(sAttrName, inst);
    return inst;
  }
  
  /**
   * <p>Helper method to remove singleton instances registered under the name of the implementing class.</p>
   * 
   * @param ctx ServletContext object to use as scoping object
   * @param clazz Class to bind the object name to
   * @param sName Optional string to specify a name (only if more than one object tied to the class)
   */
  protected static <CInst extends IConnectionInstance, CCfg extends IConnectionConfig<CInst>, T extends AbstractConnectionPool<CInst, CCfg>> void destroySingleton(
    ServletContext ctx, Class<T> clazz, String sName)
  {
    // This only unbinds the pool object. Its ServerSessions stays in the context until
    // destroySessionPool(ctx) runs.
    ctx.removeAttribute(getAttrName(clazz, sName));
  }
  
  /**
   * <p>Helper method to return singleton instances registered under the name of the implementing class.
   * Use createSingleton to add the instance beforehand.</p>
   * 
   * @param ctx ServletContext object to use as scoping object
   * @param clazz Class to bind the object name to
   * @param sName Optional string to specify a name (only if more than one object will be tied to the class)
   * 
   * @throws IllegalStateException if no instance has been declared on this context
   * 
   * @return the instance originally specified through 'inst' at creation
   */
  protected static <CInst extends IConnectionInstance, CCfg extends IConnectionConfig<CInst>, T extends AbstractConnectionPool<CInst, CCfg>> T getSingleton(
    ServletContext ctx, Class<T> clazz, String sName) throws IllegalStateException
  {
    @SuppressWarnings("unchecked")
    final T manager = (T) ctx.getAttribute(getAttrName(clazz, sName));
    
    if(manager == null)
      throw new IllegalStateException("Instance not yet declared on this context");
    
    return manager;
  }
  
  /**
   * <p>This method moves the session's ServerSessions instance aside, removing it from the session,
   * so that it can later be restored onto another session with migrate() in the same thread.</p>
   * 
   * @param sess session to freeze
   */
  protected void freeze(HttpSession sess)
  {
    // One freeze per thread until migrate() clears it.
    if(backup_.get() != null)
      throw new IllegalStateException("Cannot freeze, already frozen");
    
    final String sAttrName = getSSAttrName();
    final ServerSessions<CInst, CCfg> ss =
      (ServerSessions<CInst, CCfg>) sess.getAttribute(sAttrName);
    
    // A session without a pool freezes nothing, so isFrozen() stays false and a following
    // migrate() throws.
    if(ss != null)
    {
      backup_.set(ss);
      sess.removeAttribute(sAttrName);
    }
  }
  
  /**
   * This method allows testing for a frozen ServerSessions instance prior to attempts at migration
   * 
   * @return true if this thread has frozen a pool that it has not yet migrated
   */
  protected boolean isFrozen()
  {
    return (backup_.get() != null);
  }
  
  /**
   * <p>This method restores the ServerSessions instance this thread set aside with freeze() onto the
   * specified session, destroying any pool the session already holds.</p>
   * 
   * <p>Calling this without a previous call to freeze() will result in an exception.</p>
   * 
   * @param sess    the session to restore the frozen pool onto
   */
  protected void migrate(HttpSession sess)
  {
    if(backup_.get() == null)
      throw new IllegalStateException("Cannot migrate, not previously frozen");
    
    // release any pool already held by the target session before replacing it
    destroySessionPool(sess);
    
    sess.setAttribute(getSSAttrName(), backup_.get());
    // Clearing the thread-local lets this thread freeze again and stops a reused worker thread
    // from holding the pool.
    backup_.remove();
  }
}
