/*
 * Holds one outgoing Apache HttpClient request, built from a URI and a request method, together
 * with the target host it is executed against. The constructor fixes the method, URL, host and
 * concrete request object, and later calls only add headers, including an Authorization header
 * chosen by the credential's type.
 */
package COM.elrolix.web.client;

import COM.elrolix.webservices.security.BasicCredential;
import COM.elrolix.webservices.security.Credential;
import COM.elrolix.webservices.security.TokenCredential;

import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;

/**
 * Abstract request facade
 */
public abstract class AbstractHTTPRequestFacade {

	/**
	 * True for DELETE, GET and HEAD, whose parameters must travel in the query string; POST gives
	 * false so its parameters can go in a form body.
	 */
	protected static boolean isQueryStringMethod(RequestMethod meth) {
		switch (meth) {
		case DELETE:
		case GET:
		case HEAD:
			return true;
		default:
			return false;
		}
	}

	/**
	 * List of request methods supported
	 */
	public enum RequestMethod {
		/**
		 * GET
		 */
		GET,
		/**
		 * POST
		 */
		POST,
		/**
		 * DELETE
		 */
		DELETE,
		/**
		 * HEAD
		 */
		HEAD
	}

	protected static final Charset UTF8 = StandardCharsets.UTF_8;
	protected final URI url;
	protected final HttpRequest request;
	protected final HttpHost target;
	protected final RequestMethod method;

	/**
	 * @param to
	 *            URL target
	 * @param meth
	 *            request-method
	 */
	public AbstractHTTPRequestFacade(URI to, RequestMethod meth) {
		method = meth;
		url = to;
		// Host, port and scheme are taken from the URI so the client can route the request to that
		// host.
		target = new HttpHost(url.getHost(), url.getPort(), url.getScheme());
		switch (method) {
		case DELETE:
			request = new HttpDelete(url);
			break;
		case GET:
			request = new HttpGet(url);
			break;
		case HEAD:
			request = new HttpHead(url);
			break;
		case POST:
			request = new HttpPost(url);
			break;
		default:
			throw new IllegalArgumentException("Supported methods: POST, GET, HEAD, DELETE");
		}
	}

	/**
	 * set the authentication
	 *
	 * @param credential
	 *            credential
	 */
	public void setAuthentication(Credential credential) {
		// Basic uses setHeader, so a second call replaces the first; user "a" and password "b"
		// give "Basic YTpi". Any other credential type, or null, leaves the request unchanged.
		if (credential instanceof BasicCredential) {
			String sUser = credential.username();
			String sPass = ((BasicCredential) credential).password();
			request.setHeader("Authorization",
					"Basic " + Base64.getEncoder().encodeToString((sUser + ':' + sPass).getBytes(UTF8)));
		} else if (credential instanceof TokenCredential) {
			// Unlike the basic case this adds, so repeated calls leave several Authorization
			// headers.
			request.addHeader("Authorization", "fmetoken token=" + ((TokenCredential) credential).token());
		}
	}

	/**
	 * Access the URL associated with this request.
	 *
	 * @return URL full URL
	 */
	public URI getURL() {
		return url;
	}

	/**
	 * Add extra header values to the request.
	 *
	 * @param sKey
	 *            key
	 * @param sValue
	 *            value
	 */
	public void addHeader(String sKey, String sValue) {
		request.addHeader(sKey, sValue);
	}
}
