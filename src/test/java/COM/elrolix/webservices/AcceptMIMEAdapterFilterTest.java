/*
 * Runs AcceptMIMEAdapterFilter in front of a servlet that echoes what it received. One test also
 * runs AcceptMIMEAdapterFilterV3. Each assertion compares the filtered request with what the
 * filter made of the accept query parameter. The tests check that the chosen MIME type is placed
 * before the client's Accept header, and that accept and force-response-plaintext leave the query
 * string unless preserve-URL is set. They also check that the format extension and the response
 * Content-Type follow from that choice.
 */
package COM.elrolix.webservices;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

import COM.elrolix.EmbeddedJetty;

public class AcceptMIMEAdapterFilterTest {

	/** Answers in JSON with what it was asked for. */
	public static class EchoServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.setContentType("application/json");
			// Fields are joined by '|' in a fixed order: Accept header, query string, accept
			// parameter, parameter a, format extension; a missing value prints as null.
			resp.getWriter().print(req.getHeader("Accept") + "|" + req.getQueryString() + "|" + req.getParameter("accept") + "|"
					+ req.getParameter("a") + "|" + AcceptMIMEAdapterFilter.getFormatExtension(req));
		}
	}

	/** Starts the filter with init-params given as name, value, ... */
	static EmbeddedJetty start(Class<? extends Filter> filter, String... vsParams) throws Exception {
		ServletContextHandler ctx = new ServletContextHandler();
		FilterHolder holder = ctx.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
		// Parameters come in name, value pairs; an odd count would index past the array's end.
		for (int c = 0; c < vsParams.length; c += 2)
			holder.setInitParameter(vsParams[c], vsParams[c + 1]);
		ctx.addServlet(EchoServlet.class, "/echo");
		return new EmbeddedJetty(ctx);
	}

	static EmbeddedJetty.Reply get(EmbeddedJetty jetty, String sPath) throws IOException {
		// Every request carries Accept text/html, which is why each expected Accept value ends in
		// ',text/html'.
		return jetty.send("GET", sPath, Collections.singletonMap("Accept", "text/html"), null);
	}

	@Test
	public void putsChosenTypeFirstAndStripsDirectives() throws Exception {
		try (EmbeddedJetty jetty = start(AcceptMIMEAdapterFilter.class, "allow-ie-content-type-hack", "true")) {
			EmbeddedJetty.Reply reply = get(jetty, "/echo?accept=JSON&a=1&force-response-plaintext=true");
			// accept=JSON puts application/json first and gives extension json; both directives
			// are removed from the query string, which keeps the trailing '&' of 'a=1&'.
			assertEquals("application/json,text/html|a=1&|null|1|json", reply.body);
			// force-response-plaintext=true overrides the servlet's application/json; spaces and
			// case are dropped before comparing.
			assertEquals("text/plain;charset=utf-8", reply.header("Content-Type").replace(" ", "").toLowerCase());

			reply = get(jetty, "/echo?accept=xml&force-response-plaintext=false");
			assertEquals("application/xml,text/html||null|null|xml", reply.body);
			assertEquals("application/json", reply.header("Content-Type"));
		}
	}

	@Test
	public void defaultEntryAndPreservedURL() throws Exception {
		try (EmbeddedJetty jetty = start(AcceptMIMEAdapterFilter.class, "preserve-URL", "yes", "default-accept-mime-entry", "application/xml")) {
			// With preserve-URL the query string stays whole; pdf is not mapped, so the default
			// entry application/xml goes first and no extension is set, while text maps to
			// text/plain with extension text.
			assertEquals("application/xml,text/html|accept=pdf&a=1|pdf|1|null", get(jetty, "/echo?accept=pdf&a=1").body);
			assertEquals("text/plain,text/html|accept=text|text|null|text", get(jetty, "/echo?accept=text").body);
		}
	}

	/** Without a default entry or an accept parameter there is nothing to add: the client's Accept stays. */
	@Test
	public void keepsAcceptHeaderWithNothingToAdd() throws Exception {
		for (Class<? extends Filter> filter : Arrays.asList(AcceptMIMEAdapterFilter.class, AcceptMIMEAdapterFilterV3.class))
			try (EmbeddedJetty jetty = start(filter)) {
				assertEquals(filter.getName(), "text/html|a=1|null|1|null", get(jetty, "/echo?a=1").body);
			}
	}
}
