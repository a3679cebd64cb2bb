package COM.elrolix.webservices.security;

import COM.elrolix.web.util.MetaChars;

import java.text.MessageFormat;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Facade for parsing and formatting an HTTP authorization header
 * 
 * The authorization header has the form:
 * <pre>
 * Authorization: (scheme) [param]
 * </pre>
 * 
 * The response to an invalid or absent authorization header has the form:
 * <pre>
 * WWW-Authenticate: auth-scheme realm="(realm_name)"
 * </pre>
 */
public class HTTPAuthorization {
	
	/**
	 * Both fields are null only on the private instance that challenge uses.
	 */
	public final Scheme 	 scheme;
	public final Credential  credentials;
	
	/** callback for sending one or more response headers */
	public interface IResponseHeaders {

		/**
		 * Adds a response header 
		 * @param sName
		 * @param sValue
		 */
		public void addHeader(String sName, String sValue);
	}
	
	/** enumeration of possible authentication schemes */
	public enum Scheme { basic, fmetoken, negotiate }
	
	// Pattern that matches one of the authorization schemes
	private final static Pattern kPattern_Scheme = 
		Pattern.compile("^(" + join(Scheme.values(), '|') + ")\\b\\s*", Pattern.CASE_INSENSITIVE);
	
	/**
	 * The username runs up to the first colon and the password may itself contain colons, so
	 * "ann:a:b" gives "ann" and "a:b".
	 */
	private final static Pattern kPattern_Basic = Pattern.compile("^([^:]*):(.*)$"); // username:password
	/**
	 * The whole remainder must be "token=" followed by word characters, with optional spaces
	 * around '=', for example "token = abc123".
	 */
	private final static Pattern kPattern_Token = Pattern.compile("^token\\s*=\\s*([\\w\\d]+)$", Pattern.CASE_INSENSITIVE);
	
	private HTTPAuthorization() {
		scheme = null;
		credentials = null;
	}
	
	/** 
	 * Construct from an authorization header
	 * @param sHeaderValue the 'Authorization:' header value
	 * @param sRemoteAddr  remote IP address corresponding to the credentials
	 */
	private HTTPAuthorization(final String sHeaderValue, final String sRemoteAddr) {
		// \b stops a longer word such as "basicx" from matching. Matching ignores case, so the
		// scheme is lower-cased before valueOf.
		final Matcher mScheme = kPattern_Scheme.matcher(sHeaderValue);
		if (mScheme.find()) {
			scheme = Scheme.valueOf(mScheme.group(1).toLowerCase());
			// all schemes strip off 'scheme + space' from the front of the header
			// we use the kPattern_Scheme to determine the 'scheme' and then we strip 
			// off that prefix to get the parameter string
			final String sParam = sHeaderValue.substring(mScheme.end());
			switch (scheme) {
			case basic: 
				credentials = parseBasic(sParam);
				break;
			case fmetoken:
				credentials = parseToken(sParam, sRemoteAddr);
				break;
			case negotiate:
				credentials = parseNegotiate(sParam, sRemoteAddr);
				break;
			default:
				// The final credentials field must be assigned or the constructor must throw on
				// every path.
				throw new IllegalArgumentException(MessageFormat.format("Unrecognized scheme: {0}", scheme));
			}
		} else {
			throw new IllegalArgumentException(MessageFormat.format("Unrecognized scheme, invalid authorization header: {0}", sHeaderValue));
		}
	}

	/**
	 * Send a response which triggers challenge authentication
	 * @param callback A callback for adding headers
	 * @param schemes  The authentication schemes to include in the response
	 */
	public static void challenge(IResponseHeaders callback, Scheme... schemes) {
		// Uses a fresh instance with no credentials, so a negotiate challenge goes out without
		// auth data.
		new HTTPAuthorization().challengeReply(callback, schemes);
	}
	
	/** 
	 * Parse the authorization header from an HTTP request and return an instance.
	 * Assumes that the remote address is {@code request.getRemoteAddr()}
	 * 
	 * @param request
	 * @return the authorization instance
	 */
	public static HTTPAuthorization fromRequest(HttpServletRequest request) {
		return fromRequest(request, request.getRemoteAddr());
	}
	
