/*
 * Username-and-password credential that builds server connection info from its two fields and
 * round-trips as "username:password" text. Equality and hashing cover both fields, while toString
 * exposes only the username.
 */
package COM.elrolix.webservices.security;

import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerSession;

import java.io.Serializable;

public class BasicCredential implements Credential, Serializable
{
    private static final long serialVersionUID = -4620642288481585301L;

    public static BasicCredential createEmptyCredential() { return new BasicCredential("", ""); }
    
    private final String username_;
    private String password_;
    
    public BasicCredential(String username, String password) { 
	// Nulls become empty strings, so every accessor returns non-null unless setPassword later
	// stores null.
	username_ = username == null ? "" : username; 
	password_ = password == null ? "" : password; 
    }
    
    @Override
    public String username() { return username_; }
    
    @Override
    public String principal() { return username(); }
    
    public String password() { return password_; }
    
    public void setPassword(String password) { password_ = password; }

    @Override
    public IFMEServerConnectionInfo createConnectionInfo(IFMEServerSession session, String host, int port) {
	return session.createServerConnectionInfo(host, port, username_, password_);
    }

    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	// Combines both fields with the usual 31 multiplier so equal credentials hash alike; a null
	// password from setPassword hashes as 0.
	result = prime * result + hashCode(username_);
	result = prime * result + hashCode(password_);
	return result;
    }

    private static int hashCode(Object o) { return o == null ? 0 : o.hashCode(); }

    @Override
    public boolean equals(Object other) {
	if (other == this)
	    return true;
	if (other == null)
	    return false;
	// Requires an exact class match, so a subclass instance never equals a BasicCredential with
	// the same fields.
	if (getClass() != other.getClass())
	    return false;
	BasicCredential o = (BasicCredential)other;
	return equals(username_, o.username_) && equals(password_, o.password_);
    }

    private static <T> boolean equals(T o1, T o2) {
	return o1 == null ? o1 == o2 : o1.equals(o2);
    }
    
    @Override
    public String toString() {
	return username_ == null ? "" : username_; 
    }
    
    public static Credential deserialize(String sData) {
	// split at the first ':' only, so empty passwords and passwords with ':' survive
	String [] pairs = sData.split(":", 2);
	// For "bob:a:b" this gives username "bob" and password "a:b"; the input needs at least one ':'
	// for pairs[1] to exist.
	return new BasicCredential(pairs[0], pairs[1]);
    }

    @Override
    public String serialize() {
	return username_ + ':' + password_;
    }
}
