package COM.elrolix.utility.i18n;

import java.io.Serializable;

/**
 * Numbered, localised messages.
 */
public interface IFMEResourceBundle extends Serializable {

	/** The message under key messageNumber, with args put in by MessageFormat. */
	String getMessage(int messageNumber, Object[] args);
}
