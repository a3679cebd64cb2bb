package COM.elrolix.webservices.security;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerPasswordChangeNeededException;
import COM.elrolix.fmeserver.api.FMEServerPasswordExpiredException;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.conn.AuthenticationFailureException;
import COM.elrolix.web.conn.AuthorizationFailureException;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.conn.DefaultConnectionInstance;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.UUID;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Base servlet for form login: "/login/now" authenticates and sets token cookies, "/login/end"
 * disables the login token and invalidates the session, and any other path shows the default form.
 */
public abstract class AuthFormServlet extends HttpServlet {
    // The login form request parameters.
    private static final String kFormReferer = "referer";
    // Attribute key used by the login filter to supply an error, or by the default login servlet
    // to track errors.
    private static final String kKeyStatus = "status";

    private static final String kCause = "cause";
    // Session attribute holding a temporary login token.
    private static final String kAttrTempToken = AuthFormServlet.class.getName() + "@token";

    private static final Pather kReqPathDoLogin = Pather.of("/login/now");
    private static final Pather kReqPathLogout = Pather.of("/login/end");

    private static final long serialVersionUID = 1L;

    public static enum StatusType {
	AuthorizationFailed,
	AuthenticationFailed,
	LoggedOut,
	Expired
    }

    static FMEServerUser getTemporaryToken(HttpSession sess) { return sess == null ? null : (FMEServerUser)sess.getAttribute(kAttrTempToken); }

    private static void setTemporaryToken(HttpSession sess, FMEServerUser tok) { sess.setAttribute(kAttrTempToken, tok); }

    static void destroyTemporaryToken(HttpSession sess) { sess.removeAttribute(kAttrTempToken); }

    /**
     * Forwards to the named login servlet with a 401 and the given failure status; the original
     * URI is kept as the referer so the form can return there.
     */
    static void retry(ServletContext ctx, HttpServletRequest request, HttpServletResponse response, String sServletName, StatusType enFailure) throws ServletException, IOException {
	// Register the error and forward to the login screen.
	request.setAttribute(kKeyStatus, enFailure);
	request.setAttribute(kFormReferer, request.getRequestURI());

	// The response status is 401 so the client recognizes it as an authentication problem.
	response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

	// getNamedDispatcher returns null for an unknown servlet name, so the next line would then
	// throw NullPointerException.
	RequestDispatcher dispatcher = ctx.getNamedDispatcher(sServletName);
	dispatcher.forward(request, response);
    }

    /**
     * Same as retry, but always reports the Expired status.
     */
    static void forward(ServletContext ctx, HttpServletRequest request, HttpServletResponse response, String sServletName) throws ServletException, IOException {
	// Register the error and forward to the login screen.
	request.setAttribute(kKeyStatus, StatusType.Expired);
	request.setAttribute(kFormReferer, request.getRequestURI());

	// The response status is 401 so the client recognizes it as an authentication problem.
	response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

	RequestDispatcher dispatcher = ctx.getNamedDispatcher(sServletName);
	dispatcher.forward(request, response);
    }

    /** Gets the user details supplied with the request.
    @return A FMEServerUser object holding the credential to log in with. */
    protected abstract FMEServerUser getAuthDetails(HttpServletRequest request, HttpServletResponse response);

    /** Gets the default behaviour for this Servlet. */
    protected abstract void fetchDefault(HttpServletRequest request, HttpServletResponse response, StatusType enStatus) throws ServletException, IOException;

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (kReqPathDoLogin.equals(Pather.of(req.getServletPath(), req.getPathInfo()))) {
            // Get the authentication details out of the request.
            FMEServerUser tok = getAuthDetails(req, resp);
            String sReferer = req.getParameter(kFormReferer);

            try {
                // getAuthDetails must not return null here, because tok is dereferenced at once.
                FMEServerAuthFilter.AuthenticationResults authresult = authenticate(req, tok.getCredential());

                switch (authresult.status) {
                    case AuthenticationFailure:
                        req.setAttribute(kKeyStatus, AuthFormServlet.StatusType.AuthenticationFailed);
                        req.setAttribute(kFormReferer, req.getRequestURI());
                        req.setAttribute(kCause, authresult.cause);

                        // On failure the form is rendered directly, with no redirect, so the
                        // status and cause request attributes reach it.
                        fetchDefault(req, resp, (AuthFormServlet.StatusType)req.getAttribute(kKeyStatus));
                        return;
                    case OK:

                        // Runs only after a successful login: the new token is issued and stored
                        // in cookies before the other web login tokens are disabled, and its name
                        // is kept by the disable call.
                        IFMESecurityManager securityManager = ConnectionManager.getServer(req, this).getSecurityManager();
                        String tokenName = AuthUtil.setTokenAuth(tok, securityManager, req, resp);

                        // Disable the user's other web login session tokens, keeping the new one.
                        securityManager.disableLoginSessionTokens(tok.getUsername(), Arrays.asList(new String[] {
                           AuthUtil.kBaseWebUiSsoTokenName, AuthUtil.kBaseWebUiTokenName }), tokenName);
                        break;
                    default:
                        break;
                }
            } catch (FMEServerException onexc) {
                // A server error still falls through to the redirect below, so the 401 status is
                // overwritten by sendRedirect's 302.
                resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            }

            // Send the user back whence they came, or else to the root of this app
            if (isLocalReferer(sReferer, req.getContextPath()))
                resp.sendRedirect(sReferer);
            else resp.sendRedirect(req.getContextPath());
        } else if (kReqPathLogout.equals(Pather.of(req.getServletPath(), req.getPathInfo()))) {
            disableAuthToken(req);
            // false avoids creating a session just to invalidate it.
            HttpSession session = req.getSession(false);
            if (session != null) {
                String sId = session.getId();
                session.invalidate();
                Logger.getLogger(AuthFormServlet.class.getName()).fine(MessageFormat.format("Invalidated HTTP Session {0}", sId));
            }

            fetchDefault(req, resp, StatusType.LoggedOut);

        } else {
            // The referer attribute is set to the context root so the form posts back into this
            // app.
            req.setAttribute(kFormReferer, req.getContextPath());
            fetchDefault(req, resp, (AuthFormServlet.StatusType)req.getAttribute(kKeyStatus));
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        fetchDefault(req, resp, (StatusType)req.getAttribute(kKeyStatus));
    }

