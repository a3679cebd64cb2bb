package COM.elrolix.webservices.response;

/**
 * A failure while building a service response tree, wrapping its cause.
 */
public class ServiceResponseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceResponseException(Throwable cause) {
		super(cause);
	}

	/**
	 * Adds context to the cause's own message.
	 */
	public ServiceResponseException(String sMessage, Throwable cause) {
		super(sMessage, cause);
	}
}
