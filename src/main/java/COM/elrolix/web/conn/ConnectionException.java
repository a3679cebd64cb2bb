package COM.elrolix.web.conn;

import javax.servlet.ServletException;

/**
 * A ConnectionException is thrown when an operation on an FMEServer connection fails, optionally wrapping the source {@link Exception}
 * 
 * @see COM.elrolix.web.conn
 */
public class ConnectionException extends ServletException {
	/**
	 * Serial form is the detail message, cause and the source; keep this constant stable so
	 * serialized instances stay readable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * gets the originating source {@link Exception} of this Exception
	 */
	public Exception getSource() {
		return this.m_exSource;
	}

	/**
	 * returns true if the source Exception is available
	 */
	public boolean isGotExtraInfo() {
		return this.m_exSource != null;
	}

	/**
	 * creates a new ConnectionException with a specified source Exception
	 */
	public ConnectionException(Exception cause) {
		super(cause);
		// The source is kept in its own field as well as passed to super, so getSource() returns
		// it typed as Exception.
		this.m_exSource = cause;
	}

	/**
	 * creates a new ConnectionException with a specified detail message
	 */
	public ConnectionException(String sMsg) {
		super(sMsg);
		// No source here, so isGotExtraInfo() returns false for message-only exceptions.
		this.m_exSource = null;
	}

	/**
	 * creates a new ConnectionException with a specified detail message and source Exception
	 */
	public ConnectionException(String sMsg, Exception exSource) {
		super(sMsg, exSource);
		this.m_exSource = exSource;
	}

	private final Exception m_exSource;
}
