package COM.elrolix.webservices.utility;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.webservices.security.Credential;
import COM.elrolix.webservices.security.FMEServerUser;
import COM.elrolix.webservices.security.HTTPBasicAuthentication;
import COM.elrolix.webservices.security.TokenCredential;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * This filter is used to authenticate requests to FME Server download
 * services, by filtering the request object to properly authenticate the
 * user and returning an appropriate HTTP error response if needed.
 */
public abstract class ServiceAuthFilter implements Filter {

  protected enum SecurityMode {
    HTTP_BASIC,
    TOKEN
  }
  
  protected FilterConfig config;
  
  public ServiceAuthFilter() {}


  protected abstract void authenticate(HttpServletRequest req, Credential cred)
    throws FMEServerException;
  
  @Override
  public final void doFilter(ServletRequest req,
                           ServletResponse resp,
                           FilterChain chain)
                               throws IOException, ServletException {
    
    final HttpServletRequest request = (HttpServletRequest)req;
    final HttpServletResponse response = (HttpServletResponse)resp;
    
    FMEServerUser user;
    
    // Subclasses choose the mode per request.
    final SecurityMode sec_mode = getSecurityMode(request);
    switch (sec_mode) {
      case TOKEN:
        
        /*
         * The token is taken from the url parameter 'token' or, failing
         * that, from the Authorization header.
         */
        final String sToken = request.getParameter(IFMEDownloadServiceConstants.kFmeToken);
        if (sToken != null) {
          // A token credential with no user name and no client address, so the server works out
          // who owns the token.
          user = new FMEServerUser(new TokenCredential(null, sToken, null));
        } else {
        
          // get the default credential
          user = getDefaultCredentials();
          
          /*
           * If we support header authorization requests we need to parse the header
           * to make sure it is fme token related
           */
          String authHeader = request.getHeader(IFMEDownloadServiceConstants.kFmeTokenAuthorizationKey);
          if(authHeader != null && authHeader.contains(IFMEDownloadServiceConstants.kFmeTokenAuthorizationValue)) {
            
            // Parse out the token value
            authHeader = authHeader.substring(authHeader.indexOf(IFMEDownloadServiceConstants.kFmeTokenAuthorizationValue)
               + IFMEDownloadServiceConstants.kFmeTokenAuthorizationValue.length()).trim();
            
            // If the token value is left empty, just pass the default user cred
            if(!StringUtils.isEmpty(authHeader))
              user = new FMEServerUser(new TokenCredential(null, authHeader, null));
          }
        }

        // Only authentication and authorization failures become 401; other server errors bubble up
        // as ServletException. The chain runs only after authenticate succeeds.
        try {
          authenticate(request, user.getCredential());
          chain.doFilter(request, response);
        } catch (FMEServerException e) {
          switch (e.getExceptionType()) {
            case AUTHENTICATION:
            case AUTHORIZATION:
              response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
              break;
            default:
              throw new ServletException(e);
          }
        }
        break;
      case HTTP_BASIC:
        final HTTPBasicAuthentication auth = new HTTPBasicAuthentication(request);
        if (!auth.validate()) {
          // Missing or bad Basic credentials fall back to the default user instead of being
          // rejected right away.
          user = getDefaultCredentials(); 
        }
        else { // auth valid
          user = new FMEServerUser(auth);
        }
        
        try {
          authenticate(request, user.getCredential());
          chain.doFilter(req, resp);
        } catch (FMEServerException e) {
          switch (e.getExceptionType()) {
            case AUTHENTICATION:
            case AUTHORIZATION:
              // Sends a Basic challenge so the client can retry with credentials.
              HTTPBasicAuthentication.challenge(response);
              break;
            default:
              throw new ServletException(e);
          }
        }
        break;
      default:
        // Reached only for a mode added to SecurityMode without a case here.
        throw new UnsupportedOperationException("Currently only HTTP BASIC authentication is supported");
    }
  }

  protected abstract SecurityMode getSecurityMode(final HttpServletRequest req);
  
  protected abstract FMEServerUser getDefaultCredentials();
  
  @Override
  public final void destroy() {
  }


  @Override
  public void init(final FilterConfig cfg) throws ServletException {
    // Subclasses that override init have to keep this assignment so config stays set.
    config = cfg;
  }
}
