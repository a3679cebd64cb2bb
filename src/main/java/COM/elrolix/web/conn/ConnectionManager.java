package COM.elrolix.web.conn;

import COM.elrolix.fmeserver.api.IFMERepositoryManager;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.webservices.security.Credential;

import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A default implementation of an {@link AbstractConnectionPool AbstractConnectionPool} to use with FMEServer repository management servlets 
 * <br>-Retrieve an {@link COM.elrolix.web.conn.ConnectionManager ConnectionManager} using {@link #acquireInstance  acquireInstance()}
 * <br>-Open a specific connection using 
 * {@link COM.elrolix.web.conn.ConnectionManager#acquireConnection(HttpSession, Credential)  acquireConnection -> DefaultConnectionInstance}
 * <br>-Automatically ensure that the current repmanAPI is tied to the running JVM thread and that the connection does not die in the middle of JVM thread execution.
 * <br>-This default implemenatation is bound to a particular thread, not the session, so it will not work well in a user or site specific configuration.
 * 
 * @see COM.elrolix.fmeserver.api.IFMERepositoryManager
 * @see COM.elrolix.fmeserver.api.IFMEServerSession
 * @see AbstractConnectionInstance
 * @see AbstractConnectionPool
 *
 */
@SuppressWarnings("serial")
public class ConnectionManager extends AbstractConnectionPool<DefaultConnectionInstance, DefaultServerConfig> {
	/**
	 * Private so that the only way in is createInstance, which registers the pool as the
	 * per-context singleton.
	 */
	private ConnectionManager(DefaultServerConfig serverCfg, long testtimeout, long threadtimeout) {
		super(serverCfg, testtimeout, threadtimeout);
	}

	/**
	 * Creates a default, static singleton instance of the AbstractionConnectionPool
	 * @param sc Servlet Context of the webapp
	 * @param host host name of the FMEServer to connect to
	 * @param port port number of the FMEServer to connect to
	 * @param testtimeout after how long since the test should connections be tested with {@link IConnectionInstance#ping()  IConnectionInstance.ping()}
	 * @param threadtimeout how long must a thread be dead before we will dispose of the associated connectiono
	 * @param clientid the client ID to use for connections
	 * @param defaultCredential the default per-connection credential to use
	 */
	public static ConnectionManager createInstance(ServletContext sc, String host, int port, long testtimeout, long threadtimeout, String clientid, Credential defaultCredential) {
		return createInstance(sc, host, port, testtimeout, threadtimeout, clientid, defaultCredential, null, null);
	}
	
	/**
	 * Creates a default, static singleton instance of the AbstractionConnectionPool
	 * @param sc Servlet Context of the webapp
	 * @param host host name of the FMEServer to connect to
	 * @param port port number of the FMEServer to connect to
	 * @param testtimeout after how long since the test should connections be tested with {@link IConnectionInstance#ping()  IConnectionInstance.ping()}
	 * @param threadtimeout how long must a thread be dead before we will dispose of the associated connectiono
	 * @param clientid the client ID to use for connections
	 * @param defaultCredential the default per-connection credential to use
	 * @param locale the per-connection locale to use for internationalized error and log messages
	 * @param sResourceFilePaths the per-connection directories to use for resource translations
	 */
	public static ConnectionManager createInstance(ServletContext sc, String host, int port, long testtimeout, long threadtimeout, String clientid, Credential defaultCredential, Locale locale, String sResourceFilePaths) {
		// The pool is built before createSingleton is called, so a new pool object and its monitor
		// thread are constructed on every call even when a singleton is already registered.
		return AbstractConnectionPool.createSingleton(sc, ConnectionManager.class, null, new ConnectionManager(new DefaultServerConfig(host, port, defaultCredential, clientid, locale, sResourceFilePaths), testtimeout, threadtimeout));
	}
	
	/**
	 * same as {@link #createInstance  createInstance} with a null default credential
	 */
	public static ConnectionManager createInstance(ServletContext sc, String host, int port, long testtimeout, long threadtimeout, String clientid, Locale locale, String sResourceFilePaths) {
		// Passes null as the default credential; connections then carry whatever credential
		// acquireConnection supplies.
		return createInstance(sc, host, port, testtimeout, threadtimeout, clientid, null, locale, sResourceFilePaths);
	}
	
	/**
	 * @return the current connection manager
	 */
	public static ConnectionManager acquireInstance(ServletContext sc) {
		// The cast assumes createInstance ran first for this context under the same class key and
		// a null qualifier.
		return (ConnectionManager) AbstractConnectionPool.getSingleton(sc, ConnectionManager.class, null);
	}
	
	/**
	 * Releases FMEServer Server Sessions belonging to the usersession
	 * {@see AbstractConnectionPool.destroySessionPool(UserSession)}
	 */
	public void destroySeverSessions(HttpSession usersess) {
        super.destroySessionPool(usersess);
    }
	
	/**
	 * Releases FMEServer Server Sessions
	 * {@see AbstractConnectionPool.destroySessionPool(ServletContext)}
	 */
	public void destroySeverSessions(ServletContext sc) {
        super.destroySessionPool(sc);
    }
	
	/**
	 * convenience static method to get the current server instance, or a new one if it doesnt exist
	 */
	public static IFMEServerSession getServer(HttpServletRequest request, ServletContext ctx) throws ConnectionException {
		// Looks up the session's existing connection first so a request reuses it instead of
		// opening another one.
		DefaultConnectionInstance conn = acquireInstance(ctx).getExistingConnection(request.getSession());
        if (conn == null){
            // request.getSession() above has already created a session if none existed, so the
            // fallback runs with a live session even on a first request.
            return acquireInstance(ctx).acquireConnection(ctx).getServer();
        }else{
            return conn.getServer();
        }
	}
	
	/**
	 * convenience static method to get the current repo instance, or a new one if it doesnt exist
	 */
	public static IFMERepositoryManager getRepoMan(HttpServletRequest request, ServletContext ctx) throws ConnectionException {
		DefaultConnectionInstance conn = acquireInstance(ctx).getExistingConnection(request.getSession());
        if (conn == null){
            // Same fallback as getServer: no session connection means a new one is acquired
            // against the servlet context.
            return acquireInstance(ctx).acquireConnection(ctx).getRepoMan();
        }else{
            return conn.getRepoMan();
        }
	}
	
	/**
	 * convenience static method to get the current server instance, or a new one if it doesnt exist
	 */
	public static IFMEServerSession getServer(HttpServletRequest request, HttpServlet serv) throws ConnectionException {
		return getServer(request, serv.getServletContext());
	}
	
	/**
	 * convenience static method to get the current repoman instance, or a new one if it doesnt exist
	 */
	public static IFMERepositoryManager getRepoMan(HttpServletRequest request, HttpServlet serv) throws ConnectionException {
		return getRepoMan(request, serv.getServletContext());
	}
	
	/**
	 * freezes the FMEServer Connections of the request's session, if it has one
	 */
	public static void freeze(HttpServletRequest request) {
		// getSession(false) avoids creating a session just to freeze it; with no session this does
		// nothing.
		HttpSession session = request.getSession(false);
		if (session != null) {
			ServletContext ctx = session.getServletContext();
			acquireInstance(ctx).freeze(session);
		}
	}
	
	/**
	 * returns whether the connection manager is frozen; false if the request has no session
	 */
	public static boolean isFrozen(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session != null) {
			ServletContext ctx = session.getServletContext();
			// The frozen state is that of this request's thread, not of this session; the session
			// is only used to reach the servlet context.
			return acquireInstance(ctx).isFrozen();
		}
		return false;
	}

	/**
	 * The request argument is unused; only the target session's context is used to find the
	 * manager.
	 */
	public static void migrate(HttpServletRequest request, HttpSession session) {
		ServletContext ctx = session.getServletContext();
		acquireInstance(ctx).migrate(session);
	}

	/**
	 * Acquire a new, or return a recently allocated connection (subject to test timeout) to the FMEServer repository
	 * @param sess servlet session object for this connection
	 * @param credential FMEServer credential that is allowed to log into this repository
	 * @return an object containing a reference to an {@link COM.elrolix.fmeserver.api.IFMERepositoryManager COM.elrolix.fmeserver.api.IFMERepositoryManager}
	 */
	public DefaultConnectionInstance acquireConnection(HttpSession sess, Credential credential) throws ConnectionException {
		// Each call derives a fresh config from the base one with this credential, so the pool key
		// follows the caller's credential.
		return super.acquireConnection(sess, this.getBaseConfig().createNew(credential));
	}
}
