/*
 * Stand-in for the job server's client API, which can't be had: only the members this library
 * calls, answered by the in-process server in this folder (StandInServer).
 */
package COM.elrolix.fmeserver.api;

/** Entry point of the client API. */
public final class FMEServer {

	private FMEServer() {
	}

	/** A new session, not yet connected: init logs it in. */
	public static IFMEServerSession createServerSession() {
		return new StandInSession(StandInServer.get());
	}
}
