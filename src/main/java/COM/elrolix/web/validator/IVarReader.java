/*
 * Supplies named variables; HttpVarReader reads them from request parameters.
 */
package COM.elrolix.web.validator;

public interface IVarReader
{
	XMLValidator.Variable readVariable(String sName);
	boolean isVariableDefined(String sName);
}
