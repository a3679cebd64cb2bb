/*
 * Marks a failed transformation: every constructor fixes the type to UNPROCESSABLE_ENTITY, so
 * getExceptionCode reports 422 whatever message or cause is given.
 */
package COM.elrolix.webservices.utility;

public class FMETransformationFailureException extends FMEWebServiceException {

	public FMETransformationFailureException() {
		super(FMEWebServiceExceptionType.UNPROCESSABLE_ENTITY);
	}

	public FMETransformationFailureException(String message) {
		super(FMEWebServiceExceptionType.UNPROCESSABLE_ENTITY, message);
	}

	public FMETransformationFailureException(String message, Throwable cause) {
		super(FMEWebServiceExceptionType.UNPROCESSABLE_ENTITY, message, cause);
	}

	public FMETransformationFailureException(Throwable cause) {
		super(FMEWebServiceExceptionType.UNPROCESSABLE_ENTITY, cause);
	}

}
