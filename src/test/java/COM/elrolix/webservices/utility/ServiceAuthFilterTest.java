/*
 * Starts one embedded Jetty server with three copies of the authentication filter in front of a
 * servlet that prints the logged-in user's name. Each filter copy has its own path, security mode
 * and job-server host. start() first logs in as author and makes a session token, because the
 * token tests need it before any request. All tests then share the static server and token.
 * Requests go through get(), which sets the Authorization header, and each test checks either the
 * printed user name or the status and challenge header of a refused login.
 */
package COM.elrolix.webservices.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import COM.elrolix.EmbeddedJetty;
import COM.elrolix.EmbeddedJetty.Reply;
import COM.elrolix.fmeserver.api.FMEServer;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.webservices.security.AuthUtil;
import COM.elrolix.webservices.security.BasicCredential;
import COM.elrolix.webservices.security.Credential;
import COM.elrolix.webservices.security.FMEServerUser;

public class ServiceAuthFilterTest {

	/** The caller's part: logs in to the job server at the "host" init parameter; mode from "mode". */
	public static class Filter extends ServiceAuthFilter {
		@Override
		protected void authenticate(HttpServletRequest req, Credential cred) throws FMEServerException {
			// Each request logs in a fresh session with the request's credential. A failed login
			// throws out of here, and the tests expect the base filter to answer with 401 or 500
			// depending on the kind of failure.
			IFMEServerSession session = FMEServer.createServerSession();
			// The host comes from the filter's init parameter and the port is fixed.
			// StandInServer.login refuses any host or port other than its own with a GENERAL
			// failure, which is how the /elsewhere path gets its 500.
			session.init(cred.createConnectionInfo(session, config.getInitParameter("host"), 7071), null);
			req.setAttribute("user", session.getIdentity().getUserName());
		}

		@Override
		protected SecurityMode getSecurityMode(HttpServletRequest req) {
			// An init parameter that names no SecurityMode constant makes valueOf throw
			// IllegalArgumentException.
			return SecurityMode.valueOf(config.getInitParameter("mode"));
		}

		@Override
		protected FMEServerUser getDefaultCredentials() {
			return new FMEServerUser("", "");
		}
	}

	public static class UserServlet extends HttpServlet {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Prints the attribute that authenticate set, so the body is the name the job server
			// logged the session in as.
			resp.getWriter().print(req.getAttribute("user"));
		}
	}

	static void filter(ServletContextHandler ctx, String sPath, String sMode, String sHost) {
		FilterHolder holder = ctx.addFilter(Filter.class, sPath, EnumSet.of(DispatcherType.REQUEST));
		holder.setInitParameter("mode", sMode);
		holder.setInitParameter("host", sHost);
	}

	static Reply get(String sPath, String sAuthorization) throws IOException {
		// A null authorization sends no header map at all, which gives the missing-credentials
		// case.
		return jetty.send("GET", sPath, sAuthorization == null ? null : Collections.singletonMap("Authorization", sAuthorization), null);
	}

	static String basic(String sUserPass) {
		return "Basic " + Base64.getEncoder().encodeToString(sUserPass.getBytes(StandardCharsets.UTF_8));
	}

	static EmbeddedJetty jetty;
	static String token;

	@BeforeClass
	public static void start() throws Exception {
		IFMEServerSession session = FMEServer.createServerSession();
		session.init(new BasicCredential("author", "quill-42").createConnectionInfo(session, "localhost", 7071), null);
		// StandInServer keeps tokens for the whole JVM, so the value made from this session also
		// logs in the filter's own sessions.
		token = AuthUtil.generateSessionToken("service test", "author", session.getSecurityManager());

		ServletContextHandler ctx = new ServletContextHandler();
		filter(ctx, "/token/*", "TOKEN", "localhost");
		filter(ctx, "/basic/*", "HTTP_BASIC", "localhost");
		filter(ctx, "/elsewhere/*", "HTTP_BASIC", "elsewhere.example");
		ctx.addServlet(UserServlet.class, "/*");
		jetty = new EmbeddedJetty(ctx);
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.close();
	}

	@Test
	public void tokenAndBasicRequestsReachTheService() throws Exception {
		assertEquals("author", get("/token/x?token=" + token, null).body);
		assertEquals("author", get("/token/x", "fmetoken token=" + token).body);
		assertEquals("author", get("/basic/x", basic("author:quill-42")).body);
	}

	@Test
	public void failedLoginsAre401OrAChallenge() throws Exception {
		// TOKEN: a bad or missing token is a plain 401
		for (Reply reply : new Reply[] { get("/token/x?token=0123", null), get("/token/x", "fmetoken token="),
				get("/token/x", basic("author:quill-42")) }) {
			// A TOKEN-mode filter never sends a challenge, even when the request carries valid
			// Basic credentials instead of a token.
			assertEquals(401, reply.status);
			assertNull(reply.header("WWW-Authenticate"));
		}
		// HTTP_BASIC: missing, wrong or unauthorised credentials get a Basic challenge
		for (String sAuthorization : new String[] { null, basic("author:wrong"), basic("visitor:peek-33") }) {
			Reply reply = get("/basic/x", sAuthorization);
			assertEquals(401, reply.status);
			assertEquals("Basic realm=\"FME Server Authentication\"", reply.header("WWW-Authenticate"));
		}
		// other server failures are errors, not challenges
		assertEquals(500, get("/elsewhere/x", basic("author:quill-42")).status);
	}
}
