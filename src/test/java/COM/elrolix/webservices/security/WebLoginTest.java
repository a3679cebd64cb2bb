/*
 * Runs form login and FMEServerAuthFilter together in one embedded Jetty context shared by all
 * tests. LoginServlet logs users in and out, AuthFilter guards /app in Form mode and /api in Basic
 * mode, and UserServlet answers with the session's user. A form login leaves an auth token cookie.
 * The filter accepts that token as a cookie, in an fmetoken header or in the opt_run parameter.
 * Logging out or logging in again disables the earlier token. In Form mode a failure shows the
 * form with a status and cause; in Basic mode it gives a 401, with or without a challenge.
 */
package COM.elrolix.webservices.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import COM.elrolix.EmbeddedJetty;
import COM.elrolix.EmbeddedJetty.Reply;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.web.conn.AuthenticationFailureException;
import COM.elrolix.web.conn.AuthorizationFailureException;
import COM.elrolix.web.conn.ConnectionManager;

/** Form login/logout (AuthFormServlet, AuthUtil, ConnectionManager) and FMEServerAuthFilter. */
public class WebLoginTest {

	/** The caller's part: registers the connection manager for the job server. */
	public static class Setup implements ServletContextListener {
		@Override
		public void contextInitialized(ServletContextEvent e) {
			// AuthFilter.authenticate looks the manager up through the servlet context, so it has
			// to exist before the first request.
			ConnectionManager.createInstance(e.getServletContext(), "localhost", 7071, 60000, 600000, "tests", null);
		}

		@Override
		public void contextDestroyed(ServletContextEvent e) {
		}
	}

	public static class LoginServlet extends AuthFormServlet {
		@Override
		protected FMEServerUser getAuthDetails(HttpServletRequest req, HttpServletResponse resp) {
			// Parameters user and password come from the query string that login() builds.
			return new FMEServerUser(req.getParameter("user"), req.getParameter("password"));
		}

		@Override
		protected void fetchDefault(HttpServletRequest req, HttpServletResponse resp, StatusType status) throws IOException {
			// Writes the status and the request attribute cause, so tests read the form's state
			// from the body; a missing value prints null.
			resp.getWriter().print("form " + status + " " + req.getAttribute("cause"));
		}
	}

	/** Mode from the init parameter "mode"; logs in through the connection manager. */
	public static class AuthFilter extends FMEServerAuthFilter {
		@Override
		protected SecurityMode getSecurityMode() {
			// valueOf throws for a name SecurityMode does not define; the filters here set Form or
			// Basic.
			return SecurityMode.valueOf(getConfig().getInitParameter("mode"));
		}

		@Override
		protected FMEServerUser getDefaultUser() {
			return null;
		}

		@Override
		protected AuthenticationResults authenticate(HttpServletRequest req, Credential credential) throws ServletException {
			try {
				// Acquires the connection on the request's session, creating one if needed, and
				// takes name and id from the server's identity.
				IFMEIdentity id = ConnectionManager.acquireInstance(req.getServletContext())
						.acquireConnection(req.getSession(), credential).getServer().getIdentity();
				return new AuthenticationResults(AuthStatusType.OK, id.getUserName(), id.getId());
			} catch (AuthenticationFailureException ex) {
				return new AuthenticationResults(AuthStatusType.AuthenticationFailure);
			} catch (AuthorizationFailureException ex) {
				return new AuthenticationResults(AuthStatusType.AuthorizationFailure);
			}
		}
	}

