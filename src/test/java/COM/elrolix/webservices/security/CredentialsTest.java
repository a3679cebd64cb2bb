/*
 * Checks the credential types end to end. HTTPAuthorization.fromRequest turns Basic, fmetoken and
 * Negotiate headers into credentials that then log in to the job server. CredentialFactory
 * serializes each kind and reads it back. Malformed headers and serial forms are rejected with
 * IllegalArgumentException. Requests are proxies that answer only the remote address and the
 * Authorization header.
 */
package COM.elrolix.webservices.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import COM.elrolix.fmeserver.api.FMEServer;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;

public class CredentialsTest {

	/** A request from 127.0.0.1 with only an Authorization header (null: none). */
	static HttpServletRequest request(String sAuthorization) {
		return (HttpServletRequest) Proxy.newProxyInstance(CredentialsTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getRemoteAddr") ? "127.0.0.1"
						: method.getName().equals("getHeader") && "Authorization".equals(args[0]) ? sAuthorization : null);
	}

	/** Logs in to the job server with the credential: the user's name. */
	static String login(Credential credential) throws FMEServerException {
		IFMEServerSession session = FMEServer.createServerSession();
		session.init(credential.createConnectionInfo(session, "localhost", 7071), null);
		return session.getIdentity().getUserName();
	}

	@Test
	public void authorizationHeadersGiveCredentialsThatLogIn() throws Exception {
		IFMEServerSession session = FMEServer.createServerSession();
		session.init(new BasicCredential("author", "quill-42").createConnectionInfo(session, "localhost", 7071), null);
		// A login token for author, so the fmetoken header below carries a token the server knows.
		String sToken = AuthUtil.generateSessionToken("credentials test", "author", session.getSecurityManager());

		HTTPAuthorization auth = HTTPAuthorization.fromRequest(request(
				"Basic " + Base64.getEncoder().encodeToString("author:quill-42".getBytes(StandardCharsets.UTF_8))));
		assertEquals(HTTPAuthorization.Scheme.basic, auth.scheme);
		assertEquals(new BasicCredential("author", "quill-42"), auth.credentials);
		assertEquals("author", login(auth.credentials));

		auth = HTTPAuthorization.fromRequest(request("fmetoken token=" + sToken));
		assertEquals(HTTPAuthorization.Scheme.fmetoken, auth.scheme);
		// A token credential built from a header has no user name and records the request's remote
		// address.
		assertEquals(new TokenCredential(null, sToken, "127.0.0.1"), auth.credentials);
		assertEquals("author", login(auth.credentials));

		auth = HTTPAuthorization.fromRequest(request("Negotiate c3NvLWF1dGhvcg"));
		assertEquals(HTTPAuthorization.Scheme.negotiate, auth.scheme);
		// A Negotiate credential's username answers the remote address rather than a user name.
		assertEquals("127.0.0.1", auth.credentials.username());
		assertEquals("author", login(auth.credentials));
		// the SSO data is used once
		try {
			// Logging in again with the same credential must fail with an AUTHENTICATION error.
			login(auth.credentials);
			fail();
		} catch (FMEServerException expected) {
			assertEquals(FMEServerException.FMEServerExceptionType.AUTHENTICATION, expected.getExceptionType());
		}
	}

	@Test
	public void credentialsSerializeAndDeserializeBack() {
		SingleSignOnCredential sso = new SingleSignOnCredential("127.0.0.1");
		sso.setAuthData("c3Nv");
		SingleSignOnCredential ssoIPv6 = new SingleSignOnCredential("fe80::1");
		ssoIPv6.setAuthData("c3Nv");
		SingleSignOnCredential ssoEmpty = new SingleSignOnCredential("127.0.0.1");
		ssoEmpty.setAuthData("");
		// The cases cover a password holding colons and parentheses, an empty password, IPv6
		// addresses and empty SSO data.
		Credential[] credentials = { new BasicCredential("ann", "a:b(c)"), new BasicCredential("ann", ""),
				new TokenCredential("ann", "0a1b2c", "127.0.0.1"), sso, new TokenCredential("ann", "0a1b2c", "fe80::1"), ssoIPv6, ssoEmpty };
		for (Credential credential : credentials) {
			String sSerial = CredentialFactory.serialize(credential);
			Credential back = CredentialFactory.deserialize(sSerial);
			assertEquals(sSerial, credential, back);
			// Both equals and a second serialization must agree with the original.
			assertEquals(sSerial, back.serialize(), credential.serialize());
		}
		// This reads back as user ann with password a:b(c), so the text after the first colon is
		// the password, unescaped.
		assertEquals("basic(ann:a:b(c))", CredentialFactory.serialize(credentials[0]));
	}

	@Test
	public void badHeadersAndSerialFormsAreRejected() {
		// With no header there is no authorization; the scheme arguments narrow the check to those
		// schemes.
		assertFalse(HTTPAuthorization.isAuthorization(request(null)));
		assertTrue(HTTPAuthorization.isAuthorization(request("fmetoken token=ab"), HTTPAuthorization.Scheme.fmetoken));
		assertFalse(HTTPAuthorization.isAuthorization(request("fmetoken token=ab"), HTTPAuthorization.Scheme.basic));
		// Rejected in turn: no header, an unknown scheme, a scheme name with extra letters, Basic
		// without a colon, fmetoken without token=, a token containing a hyphen, and Negotiate
		// with no data.
		for (String sHeader : new String[] { null, "Digest abc", "basicx YTpi", "Basic " + Base64.getEncoder().encodeToString("nocolon".getBytes()),
				"fmetoken abc", "fmetoken token=a-b", "Negotiate " }) {
			try {
				HTTPAuthorization.fromRequest(request(sHeader));
				fail(sHeader);
			} catch (IllegalArgumentException expected) {
			}
		}
		for (String sSerial : new String[] { "basic:ann", "ldap(ann)" }) {
			try {
				CredentialFactory.deserialize(sSerial);
				fail(sSerial);
			} catch (IllegalArgumentException expected) {
			}
		}

		// a challenge sends one header per scheme
		List<String> headers = new ArrayList<>();
		// The callback receives each header name and value; one header is sent per scheme, in the
		// order given.
		HTTPAuthorization.challenge((sName, sValue) -> headers.add(sName + ": " + sValue), HTTPAuthorization.Scheme.basic,
				HTTPAuthorization.Scheme.negotiate);
		assertEquals("[WWW-Authenticate: basic realm=\"FME Server Authentication\", WWW-Authenticate: negotiate]", headers.toString());
	}
}
