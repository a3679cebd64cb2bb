/*
 * Runs CharsetEncodingFilter in front of an echo servlet in an embedded Jetty and checks that the
 * path, query, form and text body arrive decoded. One server, started once for the class with the
 * good properties file, serves the first two tests. The last test builds its own server with a
 * properties file naming an unknown charset.
 */
package COM.elrolix.web.servlet;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import COM.elrolix.EmbeddedJetty;

public class CharsetEncodingFilterTest {

	/** Answers the path info and parameter "q", or the body as read through getReader for text. */
	public static class EchoServlet extends HttpServlet {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.setCharacterEncoding("UTF-8");
			// A text/ content type sends back the first body line; any other type, or none, sends
			// the path info and q.
			resp.getWriter().print(req.getContentType() != null && req.getContentType().startsWith("text/")
					? req.getReader().readLine() : req.getPathInfo() + " " + req.getParameter("q"));
		}
	}

	/**
	 * Shared by all tests here; started in start and closed in stop.
	 */
	static EmbeddedJetty jetty;

	/** Web app charset-app, its filter settings named by the given resource. */
	static ServletContextHandler app(String sPropertiesFile) {
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.setContextPath("/app");
		// The app's resources come from the charset-app folder on the classpath.
		ctx.setBaseResource(Resource.newClassPathResource("/charset-app"));
		// The filter runs on every path, for REQUEST dispatches only.
		FilterHolder filter = ctx.addFilter(CharsetEncodingFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		filter.setInitParameter("propertiesFile", sPropertiesFile);
		ctx.addServlet(EchoServlet.class, "/echo/*");
		return ctx;
	}

	@BeforeClass
	public static void start() throws Exception {
		jetty = new EmbeddedJetty(app("/WEB-INF/charset-filter.properties"));
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.close();
	}

	static EmbeddedJetty.Reply post(String sContentType, String sBody) throws IOException {
		// The body is always UTF-8 bytes, whatever content type is named.
		return jetty.send("POST", "/app/echo/f", Collections.singletonMap("Content-Type", sContentType), sBody.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void decodesNonASCIIQueryPathAndForm() throws Exception {
		// %C3%A9 is é and %E2%82%AC is € in UTF-8.
		assertEquals("/\u00e9t\u00e9 \u20ac", jetty.get("/app/echo/%C3%A9t%C3%A9?q=%E2%82%AC").body);
		assertEquals("/f \u65e5\u00e9", post("application/x-www-form-urlencoded", "q=%E6%97%A5%C3%A9").body);
	}

	/** A body whose request names no charset is read with the configured one. */
	@Test
	public void readsBodyWithConfiguredCharset() throws Exception {
		// text/plain names no charset, so a matching reply shows the configured charset read the
		// UTF-8 bytes.
		assertEquals("\u00e9t\u00e9 \u65e5", post("text/plain", "\u00e9t\u00e9 \u65e5").body);
	}

	/** With a charset name the JVM doesn't know, requests reach the servlet undecoded. */
	@Test
	public void unknownCharsetPassesRequestsThrough() throws Exception {
		try (EmbeddedJetty bad = new EmbeddedJetty(app("/WEB-INF/bad-charset.properties"))) {
			EmbeddedJetty.Reply reply = bad.get("/app/echo/p?q=x");
			assertEquals(200, reply.status);
			// Plain ASCII reads the same undecoded, so the request is answered as usual.
			assertEquals("/p x", reply.body);
		}
	}
}
