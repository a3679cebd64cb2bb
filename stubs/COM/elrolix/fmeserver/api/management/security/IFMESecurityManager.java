/*
 * Stand-in for the job server's client API, which can't be had: only the members this library
 * calls, answered by the in-process server in this folder.
 */
package COM.elrolix.fmeserver.api.management.security;

import java.util.List;

import COM.elrolix.fmeserver.api.FMEServerException;

/** The tokens of the server's users. */
public interface IFMESecurityManager {

	/** A new, unsaved token. */
	IFMEUserToken createUserToken(String sName, String sDescription, String sClientAddress, long nExpirationSeconds,
			boolean bRestricted, boolean bEnabled, FMETokenType type) throws FMEServerException;

	/** Saves the token for the user and gives its secret value. */
	String addUserToken(String sUser, IFMEUserToken token) throws FMEServerException;

	/** null when the user has no token of that name. */
	IFMEUserToken getUserToken(String sUser, String sName) throws FMEServerException;

	void updateUserToken(String sUser, IFMEUserToken token) throws FMEServerException;

	/** Disables the user's tokens whose names start with one of the prefixes, except keepName. */
	void disableLoginSessionTokens(String sUser, List<String> prefixes, String sKeepName) throws FMEServerException;
}
