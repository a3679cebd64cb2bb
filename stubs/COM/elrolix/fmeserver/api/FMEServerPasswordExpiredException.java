/*
 * Stand-in for the job server's client API, which can't be had: only the members this library
 * calls, answered by the in-process server in this folder.
 */
package COM.elrolix.fmeserver.api;

/** The cause of an authentication failure: the password has expired. */
public class FMEServerPasswordExpiredException extends Exception {

	private static final long serialVersionUID = 1L;

	public FMEServerPasswordExpiredException(String sMessage) {
		super(sMessage);
	}
}