	/** Shows the session's user. */
	public static class UserServlet extends HttpServlet {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Uses only an existing session; the filter is expected to have stored the user there.
			FMEServerUser user = FMEServerUser.getCurrentUser(req.getSession(false));
			resp.getWriter().print(user.getUsername() + " " + user.getId());
		}
	}

	/** Marks single sign-on as in progress in a new session, as the caller's SSO part does. */
	public static class SsoServlet extends HttpServlet {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) {
			// Only the attribute is set; the test adds the sso_state cookie itself.
			req.getSession().setAttribute("ssoInProgress", true);
		}
	}

	/**
	 * The user name and id the server gives for editor, in the form UserServlet prints them.
	 */
	static final String kEditor = "editor 6f1c2a0e-3b7d-4c55-9e8a-2d4f7b1c9a10";
	/**
	 * Shared by every test; started once before all tests and closed after them.
	 */
	static EmbeddedJetty jetty;

	@BeforeClass
	public static void start() throws Exception {
		// SESSIONS enables HTTP sessions, which the filter, the connection manager and UserServlet
		// all use.
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.setContextPath("/ctx");
		ctx.addEventListener(new Setup());
		// The servlet is named so the Form-mode filter can point to it through form-servlet; the
		// two names must match.
		ServletHolder login = new ServletHolder("login", LoginServlet.class);
		ctx.addServlet(login, "/login/*");
		FilterHolder form = ctx.addFilter(AuthFilter.class, "/app/*", EnumSet.of(DispatcherType.REQUEST));
		form.setInitParameter("mode", "Form");
		form.setInitParameter("form-servlet", "login");
		// Basic mode for /api, which needs no form servlet.
		ctx.addFilter(AuthFilter.class, "/api/*", EnumSet.of(DispatcherType.REQUEST)).setInitParameter("mode", "Basic");
		ctx.addServlet(UserServlet.class, "/app/*");
		ctx.addServlet(UserServlet.class, "/api/*");
		ctx.addServlet(SsoServlet.class, "/sso");
		jetty = new EmbeddedJetty(ctx);
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.close();
	}

	static Reply send(String sMethod, String sPath, String... headers) throws IOException {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < headers.length; i += 2)
			map.put(headers[i], headers[i + 1]);
		// POST sends an empty body and GET none; headers come in name, value pairs.
		return jetty.send(sMethod, sPath, map, sMethod.equals("POST") ? new byte[0] : null);
	}

	static Reply login(String sUser, String sPassword, String sReferer) throws IOException {
		// Values are not URL-encoded, so they must contain no characters that need escaping.
		return send("POST", "/ctx/login/now?user=" + sUser + "&password=" + sPassword + "&referer=" + sReferer);
	}

	/** The value of a cookie the reply sets, or null. */
	static String cookie(Reply reply, String sName) {
		// Reads the raw header list from the connection, since a reply may set several cookies.
		List<String> all = reply.conn.getHeaderFields().get("Set-Cookie");
		if (all != null)
			for (String s : all)
				if (s.startsWith(sName + "="))
					return s.substring(sName.length() + 1, s.indexOf(';'));
		return null;
	}

	static String basic(String sUserPass) {
		return "Basic " + Base64.getEncoder().encodeToString(sUserPass.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void formLoginSetsTheTokenCookiesAndLogoutDisablesTheToken() throws Exception {
		Reply reply = login("editor", "ink-17", "/ctx/app/page");
		// A successful login redirects to the referer.
		assertEquals(302, reply.status);
		assertTrue(reply.header("Location").endsWith("/ctx/app/page"));
		String sAuth = cookie(reply, "auth");
		String sName = cookie(reply, "authName");
		// The token is 40 word characters; authName arrives URL-encoded, with '+' for each space.
		assertTrue(sAuth, sAuth.matches("\\w{40}"));
		assertTrue(sName, sName.startsWith("Web+Application+Login+-+"));
		assertEquals(kEditor, send("GET", "/ctx/app/page", "Cookie", "auth=" + sAuth).body);

		// Logout is a POST to /login/end carrying both cookies.
		reply = send("POST", "/ctx/login/end", "Cookie", "auth=" + sAuth + "; authName=" + sName);
		assertEquals("form LoggedOut null", reply.body);
		reply = send("GET", "/ctx/app/page", "Cookie", "auth=" + sAuth);
		// The logged-out token now counts as expired.
		assertEquals(401, reply.status);
		assertEquals("form Expired null", reply.body);
	}

	@Test
	public void formLoginFailuresAndRules() throws Exception {
		// Each case lists user, password and the cause the form must show; none of them may
		// receive a token.
		for (String[] c : new String[][] { { "editor", "wrong", "Unspecified" }, { "nobody", "ink-17", "Unspecified" },
				{ "stale", "old-99", "PasswordExpired" }, { "fresh", "new-01", "PasswordChangeNeeded" } }) {
			Reply reply = login(c[0], c[1], "/ctx/app/page");
			assertEquals(200, reply.status);
			assertEquals("form AuthenticationFailed " + c[2], reply.body);
			assertNull(cookie(reply, "auth"));
		}
		// a user who may not use the server gets no token
		assertNull(cookie(login("visitor", "peek-33", "/ctx/app/page"), "auth"));
		// an off-site referer sends the user to the application's root
		Reply first = login("editor", "ink-17", "//elsewhere.example/x");
		// Strips scheme and host, if present, before comparing the path.
		assertEquals("/ctx", first.header("Location").replaceFirst("^https?://[^/]+", ""));
		// a new login disables the user's earlier login token
		String sSecond = cookie(login("editor", "ink-17", "/ctx/"), "auth");
		// The first login's token is refused once editor has logged in again, while the second one
		// still works.
		assertEquals(401, send("GET", "/ctx/api/x?opt_run=" + cookie(first, "auth")).status);
		assertEquals(kEditor, send("GET", "/ctx/api/x?opt_run=" + sSecond).body);
		// GET, or a POST to another path, shows the form
		assertEquals("form null null", send("GET", "/ctx/login/now").body);
		assertEquals("form null null", send("POST", "/ctx/login/other").body);
	}

	@Test
	public void authFilterPassesTheLoginTokenAndBasicCredentials() throws Exception {
		String sAuth = cookie(login("editor", "ink-17", "/ctx/"), "auth");
		assertEquals(kEditor, send("GET", "/ctx/app/x", "Cookie", "auth=" + sAuth).body);
		assertEquals(kEditor, send("GET", "/ctx/app/x", "Authorization", "fmetoken token=" + sAuth).body);
		assertEquals(kEditor, send("GET", "/ctx/api/x?opt_run=" + sAuth).body);
		assertEquals(kEditor, send("GET", "/ctx/api/x", "Authorization", basic("editor:ink-17")).body);
	}

	@Test
	public void authFilterRejections() throws Exception {
		// a bad token: 401 in Basic mode, the form in Form mode
		Reply reply = send("GET", "/ctx/api/x?opt_run=0123456789");
		assertEquals(401, reply.status);
		assertNull(reply.header("WWW-Authenticate"));
		reply = send("GET", "/ctx/app/x", "Cookie", "auth=0123456789");
		assertEquals(401, reply.status);
		assertEquals("form Expired null", reply.body);
		// no token: the form, or a Basic challenge for missing, wrong or unauthorised credentials
		assertEquals("form Expired null", send("GET", "/ctx/app/x").body);
		for (String sAuthorization : new String[] { null, basic("editor:wrong"), basic("visitor:peek-33") }) {
			reply = sAuthorization == null ? send("GET", "/ctx/api/x") : send("GET", "/ctx/api/x", "Authorization", sAuthorization);
			assertEquals(401, reply.status);
			assertNotNull(reply.header("WWW-Authenticate"));
		}
	}

	@Test
	public void formModeWithSingleSignOnInProgressShowsTheForm() throws Exception {
		// The JSESSIONID cookie ties the next request to the session where the SSO flag was set.
		String sSession = cookie(send("GET", "/ctx/sso"), "JSESSIONID");
		// With SSO in progress and sso_state Unauthenticated, the Form-mode filter is expected to
		// answer 401 with the form.
		Reply reply = send("GET", "/ctx/app/x", "Cookie", "JSESSIONID=" + sSession + "; sso_state=Unauthenticated");
		assertEquals(401, reply.status);
		assertEquals("form Expired null", reply.body);
	}
}