	/**
	 * Accepts only paths that start with the context path and with "/", are not "//" or "/\"
	 * protocol-relative forms, and contain no control characters. With context "/app", "/app/x"
	 * passes and "//evil" fails.
	 */
	private static boolean isLocalReferer(String sReferer, String sContextPath) {
		if (sReferer == null || sReferer.length() == 0 || sReferer.indexOf(sContextPath) != 0)
			return false;
		if (sReferer.charAt(0) != '/')
			return false;
		if (sReferer.length() > 1 && (sReferer.charAt(1) == '/' || sReferer.charAt(1) == '\\'))
			return false;
		for (int i = 0; i < sReferer.length(); i++) {
			if (Character.isISOControl(sReferer.charAt(i)))
				return false;
		}
		return true;
	}

	protected ServletContext getContext() { return super.getServletContext(); }
	protected FMEServerAuthFilter.AuthenticationResults authenticate(HttpServletRequest request, Credential credential) throws ServletException
	{
		// getSession() creates a session if none exists, so the connection can be bound to it.
		HttpSession sess = request.getSession();
		ConnectionManager conman = ConnectionManager.acquireInstance(getServletContext());
		try
		{
			DefaultConnectionInstance conn = conman.acquireConnection(sess, credential);
			String username = conn.getServer().getIdentity().getUserName();
			UUID id = conn.getServer().getIdentity().getId();
			return new FMEServerAuthFilter.AuthenticationResults(FMEServerAuthFilter.AuthStatusType.OK, username, id);
		} catch (AuthenticationFailureException ex)
		{
			// the login failed, so the server sessions are cleaned up
			conman.destroySeverSessions(sess);
			// The failure cause is reported separately only for expired passwords or required
			// password changes.
			if (ex.getCause() instanceof FMEServerPasswordExpiredException)
			{
				return new FMEServerAuthFilter.AuthenticationResults(FMEServerAuthFilter.AuthStatusType.AuthenticationFailure, FMEServerAuthFilter.Cause.PasswordExpired);
			}
			else if (ex.getCause() instanceof FMEServerPasswordChangeNeededException)
			{
				return new FMEServerAuthFilter.AuthenticationResults(FMEServerAuthFilter.AuthStatusType.AuthenticationFailure, FMEServerAuthFilter.Cause.PasswordChangeNeeded);
			}
			else
			{
				return new FMEServerAuthFilter.AuthenticationResults(FMEServerAuthFilter.AuthStatusType.AuthenticationFailure);
			}
		} catch (AuthorizationFailureException ex)
		{
			// the login failed, so the server sessions are cleaned up
			conman.destroySeverSessions(sess);
			return new FMEServerAuthFilter.AuthenticationResults(FMEServerAuthFilter.AuthStatusType.AuthorizationFailure);
		}
	}

	/**
	 * Try to disable an Auth token given by the request
	 */
	protected void disableAuthToken(HttpServletRequest req)
	{
		// Both cookies are needed; without either one there is nothing to disable.
		String tokenValue = AuthUtil.getCookie(AuthUtil.kReqAuth, req);
		String tokenName   = AuthUtil.getCookie(AuthUtil.kReqTokenName, req);

		if (tokenValue == null || tokenName == null) {
			return;
		}

		TokenCredential token = new TokenCredential(null, tokenValue, null);
		try {
			FMEServerAuthFilter.AuthenticationResults authresult = authenticate(req, token);

			if (authresult.status == FMEServerAuthFilter.AuthStatusType.OK && tokenName != null)
			{
				AuthUtil.disableAuthToken(ConnectionManager.getServer(req, this).getSecurityManager(), authresult.identity, tokenName);
			}
		} catch (Exception e) {
		}
	}


}
