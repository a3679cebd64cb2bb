package COM.elrolix.web.marshaling.writer;

/**
 * A failure while serializing an object, wrapping its cause.
 */
public class SerializeException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is taken from the cause's toString().
	 */
	public SerializeException(Throwable cause) {
		super(cause);
	}
}
