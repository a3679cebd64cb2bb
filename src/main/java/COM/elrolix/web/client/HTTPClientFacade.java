package COM.elrolix.web.client;

import COM.elrolix.web.util.RequestInfo;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.MessageFormat;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Facade for HTTP clients
 */
public class HTTPClientFacade {

	private final AbstractHttpClient client;
	private final boolean chunked_;

	/**
	 * The class is Serializable because it is stored as a ServletContext attribute, which a
	 * container may need to serialize.
	 */
	private static class ConfigOptions implements Serializable {

		public final int maxPerRoute_;
		public final int totalMax_;
		public final boolean chunked_;
		public final long timeOut_;

		public ConfigOptions() {
			// The defaults are 50 connections per route, 200 in total, a 15-second timeout and
			// chunked transfer on.
			this(50, 200, 15000L, true);
		}

		public ConfigOptions(int nMaxPerRoute, int nTotalMax, long nTimeOut, boolean bChunked) {
			chunked_ = bChunked;
			if (nMaxPerRoute < 1)
				throw new IllegalArgumentException(
						MessageFormat.format("Maximum connections per route must be greater than zero, actual: \"{0}\"",
								nMaxPerRoute));
			maxPerRoute_ = nMaxPerRoute;
			if (nTotalMax < 1)
				throw new IllegalArgumentException(
						MessageFormat.format("Total maximum number of connections must be greater than zero, actual: \"{0}\"",
								nTotalMax));
			totalMax_ = nTotalMax;
			// The pool timeout must be positive, because zero would mean waiting without limit.
			if (nTimeOut < 1)
				throw new IllegalArgumentException(
						MessageFormat.format("Timeout is required, cannot be infinite (zero) and cannot be negative, actual: \"{0}\"",
								nTimeOut));
			timeOut_ = nTimeOut;
		}
	}

	/**
	 * Creates a client without a cookie store.
	 *
	 * @param conman
	 * @param params
	 */
	protected HTTPClientFacade(ClientConnectionManager conman, HttpParams params, boolean bChunked) {
		this(conman, params, null, bChunked);
	}

	protected HTTPClientFacade(ClientConnectionManager conman, HttpParams params, MyCookieStore cstore, boolean bChunked) {
		chunked_ = bChunked;
		client = new DefaultHttpClient(conman, params);
		if (cstore != null)
			client.setCookieStore(cstore);
		else
			client.removeResponseInterceptorByClass(ResponseProcessCookies.class);
	}

	/**
	 * Turn on and off POST-redirect for HTTP client
	 * 
	 * @param bRedirectPOST
	 */
	public void setRedirectPOST(boolean bRedirectPOST) {
		// LaxRedirectStrategy also follows redirects for POST, while the default strategy does
		// not.
		client.setRedirectStrategy(bRedirectPOST ? new LaxRedirectStrategy() : new DefaultRedirectStrategy());
	}

	/**
	 * Set defaults for the servlet context.
	 *
	 * @param ctx
	 * @param nMaxPerRoute
	 * @param nTotalMax
	 * @param bChunked
	 */
	public static void setDefaults(ServletContext ctx, int nMaxPerRoute, int nTotalMax, long nTimeout, boolean bChunked) {
		// These settings only affect a shared connection manager created after this call; one
		// already stored in the context keeps its old limits.
		ctx.setAttribute(ConfigOptions.class.getName(), new ConfigOptions(nMaxPerRoute, nTotalMax, nTimeout, bChunked));
	}

	/**
	 * Decode from servlet context
	 *
	 * @param ctx
	 *            ServletContext to be evaluated
	 * @return ConfigOptions object
	 */
	private static ConfigOptions getConfigOptions(ServletContext ctx) {
		ConfigOptions cfgOpts = (ConfigOptions) ctx.getAttribute(ConfigOptions.class.getName());
		if (cfgOpts == null)
			cfgOpts = new ConfigOptions();
		return cfgOpts;
	}

