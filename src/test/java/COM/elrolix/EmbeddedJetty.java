/*
 * Starts a Jetty server on the loopback address in its constructor, so the instance is ready to
 * use once built, and stops it in close, which suits try-with-resources. Requests go through
 * HttpURLConnection to url(path). Each Reply reads the status and body at once and keeps the
 * connection for later header lookups.
 */
package COM.elrolix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Test helper: runs a handler in a Jetty on 127.0.0.1 and sends requests to it.
 */
public class EmbeddedJetty implements AutoCloseable {

	public final Server server;
	public final int port;

	public EmbeddedJetty(Handler handler) throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		server.setHandler(handler);
		server.start();
		// The connector sets no port, so it binds a free one; the real port is only known after
		// start.
		port = connector.getLocalPort();
	}

	public String url(String sPath) {
		return "http://127.0.0.1:" + port + sPath;
	}

	/** What a request gave back. */
	public static class Reply {
		public final int status;
		public final String body;
		public final HttpURLConnection conn;

		Reply(HttpURLConnection conn) throws IOException {
			this.conn = conn;
			this.status = conn.getResponseCode();
			// HttpURLConnection throws on getInputStream for error statuses, so those read the
			// error stream instead, which may be null and then gives an empty body.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
				in.close();
			}
			// Decoded as UTF-8 whatever charset the response declares.
			this.body = new String(out.toByteArray(), StandardCharsets.UTF_8);
		}

		public String header(String sName) {
			return conn.getHeaderField(sName);
		}
	}

	/** Sends a request; body and headers may be null. Redirects are not followed. */
	public Reply send(String sMethod, String sPath, Map<String, String> headers, byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url(sPath)).openConnection();
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod(sMethod);
		if (headers != null)
			for (Map.Entry<String, String> e : headers.entrySet())
				conn.setRequestProperty(e.getKey(), e.getValue());
		if (body != null) {
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			// The body is written out before Reply asks for the status code.
			out.close();
		}
		return new Reply(conn);
	}

	public Reply get(String sPath) throws IOException {
		return send("GET", sPath, null, null);
	}

	@Override
	public void close() throws Exception {
		server.stop();
	}
}
