/*
 * Reads a Basic Authorization header on demand: validate decodes the Base64 part and splits it
 * into username and password, which the getters then return. challenge answers with a Basic
 * WWW-Authenticate header and a 401.
 */
package COM.elrolix.webservices.security;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Utility class for basic authentication.
 */
@Deprecated
public class HTTPBasicAuthentication {
	private static final Charset UTF8 = StandardCharsets.UTF_8;
	private static final Pattern PTN_BASIC = Pattern.compile("^([^:]*):(.*)$");

	private final HttpServletRequest request_;
	/**
	 * Both stay empty strings until validate succeeds, so a caller that skips validate or gets
	 * false reads "" and not null.
	 */
	private String userName_ = "";
	private String password_ = "";
	private final Base64.Decoder decoder_ = Base64.getDecoder();

	public HTTPBasicAuthentication(HttpServletRequest request) {
		request_ = request;
	}

	public boolean validate() {
		boolean valid = false;
		String authHeader = request_.getHeader("Authorization");

		if (authHeader != null) {
			StringTokenizer tokenizer = new StringTokenizer(authHeader);

			if (tokenizer.hasMoreTokens()) {
				String basic = tokenizer.nextToken();

				// Nothing to do unless on a BASIC Authorization header
				if (basic.equalsIgnoreCase("Basic") && tokenizer.hasMoreTokens()) {
					String credentials = tokenizer.nextToken();

					String userPass = new String(decoder_.decode(credentials.getBytes()), UTF8);
					final Matcher m = PTN_BASIC.matcher(userPass);

					// The split is at the first colon: "user:pa:ss" gives username "user" and
					// password "pa:ss", and decoded text without a colon returns false.
					if (m.find()) {
						userName_ = m.group(1);
						password_ = m.group(2);
						valid = true;
					}
				}
			}
		}
		return valid;
	}

	public static void challenge(HttpServletResponse resp) throws IOException {
		resp.setHeader("WWW-Authenticate", "Basic realm=\"FME Server Authentication\"");
		// sendError commits the response, so the header has to be set before it.
		resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
	}

	public String getUsername() {
		return userName_;
	}

	public String getPassword() {
		return password_;
	}
}
