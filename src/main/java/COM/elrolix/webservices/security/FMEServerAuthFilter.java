/*
 * Decides, for each request, whether to pass it down the filter chain or to answer with a
 * challenge, a login form or a 401. doFilter looks for a token in four places in turn: the opt_run
 * parameter, the opt_run header, an fmetoken Authorization header and then an auth cookie. A token
 * found in any of them is checked through authenticate whatever the mode. Without a token, the
 * branch chosen by getSecurityMode runs, and getDefaultUser stands in for anonymous callers.
 * Accepted users go into the HTTP session through setNewAuthenticatedState, and init must run
 * first because the form paths read the saved FilterConfig.
 */
package COM.elrolix.webservices.security;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

/**
 * This class manages the authentication of connections to the web application server.
 */
public abstract class FMEServerAuthFilter implements Filter {
	public enum SecurityMode {
		Basic, Token, Form, Session
	}

	public enum AuthStatusType {
		AuthorizationFailure, AuthenticationFailure, OK
	}

	public enum Cause {
		PasswordExpired, PasswordChangeNeeded, Unspecified
	}

	/**
	 * Outcome of authenticate: status picks the branch doFilter takes, and identity and id are
	 * read only on OK to rebuild the user; the shorter constructors leave identity and id null and
	 * cause Unspecified.
	 */
	protected static class AuthenticationResults {
		String identity;
		UUID   id;
		AuthStatusType status;
		Cause cause;

		public AuthenticationResults(AuthStatusType status) {
			this(status, null, null, Cause.Unspecified);
		}

		public AuthenticationResults(AuthStatusType status, Cause cause) {
			this(status, null, null, cause);
		}

		public AuthenticationResults(AuthStatusType status, String sIdentity, UUID id) {
			this(status, sIdentity, id, Cause.Unspecified);
		}

		public AuthenticationResults(AuthStatusType status, String sIdentity, UUID id, Cause cause) {
			this.status = status;
			this.identity = sIdentity;
			this.id = id;
			this.cause = cause;
		}
	}

	/**
	 * Null until init runs; read for the form-servlet init parameter and the servlet context
	 * whenever the form is shown.
	 */
	private FilterConfig config;

	@Override
	public void destroy() {
		// nothing to destroy
	}

	/**
	 * Hook run when no token was found. Returning true makes doFilter take the session user's
	 * TokenCredential, write its token and name to the auth and authName cookies, clear the SSO
	 * cookies and pass the request on; the default returns false.
	 */
	public boolean onBeforeChallenge(HttpServletRequest request, HttpServletResponse response) {
		return false;
	}