	/**
	 * Access the connection manager - using thread-safe shared connections.
	 *
	 * @param ctx
	 *            Servlet context.
	 * @param sfact
	 *            LayeredSocketFactory for connecting via SSL
	 */
	private static synchronized ClientConnectionManager acquireConnectionManager(ServletContext ctx, LayeredSocketFactory sfact) {
		// A single pool is created lazily per context and shared by every session and context
		// instance. The check and the store are synchronized, so concurrent first calls build one.
		ThreadSafeClientConnManager conman = (ThreadSafeClientConnManager) ctx
				.getAttribute(ThreadSafeClientConnManager.class.getName());
		ConfigOptions cfgOpts = getConfigOptions(ctx);
		if (conman == null) {
			SchemeRegistry sch = new SchemeRegistry();
			BasicHttpParams params = new BasicHttpParams();
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			sch.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			// The SSL factory is fixed when the pool is first built, so a factory set later is
			// ignored by the shared pool.
			sch.register(new Scheme("https", sfact, 443));
			ConnManagerParams.setMaxTotalConnections(params, cfgOpts.totalMax_);
			ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(cfgOpts.maxPerRoute_));
			ConnManagerParams.setTimeout(params, cfgOpts.timeOut_);
			conman = new ThreadSafeClientConnManager(params, sch);
			ctx.setAttribute(ThreadSafeClientConnManager.class.getName(), conman);
		}
		return conman;
	}

	/**
	 * Shuts down the thread-safe shared connection pool stored in the servlet context.
	 *
	 * @param ctx
	 *            ServletContext
	 */
	public static void shutdown(ServletContext ctx) {
		ThreadSafeClientConnManager conman = (ThreadSafeClientConnManager) ctx
				.getAttribute(ThreadSafeClientConnManager.class.getName());
		if (conman != null) {
			ctx.removeAttribute(ThreadSafeClientConnManager.class.getName());
			// The attribute is removed before the pool is shut down, so later callers build a
			// fresh pool instead of getting the closed one.
			conman.shutdown();
		}
	}

	/**
	 * Creates an atomic instance using the configuration stored in the context.
	 *
	 * @param ctx
	 *            ServletContext
	 */
	public static HTTPClientFacade createAtomicInstance(ServletContext ctx) {
		ConfigOptions config = getConfigOptions(ctx);
		// Only the size limits and chunking come from the context configuration. The timeout is
		// not applied, and the SSL factory is always the default one.
		return createAtomicInstance(config.totalMax_, config.maxPerRoute_, config.chunked_);
	}

	/**
	 * CreateAtomicInstance - creates a client with a fresh cookie store, and a new connection manager just for this request.
	 */
	public static HTTPClientFacade createAtomicInstance(int nMaxTotalConn, int nMaxConnPerRoute,
			boolean bUseChunkedTransferEncoding) {
		SchemeRegistry sch = new SchemeRegistry();
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		sch.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		sch.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ConnManagerParams.setMaxTotalConnections(params, nMaxTotalConn);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(nMaxConnPerRoute));
		// A single-connection manager is used here, so the pool-size parameters have no effect
		// beyond being passed in.
		SingleClientConnManager connman = new SingleClientConnManager(params, sch);
		MyCookieStore cstore = new MyCookieStore();
		return new HTTPClientFacade(connman, params, cstore, bUseChunkedTransferEncoding);
	}

	/**
	 * WARNING: doesn't call close()
	 *
	 * @param ctx
	 *            Servlet context
	 * @return HTTPClientFacade
	 */
	public static HTTPClientFacade createInstance(ServletContext ctx) {
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		MyCookieStore cstore = new MyCookieStore();
		return new HTTPClientFacade(acquireConnectionManager(ctx, getDefaultSSLSocketFactory(ctx)), params, cstore,
				getConfigOptions(ctx).chunked_);
	}

	/**
	 * Access an HTTPClientFacade that has a CookieStore.
	 *
	 * @param req
	 *            HTTPServletRequest
	 * @return new HTTPClientFacade
	 */
	public static HTTPClientFacade getSessionInstance(HttpServletRequest req) {
		// getSession creates a session if none exists, so the cookie store persists across
		// requests from the same user.
		HttpSession sess = req.getSession();
		MyCookieStore cstore = (MyCookieStore) sess.getAttribute(MyCookieStore.class.getName());
		if (cstore == null) {
			cstore = new MyCookieStore();
			sess.setAttribute(MyCookieStore.class.getName(), cstore);
		}
		ServletContext ctx = sess.getServletContext();
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		return new HTTPClientFacade(acquireConnectionManager(ctx, getDefaultSSLSocketFactory(ctx)), params,
				cstore, getConfigOptions(ctx).chunked_);
	}

	/**
	 * Accesses the default factory, which can then be used to customize the session or context instances.
	 *
	 * @param ctx
	 *            ServletContext for storing the instance
	 * @return managed SSLSocketFactory
	 */
	private static LayeredSocketFactory getDefaultSSLSocketFactory(ServletContext ctx) {
		LayeredSocketFactory sfact = (LayeredSocketFactory) ctx.getAttribute(LayeredSocketFactory.class.getName());
		if (sfact == null) {
			// default is initialized to the system default currently
			sfact = SSLSocketFactory.getSocketFactory();
			setDefaultSSLSocketFactory(ctx, sfact);
		}
		return sfact;
	}

	/**
	 * This accesses a shared HTTPClientFacade stored directly in the context for intra-server communications. NULL cookie store is used.
	 *
	 * @param ctx
	 *            ServletContext for storing the instance.
	 * @return HTTPClientFacade
	 */
	public static HTTPClientFacade getStatelessContextInstance(ServletContext ctx) {
		// One instance is cached per context and has no cookie store, so cookies are not kept
		// between calls.
		HTTPClientFacade httpcf = (HTTPClientFacade) ctx.getAttribute(HTTPClientFacade.class.getName());
		if (httpcf == null) {
			BasicHttpParams params = new BasicHttpParams();
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			httpcf = new HTTPClientFacade(acquireConnectionManager(ctx, getDefaultSSLSocketFactory(ctx)), params,
					getConfigOptions(ctx).chunked_);
			ctx.setAttribute(HTTPClientFacade.class.getName(), httpcf);
		}
		return httpcf;
	}

	/**
	 * Stores the SSL socket factory used when creating the shared connection manager.
	 *
	 * @param ctx
	 * @param sfact
	 */
	public static void setDefaultSSLSocketFactory(ServletContext ctx, LayeredSocketFactory sfact) {
		ctx.setAttribute(LayeredSocketFactory.class.getName(), sfact);
	}

	/**
	 * Summary method for performing an HTTP request.
	 *
	 * @param req
	 *            request object
	 * @return response object
	 * @throws IOException
	 *             pass through of internal exception
	 */
	public HTTPResponseFacade execute(AbstractHTTPRequestFacade req) throws IOException {
		return new HTTPResponseFacade(client.execute(req.target, req.request));
	}

	/**
	 * Create a generic request, to be sent.
	 *
	 * @param to
	 *            destination
	 * @param extras
	 *            URL parameters
	 * @param meth
	 *            request method (POST, GET, DELETE, HEAD supported)
	 * @return wrapped request
	 * @throws UnsupportedEncodingException
	 *             exception from lower levels
	 */
	public DefaultHTTPRequestFacade createRequest(URI to, RequestInfo extras, AbstractHTTPRequestFacade.RequestMethod meth)
			throws UnsupportedEncodingException {
		return new DefaultHTTPRequestFacade(to, extras, meth, chunked_);
	}

	/**
	 * Create a request that examines number of parameters - whether POST or query parameters
	 *
	 * @param to
	 *            target URL
	 * @param extras
	 *            RequestInfo to pick up parameters from
	 * @return HTTPRequestFacade prepared
	 * @throws UnsupportedEncodingException
	 *             pass through of exception from underlying library
	 */
	public DefaultHTTPRequestFacade createRequest(URI to, RequestInfo extras) throws UnsupportedEncodingException {
		// 2K max size request in ASCII URL-encoded format
		return new DefaultHTTPRequestFacade(to, extras,
				extras.calcParamSize(AbstractHTTPRequestFacade.UTF8) > 2048 ? AbstractHTTPRequestFacade.RequestMethod.POST
						: AbstractHTTPRequestFacade.RequestMethod.GET, chunked_);
	}
}
