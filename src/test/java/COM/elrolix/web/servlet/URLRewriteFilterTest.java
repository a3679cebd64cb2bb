package COM.elrolix.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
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
			URLRewriteFilter.MappedRequestInfo info = URLRewriteFilter.getInfo(req);
			resp.getWriter().print(info.mappedURI + " " + req.getPathInfo() + " from " + info.requestURI);
		}
	}

	static EmbeddedJetty start(String sMappings, String sFallback) throws Exception {
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.setContextPath("/app");
		FilterHolder filter = ctx.addFilter(URLRewriteFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		filter.setInitParameter("mappings", sMappings);
		if (sFallback != null)
			filter.setInitParameter("servlet-fallback", sFallback);
		ctx.addServlet(EchoServlet.class, "/echo/*");
		return new EmbeddedJetty(ctx);
	}

	@Test
	public void forwardsAndRedirectsMappedPaths() throws Exception {
		try (EmbeddedJetty jetty = start("\"/p/{name}\" -> \"/echo/${name}\"; \"/old/**\" => \"/echo/@{GLOB}\"", null)) {
			EmbeddedJetty.Reply reply = jetty.get("/app/p/bob");
			assertEquals(200, reply.status);
			assertEquals("/echo/bob /bob from /app/p/bob", reply.body);

			reply = jetty.get("/app/old/x/y");
			assertEquals(302, reply.status);
			assertTrue(reply.header("Location"), reply.header("Location").endsWith("/app/echo/x/y"));
		}
	}
}
