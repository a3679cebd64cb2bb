package COM.elrolix.webservices.security;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Deprecated
public class HTTPNegotiateAuthentication {

	/**
	 * Holds auth data until takeAuthData reads it once.
	 */
	private String authData_ = null;
	
	/**
	 * Parse the request's Authorization header, which is supposed to be of the form 
	 * Negotiate &lt;auth_data&gt;.
	 * 
	 * @param request
	 * @return true if the request is valid (has the correct form), false otherwise.
	 */
	public boolean validate(HttpServletRequest request) {
		final String header = request.getHeader("Authorization");
		if (header != null) {
			final StringTokenizer tokenizer = new StringTokenizer(header);
			if (tokenizer.hasMoreTokens()) {
				final String type = tokenizer.nextToken();
				if (type.equalsIgnoreCase("Negotiate") && tokenizer.hasMoreTokens()) {
					// get the second token, and make sure it is non-empty
					final String token = tokenizer.nextToken();
					// Only a non-empty second token is stored and counts as valid.
					if (!token.isEmpty()) {
						setAuthData(token);
						return true;
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * Update the response object with the Negotiate authenticate header.
	 * 
	 * @param response
	 */
	public void updateResponse(final HttpServletResponse response) {
		// adds the Negotiate response header, followed by the
		// auth data held in the authData_ field, if any.
		final String authData = takeAuthData();
		
		// Sends a bare "Negotiate" when no auth data is held.
		if (isNullOrEmpty(authData))
			response.setHeader("WWW-Authenticate", "Negotiate");
		else
			response.setHeader("WWW-Authenticate", "Negotiate " + authData);
	}	

	private static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}
	
	public void setAuthData(String authData) {
		this.authData_ = authData;
	}
	
	/**
	 * A one-shot read: the field is cleared after it is returned, so each piece of auth data is
	 * sent at most once.
	 */
	public String takeAuthData() {
		final String authData = authData_;
		authData_ = null;
		
		return authData;
	}
}
