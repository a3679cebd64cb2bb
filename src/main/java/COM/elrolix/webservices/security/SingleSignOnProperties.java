/*
 * Keeps the single sign-on state for a client, either stored in its HTTP session or rebuilt from
 * the request's sso_state cookie. getFrom(session) creates one instance on first use and stores it
 * under the class name, locking on the session so concurrent requests share that one instance.
 * getFrom(request) builds a new, unstored instance from the cookies, which migrate can later place
 * into a session. The three-argument setState also passes the state name to AuthUtil.setCookie
 * under kReqSsoState, the same name getFrom(request) reads back.
 */
package COM.elrolix.webservices.security;

import java.io.Serializable;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SingleSignOnProperties implements Serializable {

   private static final long serialVersionUID = 2273276367006093410L;
   // Request attributes
   public final static String kReqSsoState       = "sso_state";
   public final static String kReqSso            = "sso";
   public final static String kReqSsoInProgres   = "ssoInProgress";
   public final static String kReqSsoFailed      = "ssoFailed";
   public final static String kReqSsoInvalidUser = "ssoInvalidUser";
   public static final String kReqSsoAttempted   = "ssoAttempted";

   public enum State {
      Unauthenticated, Authenticated, Disabled;
   }

   /**
    * A new instance, or one rebuilt from a request without a valid sso_state cookie, reports
    * Disabled.
    */
   private State state_ = State.Disabled;

   public void setState(final State state) {
      state_ = state;
   }

   public void setState(final State state, final HttpServletRequest request, final HttpServletResponse response) {
      state_ = state;
      AuthUtil.setCookie(kReqSsoState, state.toString(), request, response);
   }

   public State state() {
      return state_;
   }

   /**
    * Returns null for a null session; otherwise the check and the store happen under one lock, so
    * two requests cannot each store their own instance.
    */
   public static SingleSignOnProperties getFrom(final HttpSession session){
      if (session != null){
         synchronized (session) {
            final Object o = session.getAttribute(SingleSignOnProperties.class.getName());
            if (o == null){
               final SingleSignOnProperties properties = new SingleSignOnProperties();
               session.setAttribute(SingleSignOnProperties.class.getName(), properties);
               return properties;
            }

            return (SingleSignOnProperties) o;
         }
      }
      return null;
   }

   public static SingleSignOnProperties getFrom(final HttpServletRequest request){
      if (request != null){
         synchronized (request) {
            // Each call returns a new instance, so the lock on the request does not make callers
            // share one.
            final SingleSignOnProperties singleSignOnProperties = new SingleSignOnProperties();
            final Cookie[] cookies = request.getCookies();
            if(cookies != null){
               for (final Cookie cookie : cookies) {
                  if(kReqSsoState.equals(cookie.getName())){
                     // A cookie value that is not a State name leaves the state as it is; with
                     // several sso_state cookies the last valid one wins.
                     try {
                        singleSignOnProperties.setState(State.valueOf(cookie.getValue()));
                     } catch (IllegalArgumentException e) {
                     }
                  }
               }
            }
            return singleSignOnProperties;
         }
      }
      return null;
   }

   /**
    * Replaces any instance already stored under the class name, so getFrom(session) returns this
    * one afterwards.
    */
   public void migrate(final HttpSession session){
      session.setAttribute(SingleSignOnProperties.class.getName(), this);
   }
}
