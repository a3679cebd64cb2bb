package COM.elrolix.utility;

import java.util.Locale;
import java.util.logging.Logger;

/**
 * The logger a service writes its messages to, named by its log file.
 */
public class MessageLogger {

	private final String resBundleBaseName_;
	private Logger logger_;

	public MessageLogger(String sResourcePath, String sResBundleBaseName, Locale locale, String sLogConfigPath) {
		resBundleBaseName_ = sResBundleBaseName;
	}

	public void init(String sLogFileName) {
		// Without a log file name the logger is named by the bundle base name.
		logger_ = Logger.getLogger(sLogFileName != null ? sLogFileName : resBundleBaseName_);
	}
}
