/*
 * Runs one validation pass of an XMLValidator over variables supplied by a reader and collects the
 * failures. An optional callback is told before the pass and after a failed one. The validator
 * calls back into the package-private methods to read variables and record failures. The static
 * helpers wrap a servlet request or JSON object in a reader and run it at once.
 */
package COM.elrolix.web.validator;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.json.JSONObject;

import COM.elrolix.web.validator.XMLValidator.Failure;
import COM.elrolix.web.validator.XMLValidator.Variable;

public class XMLValidatorSession {
	
	private final XMLValidator validator;
	private IVarReader varreader_;
	private final IValidatorCallback m_oCallback;
	private final List<Failure> m_vFailures = new ArrayList<Failure>();
	
	public XMLValidatorSession(XMLValidator vdtor, IVarReader varreader) {
		this(vdtor, varreader, null);
	}
	
	public XMLValidatorSession(XMLValidator vdtor, IVarReader varreader, IValidatorCallback callback) {
		validator = vdtor;
		varreader_ = varreader;
		m_oCallback = callback;
	}
	
	public boolean run() throws DocumentException {
		if (m_oCallback != null) {
			m_oCallback.OnBeforeValidate(this);
		}
		
		// Clearing first lets the same session run again without keeping earlier failures.
		m_vFailures.clear();
		validator.run(this);
		
		if (!m_vFailures.isEmpty()) {
			if (m_oCallback != null)
				m_oCallback.OnFailure(m_vFailures.toArray(new Failure[m_vFailures.size()]), this);
			return false;
		}
		
		return true;
	}
	
	public boolean isSuccessful() {
		return m_vFailures.isEmpty();
	}
	
	/* BEGIN XMLValidator would-be interface */
	
	boolean isVariableDefined(String sElemName) {
		return varreader_.isVariableDefined(sElemName);
	}
	
	Variable resolveVariable(String sElemName) {
		Variable var = varreader_.readVariable(sElemName);
		if (var == null) {
			// A reader returning null is reported as a NullPointerException carrying the variable
			// name, rather than handing null to the procs.
			throw new NullPointerException(sElemName);
		}
		return var;
	}
	
	void addFailure(Failure f) {
		m_vFailures.add(f);
	}
	
	/* END XMLValidator would-be interface */
	
	/* BEGIN Useful methods */
	
	public XMLValidator getValidator() {
		return validator;
	}
	
	public List<Failure> getFailures() {
		// Returns the live list, which the next run clears.
		return m_vFailures;
	}
	
	/* END Useful methods */
	
	/* BEGIN Hand-feeding methods */
	
	public static boolean run(XMLValidator vdtor, IValidatorCallback callback, HttpServletRequest req) throws DocumentException {
		XMLValidatorSession session = new XMLValidatorSession(vdtor, new HttpVarReader(req), callback);
		return session.run();
	}
	
	public static boolean run(XMLValidator vdtor, IValidatorCallback callback, JSONObject obj) throws DocumentException {
		XMLValidatorSession session = new XMLValidatorSession(vdtor, new JSONVarReader(obj), callback);
		return session.run();
	}
	
	public static boolean run(XMLValidator vdtor, HttpServletRequest req) throws DocumentException {
		XMLValidatorSession session = new XMLValidatorSession(vdtor, new HttpVarReader(req));
		return session.run();
	}
	
	public static boolean run(XMLValidator vdtor, JSONObject obj) throws DocumentException {
		XMLValidatorSession session = new XMLValidatorSession(vdtor, new JSONVarReader(obj));
		return session.run();
	}
	
	/* END Hand-feeding methods */
	
}
