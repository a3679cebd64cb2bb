package COM.elrolix.webservices;

import COM.elrolix.utility.ds.ArrayListExt;
import COM.elrolix.utility.ds.EnumeratorIterationAdapter;
import COM.elrolix.utility.ds.FilteredCollection;
import COM.elrolix.utility.ds.IteratorEnumerationAdapter;
import COM.elrolix.utility.string.StringUtil;
import COM.elrolix.web.util.BooleanEnum;
import COM.elrolix.web.util.MetaChars;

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
import javax.servlet.http.HttpServletResponseWrapper;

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
 * The filter also offers a workaround for Internet Explorer: when enabled via
 * the '<code>allow-ie-content-type-hack</code>' init parameter, a request with
 * '<code>force-response-plaintext=true</code>' gets its response content type
 * forced to plain text.
 */
public class AcceptMIMEAdapterFilter implements Filter {
	/** The accept query parameter. */
	public static final String kQueryParam_Accept = "accept";

	/** The ie-fix query parameter. */
	public static final String kQueryParam_IEHack = "force-response-plaintext";
	
	/** The query string limit. */
	private static final int kLimit_QueryString = 2083;

	/** The request wrapper attribute name for obtaining the format extension. */
	private static final String kReqAttr_Extension = AcceptMIMEAdapterFilter.class.getName() + "@extension";

	/** The init parameter key for whether to allow the IE content-type hack or not. */
	private static final String kInitParam_AllowIEHack = "allow-ie-content-type-hack";

	/** The init parameter key for whether to preserve the URL or not. */
	private static final String kInitParam_PreserveURL = "preserve-URL";

	/** The init parameter key for default accept mime entry. */
	private static final String kInitParam_DefaultAccept = "default-accept-mime-entry";

	/** Whether to preserve the request URL or not. */
	private boolean preserveURL = false;

	/** The default media type to attach to the HTTP accept header by default. */
	private String defaultMediaType = null;

	/** Whether to allow the IE content-type hack or not. */
	private boolean allowIEHack = false;

	/**
	 * An enumeration of all the possible format extensions for the accept
	 * parameter. If you ever need to add more, just put the extension's
	 * associated MIME type in parentheses.
	 */
	public enum AcceptExtension {
		/** The XML extension corresponding to 'application/xml' MIME type. */
		xml("application/xml"),
		/** The JSON extension corresponding to 'application/json' MIME type. */
		json("application/json"),
		/** The Octet-Stream extension corresponding to 'application/octet-stream' MIME type. */
		contents("application/octet-stream"),
		/** The Text extension corresponding to 'text/plain' MIME type. */
		text("text/plain");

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
			this.mime = sMimeType;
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
	 * The regex pattern for the base hack query param, used as a base to get
	 * exact matches and so forth.
	 */
	private static final String kPtn_BaseHackQueryParam = "\\b" + kQueryParam_IEHack + "=(" + StringUtil.join('|', BooleanEnum.values()) + ")(?:\\&|$)";

	/**
	 * The compiled pattern for the hack query param, matched against the query
	 * string.
	 */
	private static final Pattern kPattern_HackQueryParamMapper = Pattern.compile(kPtn_BaseHackQueryParam, Pattern.CASE_INSENSITIVE);

