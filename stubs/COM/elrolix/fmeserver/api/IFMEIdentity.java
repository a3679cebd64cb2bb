/*
 * Stand-in for the job server's client API, which can't be had: only the members this library
 * calls, answered by the in-process server in this folder.
 */
package COM.elrolix.fmeserver.api;

import java.util.UUID;

/** The user a session is logged in as. */
public interface IFMEIdentity {

	String getUserName();

	UUID getId();
}
