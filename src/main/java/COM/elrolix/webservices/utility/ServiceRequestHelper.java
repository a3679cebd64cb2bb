/*
 * Turns a servlet request URI into a path and a response format, picked from the suffix of the
 * URI's last segment, and builds a response writer for that format. processRequest passes the URI
 * to RequestInfo, and its responseFormat_ can then go to createServiceResponse, which gives an XML
 * response for any format other than json or html, raw included.
 */
package COM.elrolix.webservices.utility;

import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.marshaling.writer.IServiceResponse;
import COM.elrolix.webservices.response.HTMLResponseXT;
import COM.elrolix.webservices.response.JSONResponse;
import COM.elrolix.webservices.response.ServiceResponseException;
import COM.elrolix.webservices.response.XMLResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

public class ServiceRequestHelper implements IFMEDownloadServiceConstants {
	private static final String kSuffixXML = ".xml";
	private static final String kSuffixJSON = ".json";
	private static final String kSuffixHTML = ".html";

	public static class RequestInfo {
		Pather path_;
		String extension_;
		public String responseFormat_; // "raw" if the request is for direct download.
		public RequestInfo(String uri) {
			String requestURI;
			try {
				// A plus sign in a path is itself, not a space; a stray '%' leaves the URI undecoded.
				requestURI = URLDecoder.decode(uri.replace("+", "%2B"), "UTF-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				requestURI = uri;
			}

			// Dropping one trailing slash lets "/repo/data.json/" still resolve to json, with path
			// "/repo/data".
			if (requestURI.endsWith("/")) {
				requestURI = requestURI.substring(0, requestURI.length() - 1);
			}

			// Only the last path segment is checked, so "/a.json/b" stays raw; the root "/" leaves
			// an empty segment.
			String suffix = requestURI.substring(requestURI.lastIndexOf("/") + 1).toLowerCase();
			if (suffix.endsWith(kSuffixJSON))
				responseFormat_ = "json";
			else if (suffix.endsWith(kSuffixXML))
				responseFormat_ = "xml";
			else if (suffix.endsWith(kSuffixHTML))
				responseFormat_ = "html";
			else
				responseFormat_ = "raw";

			if (responseFormat_.equals("raw")) {
				path_ = Pather.of(requestURI);
				extension_ = "";
			} else {
				int lastDot = requestURI.lastIndexOf(".");
				// A dot always exists here because the last segment matched a suffix; for
				// "/repo/data.JSON" the path becomes "/repo/data" and extension_ keeps the
				// original case, ".JSON".
				String trimmed = requestURI.substring(0, lastDot);
				// A segment that is only the suffix, as in "/repo/.xml", leaves "/repo/", so the
				// slash is stripped to give "/repo".
				if (trimmed.endsWith("/")) {
					trimmed = trimmed.substring(0, trimmed.length() - 1);
				}
				path_ = Pather.of(trimmed);
				extension_ = requestURI.substring(lastDot);
			}
		}
	}

	public static RequestInfo processRequest(HttpServletRequest request) {
        String requestURI = request.getRequestURI();
        return new RequestInfo(requestURI);
	}
	
	/**
	 * root is used only by the JSON and XML responses; the HTML response ignores it.
	 */
	public static IServiceResponse createServiceResponse(String responseFormat, String root) throws ServiceResponseException {
		IServiceResponse serviceResponse;
		if (responseFormat.equals("json")) {
			serviceResponse = new JSONResponse(root);
		} else if (responseFormat.equals("html")) {
			serviceResponse = new HTMLResponseXT(null);//no xsl transforms
		} else {
			serviceResponse = new XMLResponse(root);
		}
		return serviceResponse;
	}
}
