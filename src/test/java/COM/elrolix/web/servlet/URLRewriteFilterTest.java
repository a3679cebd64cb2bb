package COM.elrolix.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

import COM.elrolix.EmbeddedJetty;

public class URLRewriteFilterTest {

	/** Echoes where a request arrived and what the filter recorded of it. */
	public static class EchoServlet extends HttpServlet {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// getInfo gives null when the filter mapped nothing, which prints '-' for a request
			// that reached the servlet unmapped.
			URLRewriteFilter.MappedRequestInfo info = URLRewriteFilter.getInfo(req);
			resp.getWriter().print((info == null ? "-" : info.mappedURI) + " " + req.getPathInfo() + " from " + req.getRequestURI());
		}
	}

	/** Records what the rewrite filter throws, as a caller's error-logging filter in front of it would. */
	public static class Guard implements Filter {
		/**
		 * Static and shared by every context, so a test that reads it clears it first;
		 * copy-on-write lets request threads add while the test thread reads.
		 */
		static final List<Throwable> thrown = new CopyOnWriteArrayList<>();
		@Override public void init(FilterConfig cfg) {}
		@Override public void destroy() {}
		@Override
		public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
			try {
				chain.doFilter(req, resp);
			} catch (IOException | ServletException | RuntimeException e) {
				thrown.add(e);
				// Rethrowing leaves the container's own error handling, and so the response
				// status, as it would be without Guard.
				throw e;
			}
		}
	}

	static EmbeddedJetty start(String sMappings, String sFallback) throws Exception {
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.setContextPath("/app");
		// Added before the rewrite filter, so Guard sits outside it; both match only REQUEST
		// dispatches, so a forward to /echo does not pass through them again.
		ctx.addFilter(Guard.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		FilterHolder filter = ctx.addFilter(URLRewriteFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		filter.setInitParameter("mappings", sMappings);
		// Left unset when null, so the filter's own default applies.
		if (sFallback != null)
			filter.setInitParameter("servlet-fallback", sFallback);
		ctx.addServlet(EchoServlet.class, "/echo/*");
		return new EmbeddedJetty(ctx);
	}

	@Test
	public void forwardsAndRedirectsMappedPaths() throws Exception {
		// '->' forwards, shown by the 200 and the unchanged request URI, while '=>' answers 302
		// with a Location built from the glob's matched rest, x/y here.
		try (EmbeddedJetty jetty = start("\"/p/{name}\" -> \"/echo/${name}\"; \"/old/**\" => \"/echo/@{GLOB}\"", null)) {
			EmbeddedJetty.Reply reply = jetty.get("/app/p/bob");
			assertEquals(200, reply.status);
			assertEquals("/echo/bob /bob from /app/p/bob", reply.body);
			// the forwarded path info is decoded once
			assertEquals("/echo/1+1 /1+1 from /app/p/1+1", jetty.get("/app/p/1+1").body);
			// The mapped URI keeps %25 encoded, while the path info the servlet sees is decoded
			// once to %.
			assertEquals("/echo/100%25 /100% from /app/p/100%25", jetty.get("/app/p/100%25").body);

			reply = jetty.get("/app/old/x/y");
			assertEquals(302, reply.status);
			assertTrue(reply.header("Location"), reply.header("Location").endsWith("/app/echo/x/y"));

			// servlet-fallback defaults to on: an unmapped path goes down the chain
			assertEquals("- /z from /app/echo/z", jetty.get("/app/echo/z").body);
		}
	}

	/** Optional part, tag names in any case, "~>" forwarding unwrapped, first match wins, no fallback. */
	@Test
	public void optionalPartsPlainForwardFirstMatchAndNoFallback() throws Exception {
		Guard.thrown.clear();
		// /app/doc/7 matches the first rule with the optional part absent, giving /echo/7.
		// /app/doc/7/pdf fails the json|xml choice and falls to the second rule, which keeps the
		// original request URI. With fallback off, the unmapped /app/echo/7 answers 404.
		try (EmbeddedJetty jetty = start("#( docs )# \"/doc/{docId}/[{fmt:json|xml}]\" ~> \"/echo/${docId}/${fmt}\";\n"
				+ "\"/doc/**\" -> \"/echo/other\"", "no")) {
			assertEquals("/echo/7/xml /7/xml from /app/echo/7/xml", jetty.get("/app/doc/7/xml").body);
			assertEquals("/echo/7 /7 from /app/echo/7", jetty.get("/app/doc/7").body);
			assertEquals("/echo/other /other from /app/doc/7/pdf", jetty.get("/app/doc/7/pdf").body);
			assertEquals(404, jetty.get("/app/echo/7").status);
			// An empty list shows that nothing was thrown, not even for the 404.
			assertEquals("[]", Guard.thrown.toString());
		}
	}
}
