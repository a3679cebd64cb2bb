package COM.elrolix.web.client;

import COM.elrolix.web.util.RequestInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Wrap an HTTP request to simplify things
 */
public class DefaultHTTPRequestFacade extends AbstractHTTPRequestFacade {
	DefaultHTTPRequestFacade(URI to, RequestInfo reqinfo, RequestMethod meth, boolean bChunked)
			throws UnsupportedEncodingException {
		// The parameters are merged into the URI before the superclass builds the request, because
		// the request object is created from that URI.
		super(isQueryStringMethod(meth) && reqinfo != null ? appendRequestParams(to, reqinfo) : to, meth);
		if (reqinfo != null) {
			// Only POST gets a body; for the other methods, parameters were already placed in the
			// query string.
			if (meth == RequestMethod.POST)
				setPOST(reqinfo, bChunked);
			setHeaders(reqinfo);
		}
	}

	/**
	 * Append arguments to the HTTPRequest as query parameters
	 *
	 * @param url
	 *            URL to append the extra information to
	 * @param reqinfo
	 *            extra parameters
	 * @return URL with parameters
	 */
	public static URI appendRequestParams(URI url, RequestInfo reqinfo) {
		try {
			String q = url.getRawQuery();
			StringBuffer sbQuery = new StringBuffer();
			if (q != null && q.length() > 0) {
				sbQuery.append(q);
				sbQuery.append('&');
			}
			reqinfo.generateQueryString(sbQuery, UTF8);
			return new URI(new URI(url.getScheme(), url.getAuthority(), url.getPath(), null, null).toASCIIString() + "?"
					+ sbQuery.toString());
		} catch (MalformedURLException e) {
			throw new IllegalStateException("Not ever supposed to be malformed URL here", e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Unsupported default encoding is impossible", e);
		} catch (IOException e) {
			throw new IllegalStateException("Impossible to get IO exception writing from a list to a string!", e);
		} catch (URISyntaxException e) {
			throw new IllegalStateException("URI syntax exception on previously valid URI with appended query string",
					e);
		}
	}

	/**
	 * Configure the request to send a POST request with arguments.
	 *
	 * @param reqinfo
	 *            input request parameters
	 * @param bChunked
	 *            true to use chunked transfer encoding
	 * @throws UnsupportedEncodingException
	 *             exception from underlying library
	 */
	private void setPOST(RequestInfo reqinfo, boolean bChunked) throws UnsupportedEncodingException {
		// This cast holds because only the POST branch calls it, and HttpPost encloses an entity.
		HttpEntityEnclosingRequest postRequest = (HttpEntityEnclosingRequest) request;
		List<NameValuePair> nvps = new ArrayList<>();
		for (RequestInfo.Pair pair : reqinfo.getParamList())
			nvps.add(new BasicNameValuePair(pair.key, pair.value));
		// Now, make sure that it gets encoded properly...
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
		entity.setChunked(bChunked);
		postRequest.setEntity(entity);
	}

	/**
	 * Add any headers to the request.
	 *
	 * @param extras
	 *            headers to add.
	 */
	private void setHeaders(RequestInfo extras) {
		for (Map.Entry<String, String[]> ent : extras.getHeaders().entrySet()) {
			String[] values = ent.getValue();
			// A header with several values is sent as repeated headers, one per value.
			for (int c = 0; c < values.length; c++) {
				request.addHeader(ent.getKey(), values[c]);
			}
		}
	}
}
