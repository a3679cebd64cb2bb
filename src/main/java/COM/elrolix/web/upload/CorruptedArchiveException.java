package COM.elrolix.web.upload;

import java.io.IOException;

/** the file is used as a conveniance throwable to
 * indicate that the application dealt with a damaged archive file **/
public class CorruptedArchiveException extends IOException {

	private static final long serialVersionUID = 5006664010173763931L;
	
	public CorruptedArchiveException() {		
	}

	/**
	 * extract throws this when the zip stream ends early, after deleting the partly extracted
	 * target directory.
	 */
	public CorruptedArchiveException(String sMessage) {
		super(sMessage);
	}

}
