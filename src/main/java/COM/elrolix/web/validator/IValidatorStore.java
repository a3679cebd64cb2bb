/*
 * Store the unique rule queries: varExists checks one variable, varListExists a name-to-variable
 * map, and either may throw IOException.
 */
package COM.elrolix.web.validator;

import java.io.IOException;
import java.util.Map;

public interface IValidatorStore
{
	void OnBeforeValidate(XMLValidatorSession session);
	boolean varExists(XMLValidatorSession session, XMLValidator.Variable var) throws IOException;
	boolean varListExists(XMLValidatorSession session, Map<String,XMLValidator.Variable> vars) throws IOException;
}
