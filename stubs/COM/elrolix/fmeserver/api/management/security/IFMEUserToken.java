/*
 * Stand-in for the job server's client API, which can't be had: only the members this library
 * calls, answered by the in-process server in this folder.
 */
package COM.elrolix.fmeserver.api.management.security;

import java.util.Date;

/** A login token of a user. */
public interface IFMEUserToken {

	Date getExpirationDate();

	/** The token expires nSeconds from now. */
	void setExpirationTimeout(long nSeconds);

	void setIsEnabled(boolean bEnabled);
}
