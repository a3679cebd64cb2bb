package COM.elrolix.web.servlet;

import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.util.MetaChars;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.dom.DOMDocument;
import org.dom4j.dom.DOMElement;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class CharsetEncodingFilter implements Filter
{

	/**
	 * Automagically detect and install the character encoding traits of a server.
	 */
	private static class EncodingTraits {

		private static final String kReqParamValue_Euro = new String("H"+(char)230+"lp");
		private static final String kReqParamValue_Asia = (new StringBuilder()).append((char)24092).append((char)24116).append((char)24207).toString();
		private static final String kReqParamKey_Euro = "euro";
		private static final String kReqParamKey_Asia = "asia";
		private static final String kReqParamKey_Mixed = "mixed";
		private static final String kReqParamValue_Mixed = "∰v² Δv ∥ ∑ ⅕x₉ + !y₄, 速度快三防";

		private static final Pather kTestPath = Pather.of("fran"+(char)231+"ais/"+(char)24088+(char)24333);
		private static final String kRequestMethodPOST = "POST";
		private static final String kHeaderContentType = "Content-Type";
		private static final String kHeaderInterrogateEncoding = "X-Interrogate-Encoding";
		private static final String kHeaderContentTypeForm = "application/x-www-form-urlencoded";
		private static final String kHeaderContentLength = "Content-Length";
		
		private static final String kDOMName = "i18nDetector";
		private static final String kDOMElem_Http = "http-i18n";
		/**
		 * Indicates whether container automatically decoded the URL path using UTF-8 encoding.
		 * If container automatically decodes the path as UTF-8, then the filter should not
		 * decode the path again.
		 */
		private static final String kDOMAttr_Path = "path";
		/**
		 * Indicates whether container automatically decoded query string using UTF-8 encoding.
		 * If container automatically decodes query string as UTF-8, then the filter should not
		 * decode query string again.
		 */
		private static final String kDOMAttr_QSAuto = "qs";
		/**
		 * Indicates whether container automatically decoded request body (form encoded content)
		 * using UTF-8 encoding. If container automatically decodes request body as UTF-8, then
		 * the filters should not decode body again.
		 */
		private static final String kDOMAttr_BodyAuto = "body";		

		private static final String kContentTypeXML = "application/xml";
		
		/**
		 * Enumeration of request parameter view that the container automatically decodes as UTF-8.
		 */
		public enum AutoEnc {
			/** 
			 * Indicates that the query string is automatically decoded using UTF-8
			 */
			querystring, 
			/** 
			 * Indicates that the URL path is automatically decoded using UTF-8 
			 */			
			path, 
			/** 
			 * Indicates whether container automatically decoded request body (form encoded content) body using UTF-8 encoding.
			 */			
			body
		};

		/**
		 * The parts the container already decodes as UTF-8; the wrapper leaves these parts
		 * unchanged.
		 */
		public final EnumSet<AutoEnc> autoenc;
		
		private EncodingTraits() {
			autoenc = EnumSet.noneOf(AutoEnc.class);
		}

		/**
		 * Creates a reader for the detection responses that refuses document type
		 * declarations, so no external entities are resolved.
		 */
		private static SAXReader newSAXReader() throws IOException {
			SAXReader reader = new SAXReader();
			try {
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (SAXException e) {
				throw new IOException(e);
			}
			return reader;
		}

		/**
		 * Detects which request parts the container decodes as UTF-8 by sending test
		 * requests back to this application: a GET with non-ASCII characters in the path
		 * and query string, then a form encoded POST. The answers are produced by
		 * {@link #transceiver(HttpServletRequest, HttpServletResponse)}.
		 * 
		 * @param req the request whose scheme, local address, local port and URI are used as base for the test requests
		 * @return {@link EncodingTraits}
		 * @throws IOException if a test request fails or its answer cannot be parsed
		 */
		public static EncodingTraits detect(HttpServletRequest req) throws IOException {
			
			EncodingTraits traits = new EncodingTraits();
			// The local address and port are used so that the test requests reach this container
			// directly.
			URL urlBase = new URL(req.getScheme(), req.getLocalAddr(), req.getLocalPort(), req.getRequestURI());
			
			try {
				URL url = null;
				HttpURLConnection conn = null;

				url = new URL(urlBase.getProtocol(),
						      urlBase.getHost(), 
						      urlBase.getPort(),
						      MetaChars.escapeURI(Pather.of(urlBase.getPath()).plus(kTestPath)).toString() + '?' + kReqParamKey_Euro + '='
								      + MetaChars.escapeURI(kReqParamValue_Euro) + '&' + kReqParamKey_Asia + '='
								      + MetaChars.escapeURI(kReqParamValue_Asia));

				conn = (HttpURLConnection) url.openConnection();
				try {
					// This header makes the filter on the receiving side answer with transceiver
					// instead of passing the request on.
					conn.addRequestProperty(kHeaderInterrogateEncoding,
							EncodingTraits.class.getName());
					
					Document doc = newSAXReader().read(conn.getInputStream());
					Element  root = doc.getRootElement();
					Attribute attrPath = root.attribute(kDOMAttr_Path);
					Attribute attrQSAuto = root.attribute(kDOMAttr_QSAuto);
	
					// A missing attribute means the answer could not judge that part, and it
					// counts as not auto-decoded.
					if (attrPath!=null && Boolean.parseBoolean(attrPath.getValue()))
						traits.autoenc.add(AutoEnc.path);
					if (attrQSAuto!=null && Boolean.parseBoolean(attrQSAuto.getValue()))
						traits.autoenc.add(AutoEnc.querystring);
				}
				finally {
					conn.disconnect();
				}

				url = new URL(urlBase.getProtocol(),
				      urlBase.getHost(), 
				      urlBase.getPort(),
				      MetaChars.escapeURI(Pather.of(urlBase.getPath()).plus("detectencoding")).toString());

				conn = (HttpURLConnection) url.openConnection();
				try {
					String sTestStr = kReqParamKey_Mixed + '=' + MetaChars.escapeURIComponent(kReqParamValue_Mixed);

					conn.setRequestMethod(kRequestMethodPOST);
					conn.addRequestProperty(kHeaderInterrogateEncoding,
							EncodingTraits.class.getName());
					conn.addRequestProperty(kHeaderContentType,
							kHeaderContentTypeForm);
					conn.addRequestProperty(kHeaderContentLength, Integer.toString(sTestStr.length()));
					conn.setDoOutput(true);
					PrintWriter w = new PrintWriter(new OutputStreamWriter(conn.getOutputStream()));

					w.print(sTestStr);
					w.flush();

					Document doc = newSAXReader().read(conn.getInputStream());
					Element  root = doc.getRootElement();
					Attribute attrBodyAuto = root.attribute(kDOMAttr_BodyAuto);

					if (attrBodyAuto!=null && Boolean.parseBoolean(attrBodyAuto.getValue()))
						traits.autoenc.add(AutoEnc.body);
				}
					
				finally {
					conn.disconnect();
				}
			}
			catch (DocumentException e) {
				throw new IOException(e);
			}
			return traits;
		}
		
		/**
		 * Answers a detection request. Compares the path, the query string parameters
		 * and the form body parameter as the container delivered them with the test
		 * values in this class, and writes an XML document
		 * <code>&lt;http-i18n path="true|false" qs="true|false" body="true|false" /&gt;</code>
		 * to the response. An attribute is only written when the request carries the
		 * corresponding test data.
		 * 
		 * @param req
		 *            the detection request
		 * @param resp
		 *            receives the XML answer
		 * @throws IOException
		 */
		public static void transceiver(HttpServletRequest req, HttpServletResponse resp)	throws IOException {

			Document doc = new DOMDocument(kDOMName);
			DOMElement root = new DOMElement(kDOMElem_Http);
			
			doc.setRootElement(root);
			
			Pather pathInfo = Pather.of(req.getPathInfo());
			
			// An empty path info means the test path was matched as part of the servlet path.
			if (0 == pathInfo.count) pathInfo = Pather.of(req.getServletPath());

			// Only the trailing segments are compared, since the test path is appended to the
			// detecting request's URI.
			if (pathInfo.count >= kTestPath.count)
				root.setAttribute(kDOMAttr_Path, Boolean.toString(kTestPath.equals(pathInfo.from(-kTestPath.count))));
			
			String  sParamEuro = req.getParameter(kReqParamKey_Euro);
			String  sParamAsia = req.getParameter(kReqParamKey_Asia);
			String  sParamForm = req.getParameter(kReqParamKey_Mixed);
		
			// The query string result is written only when both test parameters arrived.
			if (null!=sParamAsia && null!=sParamEuro)
				root.setAttribute(kDOMAttr_QSAuto, Boolean.toString(kReqParamValue_Euro.equals(sParamEuro) && kReqParamValue_Asia.equals(sParamAsia)));
			if (null!=sParamForm)
				root.setAttribute(kDOMAttr_BodyAuto, Boolean.toString(kReqParamValue_Mixed.equals(sParamForm)));
		
			resp.setContentType(kContentTypeXML);
			resp.getWriter().append(doc.asXML());
		}

		public static boolean isDetectionRequest(HttpServletRequest req) {
			String sInterrogateHeader = req.getHeader(kHeaderInterrogateEncoding);
			
			return(null!=sInterrogateHeader && sInterrogateHeader.equals(EncodingTraits.class.getName()));
		}

		@Override
		public String toString() {
			return "Encoding Traits { Automatically Encoded: " + autoenc + " }";
		}
	}	
	

	
	/**
	 * HTTP Request wrapper that transcodes request data, bytewise, from the servlet container
	 * default charset to the specified one, for the request parts the container does not
	 * already decode as UTF-8.
	 * - getParameter* methods are used to obtain String parameter data from the Request URI query
	 * string and HTTP URL-encoded forms in the POST body
	 * - setCharacterEncoding sets the charset used by this wrapper
	 * - getCharacterEncoding gets the charset used by this wrapper
	 * - getPathInfo returns the PATH_INFO from the Request URI, decoded with the charset specified here
	 */
	public static class HttpRequest extends HttpServletRequestWrapper
	{
		private Charset charset_ = null;
		private Map <String, String[]> pmap;
		private Map <String, String[]> qsmap;
		private final EncodingTraits i18nTraits_;

		public HttpRequest(HttpServletRequest original, Charset charset, EncodingTraits i18nTraits)
		{
			super(original);
			if (charset == null)
				throw new NullPointerException();
			charset_ = charset;
			i18nTraits_ = i18nTraits;
		}

		protected String convert(String s)
		{
			// Each char is narrowed to its low byte, so this assumes the container decoded the raw
			// bytes one byte per char; chars above 0xFF lose their high bits. Example with UTF-8:
			// the bytes C3 A9 arrive as the two chars U+00C3 U+00A9, become the bytes C3 A9 again,
			// and decode to the single char U+00E9.
			char [] ch = new char[s.length()];
			byte [] b = new byte[ch.length];

			s.getChars(0, s.length(), ch, 0);

			for (int c = 0; c < b.length; c++)
				b[c] = (byte) ch[c];

			try {
				String conv = new String(b, charset_.name());
				Logger.getLogger(HttpRequest.class.getName()).log(Level.FINEST, "Converting request parameter from '" + s + "' to '" + conv + "'");
				return conv;
			}
			catch (UnsupportedEncodingException e) {
				throw new IllegalStateException("Unsupported encoding creating new String using encoding name from calling Charset.name()", e);
			}
		}

		protected Map <String, String[]> acquireQueryString()
		{
			try {
				// When there is no query string, qsmap stays null and the check runs again on
				// every call, returning null each time.
				if (qsmap == null) {
					String sQS = super.getQueryString();

					if (sQS != null) {
						Map <String, ArrayList <String>> map = new Hashtable <String, ArrayList <String>> ();

						// Pairs are split on '&' before decoding, so an encoded %26 inside a value
						// does not split it.
						for (String sPair : sQS.split("&")) {
							int nIdx = sPair.indexOf('=');
							String sKey;
							String sValue;

							if (nIdx != -1) {
								sKey = URLDecoder.decode(sPair.substring(0, nIdx), charset_.name());
								sValue = URLDecoder.decode(sPair.substring(nIdx + 1, sPair.length()), charset_.name());
							}
							else {
								sKey = URLDecoder.decode(sPair, charset_.name());
								sValue = null;
							}

							// A key without '=' replaces any earlier list for that key with an
							// empty one; later values for the key are appended to that list.
							if (!map.containsKey(sKey) || sValue == null) {
								if (sValue != null)
									map.put(sKey, new ArrayList <String> (Arrays.asList(sValue)));
								else
									map.put(sKey, new ArrayList <String> ());
							}
							else {
								map.get(sKey).add(sValue);
							}
						}

						// Hashtable rejects null keys and values; every value here is a non-null
						// array.
						qsmap = new Hashtable <String, String []> ();

						for (Map.Entry <String, ArrayList <String>> ent : map.entrySet())
							qsmap.put(ent.getKey(), ent.getValue().toArray(new String [0]));
					}
				}

				return qsmap;
			}
			catch (UnsupportedEncodingException e) {
				throw new UnsupportedCharsetException(e.getMessage());
			}
		}

		@Override
		public String getParameter(String sParmName)
		{
			Map<String, String[]> map = acquireParameterMap();

			if (map != null) {
				String [] vsValue = map.get(sParmName);

				// A name present with no values, such as a bare key in the query string, yields
				// null like an absent name.
				return vsValue != null && vsValue.length >= 1 ? vsValue[0] : null;
			}
			else {
				return null;
			}
		}

		@Override
		public Enumeration getParameterNames() {
			Map<String, String[]> map = acquireParameterMap();

			if (map != null)
				return new Vector<String>(map.keySet()).elements();
			else
				return new Vector <String> ().elements();		
		}

		protected Map<String, String[]> acquireParameterMap() {
			// The map is built once and cached, so a later setCharacterEncoding does not change
			// parameters already read.
			if (pmap == null) {
				Map <String, String[]> qs = acquireQueryString();
				// These are the container's own decoded parameters; keys and values are transcoded
				// from them, not reparsed.
				Map<String, String[]> opmap = super.getParameterMap();

				pmap = new HashMap<String, String[]> ();

				for (Map.Entry<String, String[]> ent : opmap.entrySet()) {
					String sRawKey = ent.getKey();
					String sConvKey = convert(sRawKey);
					String sKey = sRawKey;
					String[] vsp = ent.getValue();
					// The converted key is used when the container did not decode the query string
					// as UTF-8 and the converted name appears in our own query string parse. It is
					// also used when the container neither decodes the body as UTF-8 nor has a
					// character encoding set, and the name is not a query string key in the form
					// the container would deliver. In that case the parameter must have come from
					// the form body.
					boolean bUseConvertedKey = !i18nTraits_.autoenc.contains(EncodingTraits.AutoEnc.querystring) && qs!=null && qs.containsKey(sConvKey) ||
							!i18nTraits_.autoenc.contains(EncodingTraits.AutoEnc.body) && super.getCharacterEncoding()==null && 
								(qs==null ||                                       //we don't have a query string
									i18nTraits_.autoenc.contains(EncodingTraits.AutoEnc.querystring) && !qs.containsKey(sRawKey) 
									|| !i18nTraits_.autoenc.contains(EncodingTraits.AutoEnc.querystring) && !qs.containsKey(sConvKey));

					if (bUseConvertedKey)
						sKey = sConvKey;
					if (vsp != null) {
						String [] vspn = new String[vsp.length];

						for (int c = 0; c < vsp.length; c++) {
							String val = vsp[c];

							// Values follow the key: either the whole entry is transcoded or none
							// of it is.
							if (bUseConvertedKey)
								vspn[c] = convert(val);
							else
								vspn[c] = val;
						}

						pmap.put(sKey, vspn);
					}
					else {
						pmap.put(sKey, null);
					}
				}
			}

			return pmap;
		}

		@SuppressWarnings({"unchecked","rawtypes"})
		@Override
		public Map<String, String[]> getParameterMap()
		{
			return acquireParameterMap();
		}

		@Override
		public String [] getParameterValues(String sParmName)
		{
			Map<String, String[]> map = acquireParameterMap();

			if (map != null)
				return map.get(sParmName);
			else
				return null;
		}

		@Override
		public void setCharacterEncoding(String enc) throws UnsupportedEncodingException
		{
			// This throws the unchecked charset exceptions for bad or unknown names, not
			// UnsupportedEncodingException.
			charset_ = Charset.forName(enc);
		}

		@Override
		public String getCharacterEncoding()
		{
			return charset_ == null ? null : charset_.name();
		}

		/**
		 * Returns the path info decoded with the charset of this wrapper, unless the
		 * container has a character encoding set or already decodes the path as UTF-8.
		 * @see HttpServletRequest#getPathInfo
		 */
		@Override
		public String getPathInfo() {
			// The path is redecoded only when the container has no request encoding and does not
			// already decode the path as UTF-8.
			if (super.getCharacterEncoding()==null && !i18nTraits_.autoenc.contains(EncodingTraits.AutoEnc.path)) {
				try {
					// The raw request URI is cut after as many segments as the context path plus
					// servlet path have. For example, /ctx/app/a%C3%A9 with context /ctx and
					// servlet /app keeps /a%C3%A9, which is then decoded with the wrapper charset.
					return null == super.getPathInfo() ? null : 
								URLDecoder.decode(Pather.of(super.getRequestURI()).from(Pather.of(getContextPath()).plus(getServletPath()).count).toString(), charset_.name());
				}
				catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
			else
				return super.getPathInfo();
		}
		
		/**
		 * Returns the container's reader if the container has a character encoding set,
		 * otherwise a reader that decodes the input stream with the charset of this wrapper.
		 * @see javax.servlet.ServletRequest#getReader()
		 */
		@Override
		public BufferedReader getReader() throws IOException {
			// An encoding set on the container request takes precedence over the wrapper charset
			// for the body reader.
			if (super.getCharacterEncoding()!=null)
				return super.getReader();
			else
				return new BufferedReader(new InputStreamReader(super.getInputStream(), charset_.name()));
		}
	}

	private Charset charset_ = null;
	private boolean detect_ = true;
	private static final AtomicBoolean detectingnow_ = new AtomicBoolean(false);
	private EncodingTraits i18nTraits_;

	@Override public void destroy() {}

	/**
	 * Answers encoding detection requests and wraps other HTTP requests so that their
	 * parameters, path info and reader are transcoded to the configured charset.
	 * The container encoding traits are detected on first use if detection is enabled.
	 * 
	 * @param req the incoming request
	 * @param resp the response
	 */
	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException
	{
		if (req instanceof HttpServletRequest && resp instanceof HttpServletResponse) {
			HttpServletRequest preq = (HttpServletRequest) req;
			HttpServletResponse httpresp = (HttpServletResponse) resp;

			if (detect_ && EncodingTraits.isDetectionRequest(preq)) {
				EncodingTraits.transceiver(preq, httpresp);
			}
			else {
				// An already wrapped request is not wrapped a second time; with no charset, none is.
				if (charset_ != null && !(req instanceof HttpRequest) && req instanceof HttpServletRequest) {
					
					if (null == i18nTraits_) {
						if (detect_) {
							// Only one detection runs at a time across all filter instances.
							// Requests arriving meanwhile find i18nTraits_ still null and pass
							// through unwrapped.
							if (detectingnow_.compareAndSet(false, true)) {
								
								try {
									Logger.getLogger(CharsetEncodingFilter.class.getName()).info(MessageFormat.format("Automatically detecting server encoding characteristics, request URL={0}", preq.getRequestURL()));
									// Detection sends requests back to this server. Those requests
									// carry the interrogation header and are answered by
									// transceiver in the branch above, so they do not trigger
									// detection again.
									i18nTraits_ = EncodingTraits.detect((HttpServletRequest) req);
									Logger.getLogger(EncodingTraits.class.getName()).info(MessageFormat.format("Successfully detected server encoding characteristics, container automatic transformation to UTF-8 traits: {0}", i18nTraits_));
								}							
								catch (IOException e) {
									Logger.getLogger(EncodingTraits.class.getName()).warning(MessageFormat.format("Failure during automatic detection of server encoding characteristics: {0}", e.getMessage()));
									Logger.getLogger(EncodingTraits.class.getName()).log(Level.FINE, e.getMessage(), e);
								}
								finally {
									detectingnow_.set(false);
								}
							}
						}
						else {
							i18nTraits_ = new EncodingTraits();
						}
					}
					if (i18nTraits_ != null)
						preq = new HttpRequest((HttpServletRequest) req, charset_, i18nTraits_);
				}

				chain.doFilter(preq, httpresp);		
			}
		}
		else {
			chain.doFilter(req, resp);
		}
	}

	@Override
	public void init(FilterConfig cfg) throws ServletException
	{
		Logger logger = Logger.getLogger(CharsetEncodingFilter.class.getName());

		try {
			String propertiesFile = cfg.getInitParameter("propertiesFile");

			Properties properties	= loadSettings(cfg, propertiesFile);
		
			// Without readable settings, the charset is UTF-8, detection is off, and every request
			// part counts as container-decoded.
			if (properties == null) {
				// Failed to read configurations, use default
				logger.severe("Cannot read filter configurations. Using default settings.");
				charset_ = Charset.forName("UTF-8");
				detect_ = false;
				i18nTraits_ = new EncodingTraits();
				i18nTraits_.autoenc.add(EncodingTraits.AutoEnc.querystring);
				i18nTraits_.autoenc.add(EncodingTraits.AutoEnc.path);
				i18nTraits_.autoenc.add(EncodingTraits.AutoEnc.body);
			} 
			else {
				String charsetProp = properties.getProperty("charset");
				if (charsetProp==null) charsetProp = "UTF-8";
				charset_ = Charset.forName(charsetProp);
	
				String sDetect = properties.getProperty("detect-encodings");
				// Detection is on unless the setting is given and is not "true" (case ignored).
				detect_ = Boolean.parseBoolean(sDetect == null ? Boolean.TRUE.toString() : sDetect);
				
				// Without this setting i18nTraits_ stays null; on the first request the traits are
				// then detected or left empty.
				String sAutoEnc = properties.getProperty("auto-encoded");
				
				if (sAutoEnc != null) {
					// Tokens are separated by commas with optional whitespace, for example "path,
					// body". An unknown token is logged and skipped.
					String [] vsParts = sAutoEnc.split("\\s*,\\s*");
					
					if (vsParts != null) {
						i18nTraits_ = new EncodingTraits();
						
						for (String sPart : vsParts) {
							try {
								i18nTraits_.autoenc.add(EncodingTraits.AutoEnc.valueOf(sPart));
							}
							catch (IllegalArgumentException e) {
								logger.log(Level.SEVERE,"Illegal argument specified: " + sPart);
							}
						}
					}
				}
			}

			logger.info("Filter charset setting: " + charset_.name());
			logger.info("Filter detect-encoding setting: " + detect_);
			logger.info(MessageFormat.format("Server automatic transformation to UTF-8 traits: {0}. Filter will not transform these request parts.", i18nTraits_));
		}
		catch (IllegalCharsetNameException ex) {
			logger.log(Level.WARNING, "Illegal character set name '" + ex.getCharsetName() + "', automatic request parameter decoding will be disabled");
		}
		catch (UnsupportedCharsetException ex) {
			logger.log(Level.WARNING, "Unsupported character set '" + ex.getCharsetName() + "', automatic request parameter decoding will be disabled");
		}
	}
	
	/**
	 * Settings are read in two steps. The web application resource named by the init parameter
	 * gives the file system path of the actual settings file. null is returned when the resource,
	 * that key or either file cannot be read.
	 */
	private Properties loadSettings(FilterConfig cfg, String propertiesFile) {
		InputStream webAppPropStream = null;
		InputStream propertiesStream = null;
		try {
			webAppPropStream = cfg.getServletContext().getResourceAsStream(propertiesFile);

			// missing web application properties: fall back to the default settings
			if (webAppPropStream == null)
				return null;
	
			Properties webAppProperties = new Properties();
			webAppProperties.load(webAppPropStream);
	
			String configFilePath = webAppProperties.getProperty("CHARSET_ENCODING_FILTER_CONFIGURATION_FILE");
	
			if (configFilePath != null) {	
				propertiesStream = new FileInputStream(configFilePath);
				
				Properties properties = new Properties();
				properties.load(propertiesStream);
				return properties;
			}
		} catch (IOException e) {
			return null;
		} finally {
			// Both streams are closed on every path, including the early returns.
			IOUtils.closeQuietly(propertiesStream);
			IOUtils.closeQuietly(webAppPropStream);
		}
		return null;
	}
		
}
