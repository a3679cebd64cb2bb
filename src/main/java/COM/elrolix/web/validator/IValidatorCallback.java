/*
 * Receives the session before validation and the failures plus session afterwards.
 */
package COM.elrolix.web.validator;

public interface IValidatorCallback
{
	void OnFailure(XMLValidator.Failure[] failures, XMLValidatorSession session);
	void OnBeforeValidate(XMLValidatorSession session);
}