	/**
	 * A session from an earlier request is invalidated and a fresh one created before the user is
	 * stored, so its attributes do not carry over to the new identity; a session created within
	 * this same request is reused.
	 */
	protected void setNewAuthenticatedState(HttpServletRequest req, FMEServerUser user) {
		HttpSession session = req.getSession(false);
		if (session != null && !session.isNew()) {
			session.invalidate();
		}
		FMEServerUser.setCurrentUser(req.getSession(true), user);
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;
		SecurityMode securityMode = getSecurityMode();

		// first, try the regular opt_run URL parameter or HTTP header parameter
		String sToken = request.getParameter("opt_run");
		// The header and the later sources are consulted only when the parameter is empty, so the
		// parameter wins over all of them.
		if (StringUtils.isEmpty(sToken)) {
			sToken = request.getHeader("opt_run");

			if (StringUtils.isEmpty(sToken)) {
				// no? then try the Authorization HTTP header, if it contains
				// "fmetoken token="
				String sAuthHeader = request.getHeader("Authorization");
				if (!StringUtils.isEmpty(sAuthHeader) && sAuthHeader.contains("fmetoken token=")) {
					try {
						// Keeps everything after the first '=', so "fmetoken token=abc123" yields
						// "abc123".
						sToken = sAuthHeader.substring(sAuthHeader.indexOf("=") + 1);
					} catch (IndexOutOfBoundsException exception) {
						sToken = null;
					}
				}
			}

			// Finally, check the cookies for an auth cookie
			if (StringUtils.isEmpty(sToken)) {
				Cookie[] cookies = request.getCookies();

				if (cookies != null) {
					// No break here: if several cookies are named auth, the last one in the array
					// wins.
					for (Cookie cookie : cookies) {
						if ("auth".equals(cookie.getName())) {
							sToken = cookie.getValue();
						}
					}
				}
			}
		}

		// if the token is still blank, then we have no opt_run parameter
		// found in normal, header or cookied scenarios.
		if (sToken == null || StringUtils.isEmpty(sToken)) {

			if (onBeforeChallenge(request, response)) {
				FMEServerUser fmeServerUser = FMEServerUser.getCurrentUser(request.getSession());
				TokenCredential credential = (TokenCredential) fmeServerUser.getCredential();
				sToken = credential.token();
				String tokenName = credential.tokenName();
				// Written as cookies so that later requests find the token in the cookie step
				// above.
				AuthUtil.setCookie("auth", sToken, request, response);
				AuthUtil.setCookie("authName", tokenName, request, response);
				AuthUtil.removeCookie("ssoAttempted", request, response);
				AuthUtil.removeCookie("sso_state", request, response);
				chain.doFilter(req, resp);
				return;
			}

			switch (getSecurityMode()) {
			case Basic: {
				HTTPBasicAuthentication auth = new HTTPBasicAuthentication(request);

				FMEServerUser basicUser;
				// Without a usable Basic header the default user stands in; if that is null too,
				// the client is challenged below.
				if (auth.validate()) {
					basicUser = new FMEServerUser(auth);
				} else {
					basicUser = getDefaultUser();
				}

				if (basicUser != null) {
					AuthenticationResults authresult = authenticate(request, basicUser);

					switch (authresult.status) {
					case OK: {
						// Rebuilt from the identity and id that authenticate returned, keeping the
						// password from the header; on the default-user path that password is the
						// empty string HTTPBasicAuthentication starts with.
						FMEServerUser authenticatedUser = new FMEServerUser(authresult.identity, auth.getPassword(), authresult
								.id);
						FMEServerUser currentUser = FMEServerUser.getCurrentUser(request.getSession(false));

						// The session is replaced only when id or credential differs from the
						// stored user, so repeated requests with the same header keep their
						// session.
						if (!authenticatedUser.equals(currentUser)) {
							setNewAuthenticatedState(request, authenticatedUser);
						}
						chain.doFilter(req, resp);
						break;
					}
					case AuthenticationFailure:
					case AuthorizationFailure:
						HTTPBasicAuthentication.challenge(response);
						break;
					}
				} else {
					HTTPBasicAuthentication.challenge(response);
				}
				break;
			}
			case Form: {
				String sServletName = config.getInitParameter("form-servlet");
			 	// Flags default to false when the session lacks them; ssoAttempted stays null
			 	// instead, so the code below can remove the cookie rather than write "false".
			 	Boolean ssoFailed = false;
			 	Boolean ssoInProgress = false;
			 	Boolean ssoInvalidUser = false;
			 	Boolean ssoAttempted = null;
			 	HttpSession sess = request.getSession(false);
			 	if (sess != null && sess.getAttribute("ssoInProgress") != null) {
			 		ssoInProgress = (Boolean) sess.getAttribute("ssoInProgress");
			 	}
			 	if (sess != null && sess.getAttribute("ssoFailed") != null) {
			 		ssoFailed = (Boolean) sess.getAttribute("ssoFailed");
			 	}
			 	if (sess != null && sess.getAttribute("ssoInvalidUser") != null) {
			 		ssoInvalidUser = (Boolean) sess.getAttribute("ssoInvalidUser");
			 	}
			 	if (sess != null && sess.getAttribute("ssoAttempted") != null) {
			 		ssoAttempted = (Boolean) sess.getAttribute("ssoAttempted");
			 	}
			 	
			 	SingleSignOnProperties ssoProperties = SingleSignOnProperties.getFrom(request);

			 	// SSO results are handled only when SSO is not disabled and a session flag shows
			 	// it started or failed; otherwise the plain login form is shown.
			 	if (ssoProperties.state() != SingleSignOnProperties.State.Disabled && (ssoInProgress || ssoFailed)) {
			 		try {
			 			if (ssoFailed) {
			 				AuthStatusType authResult;
			 				
				 			// An invalid user turns a failed SSO into an authorization failure;
				 			// any other failure counts as an authentication failure, and each gets
				 			// its own retry status.
				 			if (ssoInvalidUser) {
				 				authResult = AuthStatusType.AuthorizationFailure;
				 			} else {
				 				authResult = AuthStatusType.AuthenticationFailure;
				 			}
				 			
			 				switch (authResult) {
				 				case AuthenticationFailure:
				 					if (!ssoInProgress){
				 						response.reset();
				 					}
				 					if (ssoAttempted == null) {
				 						AuthUtil.removeCookie("ssoAttempted", request, response);
				 					} else {
				 						AuthUtil.setCookie("ssoAttempted", ssoAttempted.toString(), request, response);
				 					}
				 					AuthFormServlet.retry(config.getServletContext(), request, response, sServletName, AuthFormServlet.StatusType.AuthenticationFailed);
				 					break;
				 				case AuthorizationFailure:
				 					if (!ssoInProgress){
				 						response.reset();
				 					}
				 					
				 					if (ssoAttempted == null) {
				 						AuthUtil.removeCookie("ssoAttempted", request, response);
				 						AuthUtil.removeCookie("sso_state", request, response);
				 					} else {
				 						AuthUtil.setCookie("ssoAttempted", ssoAttempted.toString(), request, response);
				 					}
				 					AuthFormServlet.retry(config.getServletContext(), request, response, sServletName, AuthFormServlet.StatusType.AuthorizationFailed);
				 					break;
			 				}
			 			} else {
		 					AuthUtil.removeCookie("ssoAttempted", request, response);
		 					AuthUtil.removeCookie("sso_state", request, response);
		 					AuthFormServlet.forward(config.getServletContext(), request, response, sServletName);
			 			}
			 		} catch (Exception e) {
				 		// Any exception from the SSO handling above ends in a retry marked as an
				 		// authorization failure.
				 		AuthFormServlet.retry(config.getServletContext(), request, response, sServletName, AuthFormServlet.StatusType.AuthorizationFailed);
			 		} finally {
			 			// Runs on every exit from the SSO handling; getSession() creates a session
			 			// if none exists.
			 			AuthFormServlet.destroyTemporaryToken(request.getSession());
			 		}
				} else {
					AuthFormServlet.forward(config.getServletContext(), request, response, sServletName);
				}
				break;
			}
			case Session: {
				FMEServerUser currentUser = FMEServerUser.getCurrentUser(request.getSession(false));
				FMEServerUser newUser = null;

				// A user already in the session is reused; only without one is a user built from
				// the Basic header or, failing that, the default user.
				if (currentUser == null) {
					HTTPBasicAuthentication auth = new HTTPBasicAuthentication(request);
					if (auth.validate()) {
						currentUser = newUser = new FMEServerUser(auth);
					} else {
						// no session and no authorization header? that means
						// anonymous
						currentUser = newUser = getDefaultUser();
					}
				}

				if (currentUser != null) {
					try {
						AuthenticationResults authresult = authenticate(request, currentUser);

						switch (authresult.status) {
						case OK:
							// && binds tighter than ||, and newUser here is either null or the
							// same object as currentUser. The session is therefore rewritten only
							// when the user was built in this request.
							if (!currentUser.equals(newUser) && newUser != null || currentUser == newUser) {
								setNewAuthenticatedState(request, currentUser);
							}
							chain.doFilter(req, resp);
							break;
						case AuthenticationFailure:
						case AuthorizationFailure:
							response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
							break;
						}
					} catch (Exception e) {
						throw new ServletException(e);
					}
				} else {
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				}
				break;
			}
			default:
				// Token mode without a token lands here, as would any mode not handled above.
				throw new UnsupportedOperationException("Currently only HTTP BASIC authentication is supported");
			}
		} else {
			// token != null
			// it's a token baby!

			// if we are in form mode we may need the form servlet name
			String sServletName = config.getInitParameter("form-servlet");

			// Only the token is known at this point; the username is filled in on OK, when the
			// user is rebuilt from authresult.identity.
			TokenCredential token = new TokenCredential(null, sToken, null);
			FMEServerUser user = new FMEServerUser(token);
			AuthenticationResults authresult = authenticate(request, user);

			switch (authresult.status) {
			case OK:
				// Unlike the Basic branch, there is no comparison with the session user, so every
				// accepted token request replaces the session.
				setNewAuthenticatedState(request, new FMEServerUser(authresult.identity, authresult.id, user
						.getCredential()));
				chain.doFilter(req, resp);
				break;
			// In Form mode an authentication failure shows the plain login form, while an
			// authorization failure below shows it with a retry status; other modes get a bare
			// 401.
			case AuthenticationFailure:
				AuthUtil.removeAuthCookie(request, response);

				if (securityMode == SecurityMode.Form) {
					AuthFormServlet.forward(config.getServletContext(), request, response, sServletName);
					break;
				}
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				break;
			case AuthorizationFailure:
				// remove the auth cookie since it's obviously bogus...
				AuthUtil.removeAuthCookie(request, response);

				// if in form mode then do it again with a retry message
				if (securityMode == SecurityMode.Form) {
					AuthFormServlet.retry(config.getServletContext(), request, response, sServletName,
							AuthFormServlet.StatusType.AuthorizationFailed);
					break;
				}
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				break;
			}
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		config = filterConfig;
	}

	protected final FilterConfig getConfig() {
		return config;
	}

	/**
	 * The default throws, so a subclass must override this or the FMEServerUser overload, since
	 * every user check in doFilter goes through it.
	 */
	protected AuthenticationResults authenticate(HttpServletRequest request, Credential credential) throws ServletException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Passes on only the user's credential, so the stored id plays no part unless a subclass
	 * overrides this overload.
	 */
	protected AuthenticationResults authenticate(HttpServletRequest request, FMEServerUser token) throws ServletException {
		return authenticate(request, token.getCredential());
	}

	protected abstract SecurityMode getSecurityMode();

	protected abstract FMEServerUser getDefaultUser();

	protected boolean isFormAuthenticationInProgress(HttpSession session) {
		FMEServerUser user = AuthFormServlet.getTemporaryToken(session);
		return user != null;
	}
}