	/**
	 * The regex pattern for the hack query param, can be used with
	 * String.replaceAll for getting rid of a particular instance of the hack
	 * parameter.
	 */
	private static final Pattern kPattern_URLHackQueryParamMapper = Pattern.compile("(?<=\\?.{0," + kLimit_QueryString + "})" + kPtn_BaseHackQueryParam, Pattern.CASE_INSENSITIVE);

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
			// The MIME types are kept as given. doFilter always passes exactly one value, which
			// may be the configured default, or null when there is nothing to add: the client's
			// Accept header is then passed on as it is.
			super(request);
			this.accepts = vsAcceptMimes;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.servlet.http.HttpServletRequestWrapper#getHeader(java.lang.String)
		 */
		@Override
		public String getHeader(String name) {
			// The added types come first and the client's original header follows after a comma.
			// With "application/json" and an original "text/html" the result is
			// "application/json,text/html".
			if (name.equalsIgnoreCase(kRequestHeader_Accept) && this.accepts[0] != null) {
				StringBuffer sbNewHeader = new StringBuffer(this.buildAcceptHeaderValue());
				String sOldHeader = super.getHeader(name);
				// A missing or empty original header adds no trailing comma.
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
			if (name.equalsIgnoreCase(kRequestHeader_Accept) && this.accepts[0] != null) {
				Enumeration headers = super.getHeaders(name);
				ArrayListExt<String> vsNewHeaderSet;
				// A container may return null here, so the added value then becomes the only
				// entry.
				if (headers == null) {
					vsNewHeaderSet = new ArrayListExt<>(new String[] { this.buildAcceptHeaderValue() });
				} else {
					vsNewHeaderSet = new ArrayListExt<>(headers);
					// The added value goes at index 0 so that it is read before the client's own
					// Accept values.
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
			// Reports Accept as present when a type is added, because getHeader then answers for
			// it even when the client sent no such header.
			if (!vsHeaderNames.contains(kRequestHeader_Accept) && this.accepts[0] != null) {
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
			// Each value is prefixed with a comma, and the first comma is dropped afterwards.
			// {"a","b"} gives ",a,b" and then "a,b". An empty array gives "".
			StringBuffer sb = new StringBuffer();
			for (String mime : this.accepts) {
				sb.append(',');
				sb.append(mime);
			}
			if (sb.length() > 0) sb.deleteCharAt(0);
			return sb.toString();
		}
	}

	/**
	 * Specific implementation that strips out the accept and hack parameters
	 * from the request.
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
			// Hides the directive parameters so the downstream servlet sees only its own
			// parameters.
			if (!name.equals(AcceptMIMEAdapterFilter.kQueryParam_Accept) && !name.equals(AcceptMIMEAdapterFilter.kQueryParam_IEHack)) return super.getParameter(name);
			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.servlet.ServletRequestWrapper#getParameterValues(java.lang.String)
		 */
		@Override
		public String[] getParameterValues(String name) {
			if (!name.equals(AcceptMIMEAdapterFilter.kQueryParam_Accept) && !name.equals(AcceptMIMEAdapterFilter.kQueryParam_IEHack)) return super.getParameterValues(name);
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
			// Filters the names lazily over the container's enumeration and skips both directive
			// names.
			return new IteratorEnumerationAdapter<>(new FilteredCollection<String, String>(new EnumeratorIterationAdapter<>(super.getParameterNames())) {
				@Override
				protected boolean meetsCriteria(String search) {
					return !search.equals(AcceptMIMEAdapterFilter.kQueryParam_Accept) && !search.equals(AcceptMIMEAdapterFilter.kQueryParam_IEHack);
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
			// A fresh filtered copy of the container map's entries is built on every entrySet
			// call, so the view reflects the underlying map but costs a copy each time.
			return new AbstractMap() {
				@Override
				public Set<Map.Entry> entrySet() {
					return new HashSet<>(new FilteredCollection<Map.Entry, Map.Entry>(DirectivesStrippedRequestWrapper.super.getParameterMap().entrySet()) {
						@Override
						protected boolean meetsCriteria(Map.Entry search) {
							return !search.getKey().equals(AcceptMIMEAdapterFilter.kQueryParam_Accept) && !search.getKey().equals(AcceptMIMEAdapterFilter.kQueryParam_IEHack);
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
			// Only the first occurrence of each directive is removed. The hack pattern runs on the
			// already shortened URL, so its offsets refer to that text.
			StringBuffer sbURL = super.getRequestURL();
			Matcher mAccept = AcceptMIMEAdapterFilter.kPattern_URLAcceptQueryParamMapper.matcher(sbURL.toString());
			// Because the match includes the following '&', removing "accept=xml&" from
			// "...?accept=xml&b=1" leaves "...?b=1". When the parameter is last, the preceding '&'
			// stays.
			if (mAccept.find()) sbURL.delete(mAccept.start(), mAccept.end());
			Matcher mHack = AcceptMIMEAdapterFilter.kPattern_URLHackQueryParamMapper.matcher(sbURL.toString());
			if (mHack.find()) sbURL.delete(mHack.start(), mHack.end());
			return sbURL;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.servlet.http.HttpServletRequestWrapper#getQueryString()
		 */
		@Override
		public String getQueryString() {
			// The wrapped query string must not be null. doFilter only installs this wrapper when
			// the query string is non-null.
			StringBuffer sbQS = new StringBuffer(super.getQueryString());
			Matcher mAccept = AcceptMIMEAdapterFilter.kPattern_AcceptQueryParamMapper.matcher(sbQS.toString());
			// The second matcher is created after this deletion so that its start and end
			// positions are valid for the shortened buffer.
			if (mAccept.find()) sbQS.delete(mAccept.start(), mAccept.end());
			Matcher mHack = AcceptMIMEAdapterFilter.kPattern_HackQueryParamMapper.matcher(sbQS.toString());
			if (mHack.find()) sbQS.delete(mHack.start(), mHack.end());

			return sbQS.toString();
		}
	}

	/**
	 * A servlet response wrapper that pins the response content type to a
	 * fixed MIME type, ignoring any later attempt to change it.
	 */
	private static class OverrideResponseContentType extends HttpServletResponseWrapper {
		/** The mime type to override the response content type too. */
		private final String mime;

		/**
		 * Constructor.
		 * 
		 * @param response
		 *            The response to wrap.
		 * @param sContentType
		 *            The mime.
		 */
		public OverrideResponseContentType(HttpServletResponse response, String sContentType) {
			// The content type is set immediately, so it applies even if the servlet never sets
			// one.
			super(response);
			this.mime = sContentType;
			super.setContentType(this.mime);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.servlet.ServletResponseWrapper#getContentType()
		 */
		@Override
		public String getContentType() {
			return this.mime;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.servlet.ServletResponseWrapper#setContentType(java.lang.String)
		 */
		@Override
		public void setContentType(String type) {
			// Any type the servlet passes is discarded, and the pinned MIME type is set again.
			super.setContentType(this.mime);
		}

		/**
		 * Helper to analyze whether the passed in header name represents the
		 * "Content-Type" header.
		 * 
		 * @param sName
		 *            The header name.
		 * @return Whether the header name represents the "Content-Type" header.
		 */
		private static boolean isContentType(String sName) {
			// HTTP header names are case-insensitive, so "content-type" is caught as well.
			return "Content-Type".equalsIgnoreCase(sName);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.servlet.http.HttpServletResponseWrapper#addHeader(java.lang.String, java.lang.String)
		 */
		@Override
		public void addHeader(String name, String value) {
			// A Content-Type added through addHeader is rewritten to the pinned value instead of
			// being dropped.
			if (!isContentType(name)) super.addHeader(name, value);
			else super.addHeader(name, this.mime);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.servlet.http.HttpServletResponseWrapper#setHeader(java.lang.String, java.lang.String)
		 */
		@Override
		public void setHeader(String name, String value) {
			if (!isContentType(name)) super.setHeader(name, value);
			else super.setHeader(name, this.mime);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.servlet.http.HttpServletResponseWrapper#addDateHeader(java.lang.String, long)
		 */
		@Override
		public void addDateHeader(String name, long date) {
			// Date and int values are meaningless for Content-Type, so such calls are ignored.
			if (!isContentType(name)) super.addDateHeader(name, date);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.servlet.http.HttpServletResponseWrapper#addIntHeader(java.lang.String, int)
		 */
		@Override
		public void addIntHeader(String name, int value) {
			if (!isContentType(name)) super.addIntHeader(name, value);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.servlet.http.HttpServletResponseWrapper#setDateHeader(java.lang.String, long)
		 */
		@Override
		public void setDateHeader(String name, long date) {
			if (!isContentType(name)) super.setDateHeader(name, date);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.servlet.http.HttpServletResponseWrapper#setIntHeader(java.lang.String, int)
		 */
		@Override
		public void setIntHeader(String name, int value) {
			if (!isContentType(name)) super.setIntHeader(name, value);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.servlet.http.HttpServletResponseWrapper#containsHeader(java.lang.String)
		 */
		@Override
		public boolean containsHeader(String name) {
			// Always reports Content-Type as present, since the constructor has already set it.
			if (!isContentType(name)) return super.containsHeader(name);
			else return true;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// A missing parameter surfaces as a NullPointerException and leaves the field at false. A
		// malformed value is logged and also leaves false.
		String sInitParam = filterConfig.getInitParameter(kInitParam_PreserveURL);
		try {
			this.preserveURL = BooleanEnum.enumOf(sInitParam).toBool();
		} catch (NullPointerException e) {
			// no initial parameter, so just ignore
		} catch (IllegalArgumentException e) {
			Logger.getLogger(AcceptMIMEAdapterFilter.class.getName()).severe(MessageFormat.format("\"{1}\" setting malformed \"{0}\", please specify a boolean value, defaulting to false", sInitParam, kInitParam_PreserveURL));
		}

		sInitParam = filterConfig.getInitParameter(kInitParam_AllowIEHack);
		try {
			this.allowIEHack = BooleanEnum.enumOf(sInitParam).toBool();
		} catch (NullPointerException e) {
			// no initial parameter, so just ignore
		} catch (IllegalArgumentException e) {
			Logger.getLogger(AcceptMIMEAdapterFilter.class.getName()).severe(MessageFormat.format("\"{1}\" setting malformed \"{0}\", please specify a boolean value, defaulting to false", sInitParam, kInitParam_AllowIEHack));
		}

		// Used as the Accept value whenever the request has no recognised accept parameter. May be
		// null: such a request then keeps its own Accept header.
		this.defaultMediaType = filterConfig.getInitParameter(kInitParam_DefaultAccept);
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
		// Non-HTTP traffic is passed through unchanged, because the wrappers need the HTTP
		// interfaces.
		if (!(sreq instanceof HttpServletRequest) || !(sresp instanceof HttpServletResponse)) chain.doFilter(sreq, sresp);
		else {
			HttpServletRequest req = (HttpServletRequest) sreq;
			HttpServletResponse response = (HttpServletResponse) sresp;

			// get accept parameter
			String sQS = req.getQueryString();
			// A null query string yields no matcher, and every later step treats null as "no
			// directive".
			Matcher mAccept = sQS == null ? null : kPattern_AcceptQueryParamMapper.matcher(sQS);

			// get default/current value
			String sAcceptMIME = this.defaultMediaType;

			// check the IE hack to allow plaintext to be displayed by IE
			if (this.allowIEHack) {
				// The hack parameter is looked at only when enabled in the configuration.
				// Otherwise it is ignored, but it is still stripped from the URL and parameters.
				Matcher mHack = sQS == null ? null : kPattern_HackQueryParamMapper.matcher(sQS);
				if (mHack != null && mHack.find()) {
					try {
						// The response is wrapped before the chain runs, so the servlet cannot
						// override the plain-text type. A false value leaves the response as it
						// is.
						if (BooleanEnum.enumOf(mHack.group(1).toLowerCase()).toBool()) response = new OverrideResponseContentType(response, AcceptExtension.text.mime + "; charset=" + MetaChars.UTF8);

						// non existing or malformed query params are
						// just ignored
					} catch (NullPointerException | IllegalArgumentException e) {
					}
				}
			}

			// modify request
			if (mAccept != null && mAccept.find()) {
				// valueOf cannot fail here. The pattern only matches enum names, and toLowerCase
				// maps case variants such as "JSON" back onto them.
				AcceptExtension ext = AcceptExtension.valueOf(mAccept.group(1).toLowerCase());
				// Stores the extension on the original request. Attributes set through the wrapper
				// are forwarded to it, so downstream code can read the extension.
				setFormatExtension(sreq, ext);
				sAcceptMIME = ext.mime;
			}
			BasicRequestWrapper wrapper;
			// Stripping needs a non-null query string, because
			// DirectivesStrippedRequestWrapper.getQueryString builds on it.
			if (!this.preserveURL && sQS != null) wrapper = new DirectivesStrippedRequestWrapper(req, sAcceptMIME);
			else wrapper = new BasicRequestWrapper(req, sAcceptMIME);

			// send modified HTTP request
			chain.doFilter(wrapper, response);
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
		// The attribute lives only for this request, and a later call replaces the earlier value.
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
		// Returns null when no recognised accept parameter was seen, including when the query
		// string was absent.
		return (AcceptExtension) sreq.getAttribute(kReqAttr_Extension);
	}
}
