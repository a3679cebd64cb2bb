/*
 * Runs an embedded Jetty with an echo servlet and a proxy servlet to check how HTTPClientFacade
 * instances send requests and keep cookies. The echo servlet reports the method, whether "a" came
 * in the query or the body, and a visit count read from a cookie it sets on each reply. A test can
 * therefore read from the body whether the client sent the cookie back. The proxy servlet calls
 * the echo servlet through the facade tied to its caller's HTTP session. Other tests use a
 * standalone atomic instance, the context-wide instance, and the self-signed trust manager with
 * two fixed certificates.
 */
package COM.elrolix.web.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

import COM.elrolix.EmbeddedJetty;
import COM.elrolix.web.client.AbstractHTTPRequestFacade.RequestMethod;
import COM.elrolix.web.util.RequestInfo;

public class HTTPClientFacadeTest {

	/** The far end: tells how "a" came, counts visits in a cookie; ?status=N fails, ?gz=1 gzips. */
	public static class EchoServlet extends HttpServlet {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Checked first, so an error reply sets no cookie and writes no body of its own.
			if (req.getParameter("status") != null) {
				resp.sendError(Integer.parseInt(req.getParameter("status")));
				return;
			}
			// The count starts at 0 when no visits cookie came, so the first reply says visits=0
			// and sets the cookie to 1.
			int nVisits = 0;
			if (req.getCookies() != null)
				for (Cookie c : req.getCookies())
					if (c.getName().equals("visits"))
						nVisits = Integer.parseInt(c.getValue());
			resp.addCookie(new Cookie("visits", String.valueOf(nVisits + 1)));
			resp.setContentType("text/plain;charset=UTF-8");
			String a = req.getParameter("a");
			// The query string is null only when nothing came in the URL, which here means "a" was
			// posted in the body. Values longer than 100 characters are reported by length, so the
			// 2100-character value reads as 2100. "a" is read without a null check, so every
			// request reaching this line must carry it.
			byte[] body = (req.getMethod() + (req.getQueryString() == null ? " body " : " query ")
					+ (a.length() > 100 ? a.length() : a) + " visits=" + nVisits).getBytes(StandardCharsets.UTF_8);
			if (req.getParameter("gz") != null) {
				resp.setHeader("Content-Encoding", "gzip");
				GZIPOutputStream gz = new GZIPOutputStream(resp.getOutputStream());
				gz.write(body);
				// finish writes the gzip trailer without closing the response stream.
				gz.finish();
			} else
				resp.getOutputStream().write(body);
		}
	}

	/** The caller: a servlet that calls the echo servlet through its session's facade. */
	public static class ProxyServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// The facade belongs to the HTTP session, so its cookie store follows the session
			// cookie the test sends back.
			HTTPClientFacade client = HTTPClientFacade.getSessionInstance(req);
			RequestInfo info = new RequestInfo();
			info.addParam("a", req.getParameter("a"));
			// The echo servlet is reached on the same port this request came in on.
			URI to = URI.create("http://127.0.0.1:" + req.getLocalPort() + "/echo");
			// Parameter m names the RequestMethod, such as GET or POST, and dump copies the echo
			// reply into this response.
			client.execute(client.createRequest(to, info, RequestMethod.valueOf(req.getParameter("m")))).dump(resp);
		}
	}

	static EmbeddedJetty start() throws Exception {
		// SESSIONS turns on HTTP sessions, so the proxy's requests have a session to hold their
		// facade.
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.addServlet(EchoServlet.class, "/echo");
		ctx.addServlet(ProxyServlet.class, "/proxy");
		return new EmbeddedJetty(ctx);
	}

	@Test
	public void sessionFacadeGetsAndPostsKeepingCookies() throws Exception {
		try (EmbeddedJetty jetty = start()) {
			// %C3%BC is ü in UTF-8, so the expected body shows the parameter passed through
			// intact.
			EmbeddedJetty.Reply reply = jetty.get("/proxy?m=GET&a=%C3%BC");
			assertEquals("GET query \u00fc visits=0", reply.body);
			// Only the name=value part of the session cookie is kept, so it can be sent back as a
			// Cookie header.
			String sSession = reply.header("Set-Cookie").split(";")[0];

			reply = jetty.send("GET", "/proxy?m=POST&a=%C3%A9", Collections.singletonMap("Cookie", sSession), null);
			assertEquals(200, reply.status);
			// visits=1 shows that the session's facade kept the echo cookie from the first call.
			assertEquals("POST body \u00e9 visits=1", reply.body);

			// another session has its own cookie store
			assertEquals("GET query x visits=0", jetty.get("/proxy?m=GET&a=x").body);
		}
	}

	@Test
	public void errorStatusThrowsLongParamsArePostedGzipIsDecoded() throws Exception {
		try (EmbeddedJetty jetty = start()) {
			// A facade tied to no session, called straight from the test.
			HTTPClientFacade client = HTTPClientFacade.createAtomicInstance(4, 2, false);
			URI echo = URI.create(jetty.url("/echo"));

			RequestInfo info = new RequestInfo();
			info.addParam("status", "404");
			HTTPResponseFacade resp = client.execute(client.createRequest(echo, info, RequestMethod.GET));
			try {
				resp.assertOK();
				fail("no HTTPStatusException");
			} catch (HTTPStatusException e) {
				assertEquals(404, e.getCode());
			}
			// The failed response is finished before the same client sends its next request.
			resp.finish();

			// past 2K of encoded parameters the request goes as a POST
			info = new RequestInfo();
			// 2100 characters of z, well past 2K once encoded.
			info.addParam("a", new String(new char[2100]).replace('\0', 'z'));
			// No method is given, so the facade chooses one; the short list in the gzip call below
			// goes as a GET.
			resp = client.execute(client.createRequest(echo, info));
			resp.assertOK();
			assertEquals("POST body 2100 visits=0", IOUtils.toString(resp.openStream(), StandardCharsets.UTF_8));

			info = new RequestInfo();
			info.addParam("gz", "1");
			// the URI's own query is kept as it was encoded
			resp = client.execute(client.createRequest(URI.create(jetty.url("/echo?a=x%26y")), info));
			assertEquals("gzip", resp.getHeader("Content-Encoding"));
			// visits=1 shows this client kept the cookie from the POST. x%26y arrives as x&y, and
			// openStream gives the body already gunzipped.
			assertEquals("GET query x&y visits=1", IOUtils.toString(resp.openStream(), StandardCharsets.UTF_8));
		}
	}

	/** The context's shared instance serves many users, so it sends back no cookie it was given. */
	@Test
	public void statelessContextInstanceKeepsNoCookies() throws Exception {
		try (EmbeddedJetty jetty = start()) {
			// The instance is shared through the servlet context, which is taken from the server's
			// handler.
			HTTPClientFacade client = HTTPClientFacade
					.getStatelessContextInstance(((ServletContextHandler) jetty.server.getHandler()).getServletContext());
			RequestInfo info = new RequestInfo();
			info.addParam("a", "x");
			// Both calls read visits=0, so the cookie set by the first reply was not sent with the
			// second request.
			for (int c = 0; c < 2; c++) {
				HTTPResponseFacade resp = client.execute(client.createRequest(URI.create(jetty.url("/echo")), info));
				assertEquals("GET query x visits=0", IOUtils.toString(resp.openStream(), StandardCharsets.UTF_8));
			}
		}
	}

	/** CN=self.test, signed by its own key, and CN=leaf.test, issued by CN=ca.test; both valid 2000 to 2199. */
	static final String kSelfSigned = "MIIBQDCB56ADAgECAgh6q644sKxA0zAKBggqhkjOPQQDAjAUMRIwEAYDVQQDEwlzZWxmLnRlc3QwIBcNMDAwMTAxMDY0NjAzWhgPMjE5OTExMTMwNjQ2MDNaMBQxEjAQBgNVBAMTCXNlbGYudGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABF2LfeTcYsl5auHXidNGpTVymnKZQ5aiIcs3HQVGpM+6/QC0wTywTB56YxQYeO4PJ3+h8VSFwqaNs7NT1BnGRPSjITAfMB0GA1UdDgQWBBQM7FxVs1sSqbeUKgeOyjqRg43AQjAKBggqhkjOPQQDAgNIADBFAiAyvaGEDn9TMIBFHa5JwCiiwl/O2qJwUoxtb/8rVn3InQIhAOvTUCaPT+kMyozvKsYGQqwRkg9wemubSBfIwF6fbrTr";
	static final String kIssued = "MIIBYDCCAQegAwIBAgIJAIxC9RLlTXo4MAoGCCqGSM49BAMCMBIxEDAOBgNVBAMTB2NhLnRlc3QwIBcNMDAwMTAxMDY0NjIyWhgPMjE5OTExMTMwNjQ2MjJaMBQxEjAQBgNVBAMTCWxlYWYudGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABAYO/t7fl2tROEZrSevFsT1GDINha/Pbqd4cZc0dx1XZcW8pghgvGmPnzKvQYqQWOxeQ1i/5194CKtRO7eWj9c6jQjBAMB0GA1UdDgQWBBSolmTeXB8asXyo7UaJrB2hhPp5UjAfBgNVHSMEGDAWgBRyWNI3LhRTGoxeDLmiQ1UUW0kCGzAKBggqhkjOPQQDAgNHADBEAiBRirNDPpyKe6+clx2/W3trMtoSi+hA+BaKqUUV++56XwIgaRvJiTo6RiiMpbleyGgU1kHw9LcfBkhLq7cELp9irv0=";

	/**
	 * Decodes one base64 DER certificate into a one-element chain.
	 */
	static X509Certificate[] chain(String sBase64) throws Exception {
		return new X509Certificate[] { (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(sBase64))) };
	}

	/** A lone certificate passes on its dates only when it is self-signed; one issued by an unknown CA is refused. */
	@Test
	public void selfSignedTrustManagerTakesOnlyTrulySelfSignedLoneCertificates() throws Exception {
		// With null passed in, the lone self-signed chain is still accepted and the issued one
		// refused, as the checks below show.
		SelfSignedTrustManager tm = new SelfSignedTrustManager(null);
		// Returning without an exception means the chain was accepted.
		tm.checkServerTrusted(chain(kSelfSigned), "ECDHE_ECDSA");
		try {
			tm.checkServerTrusted(chain(kIssued), "ECDHE_ECDSA");
			fail("a certificate from an unknown CA was trusted");
		} catch (CertificateException expected) {
		}
	}
}
