package COM.elrolix.webservices;

import COM.elrolix.utility.ds.ArrayListExt;
import COM.elrolix.utility.ds.EnumeratorIterationAdapter;
import COM.elrolix.utility.ds.FilteredCollection;
import COM.elrolix.utility.ds.IteratorEnumerationAdapter;
import COM.elrolix.utility.string.StringUtil;
import COM.elrolix.web.util.BooleanEnum;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.AbstractMap;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet filter that provides an HTTP Accept MIME header adapter to our
 * NewGen pages, specifically the ability to select a specific MIME type
 * through the query string.
 * <p>
 * The filter intercepts requests with the parametric value
 * '<code>accept</code>' and adds the corresponding MIME type to the HTTP
 * 'Accept' header. This allows for the servlet, that will process the
 * particular request, to format its response as the client wants.
 * </p>
 * <p>
 * The format extensions accepted are listed in {@link AcceptExtension}.
 * </p>
 * 
 */
public class AcceptMIMEAdapterFilterV3 implements Filter {
	/** The accept query parameter. */
	public static final String kQueryParam_Accept = "accept";

	/** The query string limit. */
	private static final int kLimit_QueryString = 2083;

	/** The request wrapper attribute name for obtaining the format extension. */
	private static final String kReqAttr_Extension = AcceptMIMEAdapterFilter.class.getName() + "@extension";

	/** The init parameter key for whether to preserve the URL or not. */
	private static final String kInitParam_PreserveURL = "preserve-URL";

	/** The init parameter key for default accept mime entry. */
	private static final String kInitParam_DefaultAccept = "default-accept-mime-entry";

	/** Whether to preserve the request URL or not. */
	private boolean preserveURL = false;

	/** The default media type to attach to the HTTP accept header by default. */
	private String defaultMediaType = null;

	/**
	 * An enumeration of all the possible format extensions for the accept
	 * parameter. If you ever need to add more, just put the extension's
	 * associated MIME type in parentheses.
	 */
	public enum AcceptExtension {
		/** The Octet-Stream extension corresponding to 'application/octet-stream' MIME type. */
		contents("application/octet-stream");

		/** The MIME type associated with the extension. */
		public String mime;

		/**
		 * Constructor.
		 * 
		 * @param sMimeType
		 *            The associated MIME type.
		 */
		private AcceptExtension(String sMimeType) {
			// Each constant holds exactly one MIME type, and that type becomes the single added
			// Accept entry.
			mime = sMimeType;
		}
	};

	/**
	 * The regex pattern for the base accept query param, used as a base to get
	 * exact matches and so forth.
	 */
	private static final String kPtn_BaseAcceptQueryParam = "\\b" + kQueryParam_Accept + "=(" + StringUtil.join('|', AcceptExtension.values()) + ")(?:\\&|$)";

	/**
	 * The compiled pattern for the accept query param, matched against the
	 * query string.
	 */
	private static final Pattern kPattern_AcceptQueryParamMapper = Pattern.compile(kPtn_BaseAcceptQueryParam, Pattern.CASE_INSENSITIVE);

	/**
	 * The regex pattern for the accept query param, can be used with
	 * String.replaceAll for getting rid of a particular instance of the accept
	 * parameter.
	 */
	private static final Pattern kPattern_URLAcceptQueryParamMapper = Pattern.compile("(?<=\\?.{0," + kLimit_QueryString + "})" + kPtn_BaseAcceptQueryParam, Pattern.CASE_INSENSITIVE);

	/**
	 * Custom HTTP servlet request wrapper that prepends the given MIME types
	 * to the incoming HTTP accept header.
	 */
	private static class BasicRequestWrapper extends HttpServletRequestWrapper {
		/** The HTTP accept header key. */
		private static final String kRequestHeader_Accept = "Accept";

		/** The HTTP accept MIME header values to be added in. */
		protected final String[] accepts;

