/*
 * Reports validation failures as a single INFO record per failed run, sent to a java.util.logging
 * logger named by the caller or after this class.
 */
package COM.elrolix.web.validator;

import java.util.logging.Logger;

import COM.elrolix.web.validator.XMLValidator.Failure;

public class LoggerReporter implements IValidatorCallback {

	final private String m_sLoggerName;
	
	public LoggerReporter() {
		this(LoggerReporter.class.getName());
	}
	
	public LoggerReporter(String sLoggerName) {
		m_sLoggerName = sLoggerName;
	}
	
	public void OnFailure(Failure[] vFailures, XMLValidatorSession session) {
		StringBuffer sb = new StringBuffer();
		
		for (Failure f : vFailures) {
			sb.append("\t- ");
			// A null injector makes each ${name} placeholder resolve through the validator's
			// element labels.
			sb.append(f.processMessage(null));
			sb.append('\n');
		}
		
		Logger.getLogger(m_sLoggerName).info("Form validation failed:\n" + sb.toString());
	}

	public void OnBeforeValidate(XMLValidatorSession session) {
		// Don't care right now
	}

}
