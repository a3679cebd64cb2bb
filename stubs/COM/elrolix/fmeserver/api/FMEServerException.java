/*
 * Stand-in for the job server's client API, which can't be had: only the members this library
 * calls, answered by the in-process server in this folder.
 */
package COM.elrolix.fmeserver.api;

/** A failed server call; its type tells authentication and authorisation failures apart. */
public class FMEServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum FMEServerExceptionType { AUTHENTICATION, AUTHORIZATION, GENERAL }

	private final FMEServerExceptionType type_;

	public FMEServerException() {
		this(FMEServerExceptionType.GENERAL, null, null);
	}

	public FMEServerException(FMEServerExceptionType type, String sMessage, Throwable cause) {
		super(sMessage, cause);
		type_ = type;
	}

	public FMEServerExceptionType getExceptionType() {
		return type_;
	}
}