	/** 
	 * Parse the authorization header from an HTTP request and return an instance.
	 * 
	 * @param request
	 * @param sRemoteAddr
	 * @return the authorization instance
	 */
	public static HTTPAuthorization fromRequest(HttpServletRequest request, final String sRemoteAddr) {
		// A missing header throws instead of returning null. isAuthorization can be used to test
		// for the header first.
		final String authorization = request.getHeader("Authorization");
		if (authorization != null) {
			return new HTTPAuthorization(authorization, sRemoteAddr);
		} else {
			throw new IllegalArgumentException("No authorization header specified");
		}
	}

	public static boolean isAuthorization(HttpServletRequest request) {
		return null != request.getHeader("Authorization");
	}
	
	public static boolean isAuthorization(HttpServletRequest request, Scheme scheme) {
		try {
			final HTTPAuthorization authorization = HTTPAuthorization.fromRequest(request);
			return authorization.scheme == scheme;
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}
	
	 
	/** Send a response indicating that the server is expecting authentication */
	public void challengeReply(IResponseHeaders callback, Scheme... schemes) {
		// Adds one WWW-Authenticate header per scheme, in the order given.
		for (Scheme scheme : schemes) {
			String sAuthenticate;
			switch(scheme) {
			case basic: 
			case fmetoken:
				sAuthenticate = scheme.name() + " realm=\"FME Server Authentication\"";
				break;
				
			case negotiate:
				final StringBuilder sb = new StringBuilder();
				sb.append(scheme.name());
				if (this.credentials != null && this.scheme == Scheme.negotiate) {
					// takeAuthData clears the held data, so a second reply sends a bare
					// "negotiate".
					sb.append(' ').append(((SingleSignOnCredential)credentials).takeAuthData());
				}
				sAuthenticate = sb.toString();
				break;
				
			default:
				throw new IllegalArgumentException(MessageFormat.format("Unrecognized scheme: {0}", this.scheme));
			}
			callback.addHeader("WWW-Authenticate", sAuthenticate);
		}
	}
	
	/**
	 * Create a credential from an HTTP negotiate authorization.
	 * 
	 * @param sParam      the scheme-specific argument to Authorization: scheme
	 * @param sRemoteAddr the remote address of the requesting endpoint
	 * @return the new credential  
	 */
	private Credential parseNegotiate(final String sParam, final String sRemoteAddr) {
		final SingleSignOnCredential credential = new SingleSignOnCredential(sRemoteAddr);
		// An empty parameter is rejected rather than turned into a credential with no auth data.
		if (!sParam.isEmpty()) {
			credential.setAuthData(sParam);
			return credential;			
		} else {
			throw new IllegalArgumentException("Invalid SSO credentials, authentication parameter was not specified");
		}
	}

	/**
	 * Create a credential from the token authentication scheme.
	 * 
	 * @param sParam      the scheme-specific argument to Authorization: scheme
	 * @param sRemoteAddr the remote address of the requesting endpoint
	 * @return the new credential  
	 */
	private Credential parseToken(final String sParam, final String sRemoteAddr) {
		final Matcher m = kPattern_Token.matcher(sParam);
		if (m.find()) {
			return new TokenCredential(null, m.group(1), sRemoteAddr);
		} else {
			throw new IllegalArgumentException(MessageFormat.format("Unrecognized fmetoken authentication parameter: {0}", sParam));
		}
	}

	/**
	 * Create a credential from the basic authentication scheme.
	 * 
	 * @param sParam  the scheme-specific parameter, Base64 encoded
	 * @return the new credential  
	 */
	private Credential parseBasic(final String sParam) {
		// Invalid Base64 throws IllegalArgumentException, the same type as the other parse
		// failures.
		final String sUserPass = new String(Base64.getDecoder().decode(sParam.getBytes()), MetaChars.UTF8);
		final Matcher m = kPattern_Basic.matcher(sUserPass);
		if (m.find()) {
			return new BasicCredential(m.group(1), m.group(2));
		} else {
			throw new IllegalArgumentException(MessageFormat.format("Unrecognized basic authentication parameter: {0}", sUserPass));
		}
	}
	
	private static String join(final Object[] objects, final char cDelim) {
		final StringBuilder sb = new StringBuilder();
		
		for (Object object: objects) {
			sb.append(object).append(cDelim);
		}
		
		// Drops the trailing delimiter, so the scheme names join to "basic|fmetoken|negotiate".
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		
		return sb.toString();
	}
}
