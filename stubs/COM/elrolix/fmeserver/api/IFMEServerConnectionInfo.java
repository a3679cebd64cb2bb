/*
 * Stand-in for the job server's client API, which can't be had: only the members this library
 * calls, answered by the in-process server in this folder.
 */
package COM.elrolix.fmeserver.api;

/** Where and as whom a session connects. */
public interface IFMEServerConnectionInfo {

	/** null for any host. */
	String getHost();

	int getPort();
}
