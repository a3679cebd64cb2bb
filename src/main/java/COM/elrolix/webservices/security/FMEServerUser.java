/*
 * Wraps a credential and an optional UUID as the user identity kept in the HTTP session, stored
 * and read under the class name as key. Equality and hashing cover both the id and the credential,
 * which the filter relies on when deciding whether to replace a session user.
 */
package COM.elrolix.webservices.security;

import java.io.Serializable;
import java.util.UUID;

import javax.servlet.http.HttpSession;

public class FMEServerUser implements Serializable {
	
	private static final long serialVersionUID = 3457015975461783580L;
	
	private Credential credential_;
	private UUID       id_;

	public FMEServerUser(HTTPBasicAuthentication auth) {
		this(auth.getUsername(), auth.getPassword());
	}

	public FMEServerUser(String sName, String sPassword) {
		this(sName, sPassword, null);
	}

	public FMEServerUser(String sName, String sPassword, UUID userID) {
		this(new BasicCredential(sName, sPassword), userID);
	}

	public FMEServerUser(Credential credential) {
		this(credential, null);
	}
	public FMEServerUser(Credential credential, UUID userID) {
		this.credential_ = credential;
		this.id_ = userID;
	}

	/**
	 * copy constructor from userID and credential object e.g. a fmeserveruser returned from authentication that may have problems and the credentials should be returned
	 * 
	 * @param identity
	 * @param id
	 * @param credential
	 */
	public FMEServerUser(String identity, UUID id, Credential credential) {
		// The identity becomes the username of a new credential. A basic credential keeps its
		// password, a token credential keeps its token but drops the third argument, and any other
		// credential type leaves credential_ null.
		if (credential instanceof BasicCredential) {
			String sPassword = ((BasicCredential) credential).password();
			credential_ = new BasicCredential(identity, sPassword);
		} else if (credential instanceof TokenCredential){
			credential_ = new TokenCredential(identity, ((TokenCredential) credential).token(), null);
		}
		id_ = id;
	}

	public String getUsername() {
		// Returns "" rather than null when no credential is held, as after the copy constructor
		// with another credential type.
		return credential_ == null? "" : credential_.username(); 
	}

	public Credential getCredential() {
		return credential_;
	}

	public String getDisplayName() {
		return getUsername();
	}

	public String getId() {
		return id_ == null? "" : id_.toString();
	}

	public void setPassword(String sPassword) {
		// Only a basic credential holds a password; for any other credential the call does
		// nothing.
		if (credential_ != null && (credential_ instanceof BasicCredential)) {
			((BasicCredential) credential_).setPassword(sPassword);
		}
	}

	public static void setCurrentUser(HttpSession sess, FMEServerUser u) {
		sess.setAttribute(FMEServerUser.class.getName(), u);
	}

	public static FMEServerUser getCurrentUser(HttpSession sess) {
		return sess == null ? null : (FMEServerUser) sess.getAttribute(FMEServerUser.class.getName());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With both fields null the result is 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result + hashCode(id_);
		result = prime * result + hashCode(credential_);
		return result;
	}
	
	private static int hashCode(Object o) {
		return o == null ? 0 : o.hashCode(); 
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so an instance of a subclass never equals a plain
		// FMEServerUser.
		if (getClass() != obj.getClass())
			return false;
		FMEServerUser other = (FMEServerUser) obj;
		return equals(id_, other.id_) && equals(credential_, other.credential_);
	}
	
	private static <T> boolean equals(T o1, T o2) {
		// Null equals only null; otherwise the first object's equals decides.
		return o1 == null ? o1 == o2 : o1.equals(o2);
	}
}
