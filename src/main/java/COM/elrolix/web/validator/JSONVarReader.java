/*
 * Adapts a JSON object to the validator's variable reader, turning each key's value into a
 * Variable: arrays become collections, and other values become their string form.
 */
package COM.elrolix.web.validator;

import COM.elrolix.utility.ds.FilteredCollection;
import COM.elrolix.web.util.JSONListIterator;
import COM.elrolix.web.validator.XMLValidator.Variable;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONVarReader implements IVarReader {
	
	private final JSONObject jsobj_;
	
	public JSONVarReader(JSONObject obj) {
		jsobj_ = obj;
	}
	
	/* BEGIN IVarReader Implementation */
	
	public Variable readVariable(String sName) {
		Object val = jsobj_.opt(sName);
		if (val instanceof JSONArray)
			return new Variable(sName, new FilteredCollection<Object, Object>(new JSONListIterator(val)) {});
		if (val != null && val != JSONObject.NULL)
			return new Variable(sName, val.toString());
		else
			return new Variable(sName);
	}
	
	public boolean isVariableDefined(String sName) {
		// True even for a key holding JSON null, which readVariable then returns as an empty
		// variable.
		return jsobj_.has(sName);
	}
	
	/* END IVarReader Implementation */
	
}
