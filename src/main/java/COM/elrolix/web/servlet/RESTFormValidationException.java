/*
 * Always carries EInvalid, which handleException answers with status 422, plus the validator
 * failures, serialized as "failures".
 */
package COM.elrolix.web.servlet;

import COM.elrolix.web.validator.XMLValidator;

import java.util.Collection;
import java.util.List;

public class RESTFormValidationException extends RESTException {
	
	private List<XMLValidator.Failure> failures;
	
	public RESTFormValidationException(List<XMLValidator.Failure> failures) {
		super(ErrorCodes.EInvalid);
		this.failures = failures;
	}

	public Collection<XMLValidator.Failure> getFailures() {
		return failures;
	}
}
