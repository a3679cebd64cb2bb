/*
 * Base of the REST errors whose code handleException maps to an HTTP status.
 */
package COM.elrolix.web.servlet;

public class RESTException extends Exception {
	public enum ErrorCodes {
		EExist, ENull, EInvalid, EFail, EAuth, EDep, EMulti, ESuccess
	};

	private final ErrorCodes code_;

	private static final long serialVersionUID = 600673400050511353L;

	public RESTException(ErrorCodes eCode) {
		code_ = eCode;
	}

	public RESTException(ErrorCodes eCode, String sMsg) {
		super(sMsg);
		code_ = eCode;
	}

	public RESTException(ErrorCodes eCode, Throwable th) {
		super(th);
		code_ = eCode;
	}

	/**
	 * Prefixes the code name, e.g. EFail with message "x" gives "EFail - x"; without a message the
	 * text reads "EFail - null".
	 */
	@Override
	public String getMessage() {
		return code_.toString() + " - " + super.getMessage();
	}

	public ErrorCodes getCode() {
		return code_;
	}
}
