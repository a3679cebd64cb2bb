/*
 * Manages web login tokens on the server and the cookies that carry them. setTokenAuth creates a
 * uniquely named system token through the security manager and stores its value in the "auth"
 * cookie and its name in the "authName" cookie. checkToken later reads the name cookie, rejects
 * missing or expired tokens and extends ones near expiry, while disableAuthToken and
 * removeAuthCookie undo a login. The expiration, description and flags used for new tokens come
 * from shared static settings.
 */
package COM.elrolix.webservices.security;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.FMETokenType;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.api.management.security.IFMEUserToken;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthUtil {

	public static final String kReqToken               = "token";
	public static final String kReqTokenRunQueryString = "opt_run";
	public static final String kReqRuntimeUserToken    = "opt_runtime_token";
	public static final String kReqAuth                = "auth";
	public static final String kReqTokenName           = "authName";
 	public static final String kReqAuthorizationHeader = "Authorization";

	public static String kBaseWebUiSsoTokenName = "Web Application SSO Login - ";
	public static String kBaseWebUiTokenName = "Web Application Login - ";
	public static int kTokenLength = 40;

	private static long expirationInSeconds = 1800; // 30 minutes
	/**
	 * Renewal window: checkToken extends a token only when it has less than this many seconds
	 * left.
	 */
	private static long keepAliveIntervalInSeconds = 1200;
	private static String tokenDescription = "User Login";
	private static String clientAddress = "";
	private static boolean isRestricted = false;
	private static boolean isEnabled = true;


	public static String setTokenAuth(FMEServerUser user, IFMESecurityManager secman, HttpServletRequest request, HttpServletResponse response) throws FMEServerException
	{
		// add a unique id at the end so every token name is unique
		String tokenNamePlusGuid = generateTokenName(AuthUtil.kBaseWebUiTokenName);
		// The returned string is the token value that the auth cookie carries; later lookups use
		// the name, not the value.
		String tokenString =  generateSessionToken(tokenNamePlusGuid, user.getUsername(), secman);

		setCookie(AuthUtil.kReqAuth, tokenString, request, response);
		setCookie(AuthUtil.kReqTokenName, tokenNamePlusGuid, request, response);
		return tokenNamePlusGuid;
	}

	public static String generateTokenName(String baseName)
	{
		return baseName + UUID.randomUUID().toString();
	}


	public static String generateSessionToken(String tokenName, String username, IFMESecurityManager secman) throws FMEServerException
	{
		IFMEUserToken token = secman.createUserToken(tokenName, tokenDescription, clientAddress, expirationInSeconds, isRestricted, isEnabled, FMETokenType.SYSTEM);
		return secman.addUserToken(username, token);
	}

	public static void checkToken(FMEServerUser user, IFMESecurityManager secman, HttpServletRequest request) throws FMEServerException
	{
		String tokenName =  AuthUtil.getCookie(AuthUtil.kReqTokenName, request);
		IFMEUserToken token =  secman.getUserToken(user.getUsername(), tokenName);

		if (token != null)
		{
			Date dtTokenExpiry = token.getExpirationDate();
			Date dtNow = new Date();
			if(dtNow.after(dtTokenExpiry)){
				throw new FMEServerException();
			}

			// With 900 s left, now plus 1200 s passes the expiry and the timeout is reset to 1800
			// s; with 1500 s left nothing is written, which keeps server updates rare.
			if (dtNow.getTime() + keepAliveIntervalInSeconds * 1000 > dtTokenExpiry.getTime())
			{
				// update token expiration
				token.setExpirationTimeout(expirationInSeconds);
				secman.updateUserToken(user.getUsername(), token);
			}
		}
		else
		{
			throw new FMEServerException();
		}
	}

	public static void setCookie(String key, String value, HttpServletRequest request, HttpServletResponse response)
	{

		// The header is built by hand so SameSite can be appended, e.g.
		// auth=v;path=/app;HttpOnly;Secure;SameSite=lax over HTTPS.
		StringBuilder sb = new StringBuilder(key);
		sb.append("=");
		sb.append(URLEncoder.encode(value));
		sb.append(";path=");
		sb.append(request.getContextPath());
		
		// Only the token value cookie is hidden from scripts; the name cookie stays readable.
		if( key.equals(kReqAuth))
		{
			sb.append(";HttpOnly");
		}

		if (request.isSecure()) {
			sb.append(";Secure");
		}

		sb.append(";SameSite=lax");

		response.addHeader("Set-Cookie", sb.toString());		
	}

	public static String getCookie(String key, HttpServletRequest request)
	{
		Cookie[] cookies = request.getCookies();
		if(cookies != null)
		{
			for(Cookie cookie:cookies)
			{
				if(key.equals(cookie.getName()))
				{
					// Returns the first cookie with this name, URL-decoded to undo the encoding in
					// setCookie; returns null when none match or no cookies were sent.
					return URLDecoder.decode(cookie.getValue());
				}
			}
		}

		return null;
	}

	public static void removeCookie(String key, HttpServletRequest request, HttpServletResponse response)
	{
		Cookie cookie = new Cookie(key, "");
		// The path must match the one setCookie used, the context path, or the browser keeps the
		// original cookie; a max age of 0 tells it to delete the cookie.
		cookie.setPath(request.getContextPath());
		cookie.setMaxAge(0);
		response.addCookie(cookie);
	}

	public static void removeAuthCookie(HttpServletRequest request, HttpServletResponse response)
	{
		removeCookie(AuthUtil.kReqAuth, request, response);
		removeCookie(AuthUtil.kReqTokenName, request, response);
	}

	protected static void disableAuthToken(IFMESecurityManager secman, String userName, String tokenName) throws FMEServerException
	{
	    IFMEUserToken token =  secman.getUserToken(userName, tokenName);
	    // A zero timeout plus the disabled flag ends the token, and updateUserToken stores both
	    // changes.
	    token.setExpirationTimeout(0L);
	    token.setIsEnabled(false);
	    secman.updateUserToken(userName, token);

	}





}