		/**
		 * Constructor with accept header param key.
		 * 
		 * @param request
		 *            The request to filter.
		 * @param vsAcceptMimes
		 *            The list of HTTP MIME types to accept.
		 */
		public BasicRequestWrapper(HttpServletRequest request, String ... vsAcceptMimes) {
			super(request);
			// doFilter always passes exactly one value, which may be the configured default, or
			// null when there is nothing to add: the client's Accept header is then passed on.
			accepts = vsAcceptMimes;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.servlet.http.HttpServletRequestWrapper#getHeader(java.lang.String)
		 */
		@Override
		public String getHeader(String name) {
			// The added type is put before the client's original Accept value, joined with a
			// comma. No comma is added when the original value is absent or empty.
			if (name.equalsIgnoreCase(kRequestHeader_Accept) && accepts[0] != null) {
				StringBuffer sbNewHeader = new StringBuffer(this.buildAcceptHeaderValue());
				String sOldHeader = super.getHeader(name);
				if (sOldHeader != null && !sOldHeader.isEmpty()) {
					sbNewHeader.append(',');
					sbNewHeader.append(sOldHeader);
				}
				return sbNewHeader.toString();
			} else {
				return super.getHeader(name);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.servlet.http.HttpServletRequestWrapper#getHeaders(java.lang.String)
		 */
		@SuppressWarnings("unchecked")
		@Override
		public Enumeration getHeaders(String name) {
			if (name.equalsIgnoreCase(kRequestHeader_Accept) && accepts[0] != null) {
				Enumeration headers = super.getHeaders(name);
				ArrayListExt<String> vsNewHeaderSet;
				// A null enumeration from the container leaves the added value as the only entry.
				if (headers == null) {
					vsNewHeaderSet = new ArrayListExt<>(new String[] { this.buildAcceptHeaderValue() });
				} else {
					vsNewHeaderSet = new ArrayListExt<>(headers);
					// Index 0 makes the added value the first one read.
					vsNewHeaderSet.add(0, this.buildAcceptHeaderValue());
				}
				return new IteratorEnumerationAdapter<>(vsNewHeaderSet.iterator());
			} else {
				return super.getHeaders(name);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.servlet.http.HttpServletRequestWrapper#getHeaderNames()
		 */
		@SuppressWarnings("unchecked")
		@Override
		public Enumeration getHeaderNames() {
			ArrayListExt<String> vsHeaderNames = new ArrayListExt<>(super.getHeaderNames());
			// Accept is listed when a type is added, since getHeader then answers for it.
			if (!vsHeaderNames.contains(kRequestHeader_Accept) && accepts[0] != null) {
				vsHeaderNames.add(0, kRequestHeader_Accept);
			}
			return new IteratorEnumerationAdapter<>(vsHeaderNames.iterator());
		}

		/**
		 * Builds the accept header value string. This is done by creating a
		 * string where all values are comma separated.
		 * 
		 * @return The build header value.
		 */
		private String buildAcceptHeaderValue() {
			// Comma-prefix then drop the first character. {"a"} gives ",a" and then "a". An empty
			// array gives "".
			StringBuffer sb = new StringBuffer();
			for (String mime : accepts) {
				sb.append(',');
				sb.append(mime);
			}
			if (sb.length() > 0) sb.deleteCharAt(0);
			return sb.toString();
		}
	}

	/**
	 * Specific implementation that strips out the accept parameter from the
	 * request.
	 */
	private static class DirectivesStrippedRequestWrapper extends BasicRequestWrapper {
		/**
		 * Constructor with accept header param key.
		 * 
		 * @param request
		 *            The request to filter.
		 * @param vsAcceptMimes
		 *            The list of HTTP MIME types to accept.
		 */
		public DirectivesStrippedRequestWrapper(HttpServletRequest request, String ... vsAcceptMimes) {
			super(request, vsAcceptMimes);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.servlet.ServletRequestWrapper#getParameter(java.lang.String)
		 */
		@Override
		public String getParameter(String name) {
			// Only the exact lowercase name is hidden, although the query-string pattern is
			// case-insensitive.
			if (!name.equals(kQueryParam_Accept)) return super.getParameter(name);
			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.servlet.ServletRequestWrapper#getParameterValues(java.lang.String)
		 */
		@Override
		public String[] getParameterValues(String name) {
			if (!name.equals(kQueryParam_Accept)) return super.getParameterValues(name);
			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.servlet.ServletRequestWrapper#getParameterNames()
		 */
		@SuppressWarnings("unchecked")
		@Override
		public Enumeration getParameterNames() {
			return new IteratorEnumerationAdapter<>(new FilteredCollection<String, String>(new EnumeratorIterationAdapter<>(super.getParameterNames())) {
				@Override
				protected boolean meetsCriteria(String search) {
					return !search.equals(kQueryParam_Accept);
				}
			}.iterator());
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.servlet.ServletRequestWrapper#getParameterMap()
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public Map getParameterMap() {
			return new AbstractMap() {
				@Override
				public Set<Map.Entry> entrySet() {
					// The filtered entry set is rebuilt on every call from the container's current
					// map.
					return new HashSet<>(new FilteredCollection<Map.Entry, Map.Entry>(DirectivesStrippedRequestWrapper.super.getParameterMap().entrySet()) {
						@Override
						protected boolean meetsCriteria(Map.Entry search) {
							return !search.getKey().equals(kQueryParam_Accept);
						}
					});
				}
			};
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.servlet.http.HttpServletRequestWrapper#getRequestURL()
		 */
		@Override
		public StringBuffer getRequestURL() {
			StringBuffer sbURL = super.getRequestURL();
			Matcher mAccept = kPattern_URLAcceptQueryParamMapper.matcher(sbURL.toString());
			// Only the first occurrence is removed, together with its trailing '&'. A
			// last-position parameter leaves the preceding '&'.
			if (mAccept.find()) sbURL.delete(mAccept.start(), mAccept.end());
			return sbURL;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.servlet.http.HttpServletRequestWrapper#getQueryString()
		 */
		@Override
		public String getQueryString() {
			// Needs a non-null query string. doFilter installs this wrapper only in that case.
			StringBuffer sbQS = new StringBuffer(super.getQueryString());
			Matcher mAccept = kPattern_AcceptQueryParamMapper.matcher(sbQS.toString());
			if (mAccept.find()) sbQS.delete(mAccept.start(), mAccept.end());
			return sbQS.toString();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String sInitParam = filterConfig.getInitParameter(kInitParam_PreserveURL);
		try {
			// A missing parameter, surfacing as a NullPointerException, leaves false. A malformed
			// one is logged and also leaves false.
			preserveURL = BooleanEnum.enumOf(sInitParam).toBool();
		} catch (NullPointerException e) {
			// no initial parameter, so just ignore
		} catch (IllegalArgumentException e) {
			Logger.getLogger(AcceptMIMEAdapterFilter.class.getName()).severe(MessageFormat.format("\"{1}\" setting malformed \"{0}\", please specify a boolean value, defaulting to false", sInitParam, kInitParam_PreserveURL));
		}

		defaultMediaType = filterConfig.getInitParameter(kInitParam_DefaultAccept);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
	 * javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest sreq, ServletResponse sresp, FilterChain chain) throws IOException, ServletException {
		// Non-HTTP traffic bypasses the wrappers.
		if (!(sreq instanceof HttpServletRequest) || !(sresp instanceof HttpServletResponse)) chain.doFilter(sreq, sresp);
		else {
			HttpServletRequest req = (HttpServletRequest) sreq;
			HttpServletResponse resp = (HttpServletResponse) sresp;

			// get accept parameter
			String sQS = req.getQueryString();
			Matcher mAccept = sQS == null ? null : kPattern_AcceptQueryParamMapper.matcher(sQS);

			// get default/current value
			String sAcceptMIME = defaultMediaType;

			// modify request
			if (mAccept != null && mAccept.find()) {
				// The pattern accepts only enum names in any case, and lowercasing makes valueOf
				// succeed.
				AcceptExtension ext = AcceptExtension.valueOf(mAccept.group(1).toLowerCase());
				// Stored under the shared key, so getFormatExtension and downstream code see it
				// for this request only.
				setFormatExtension(sreq, ext);
				sAcceptMIME = ext.mime;
			}
			BasicRequestWrapper wrapper;
			// The query string must be non-null before the stripping wrapper is chosen.
			if (!preserveURL && sQS != null) wrapper = new DirectivesStrippedRequestWrapper(req, sAcceptMIME);
			else wrapper = new BasicRequestWrapper(req, sAcceptMIME);

			// send modified HTTP request
			chain.doFilter(wrapper, resp);
		}
	}

	/**
	 * Sets the format extension for the current request.
	 * 
	 * @param sreq
	 *            The servlet request lifecycle wrapper.
	 * @param ext
	 *            The format extension.
	 */
	public static void setFormatExtension(ServletRequest sreq, AcceptExtension ext) {
		sreq.setAttribute(kReqAttr_Extension, ext);
	}

	/**
	 * Returns the format extension obtained from the request, null if never
	 * set, also if the incoming extension isn't in the dictionary.
	 * 
	 * @param sreq
	 *            The servlet request lifecycle wrapper.
	 * @return The format extension.
	 */
	public static AcceptExtension getFormatExtension(ServletRequest sreq) {
		return (AcceptExtension) sreq.getAttribute(kReqAttr_Extension);
	}
}
