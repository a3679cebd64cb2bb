/*
 * Holds a message made of a fallback text, an optional resource bundle key and ordered parameters
 * read from XML, and formats it against a bundle on demand.
 */
package COM.elrolix.web.validator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public class LocalizedMessage {

	final private String default_;
	final private Collection<String> params_ = new ArrayList<String>();
	private String key_;
	
	public LocalizedMessage() {
		this("");
	}
	
	public LocalizedMessage(String sDefault) {
		default_ = sDefault;
	}

	/**
	 * Requires a key attribute; each param child's trimmed text is appended in document order,
	 * becoming MessageFormat argument {0}, {1} and so on.
	 */
	public void init(Element elem) throws DocumentException {
		key_ = elem.attributeValue("key");
		if (key_ == null)
			throw new DocumentException("Expected 'key' attribute");
		
		Iterator<?> it = elem.elementIterator("param");
		while (it.hasNext()) {
			Element elemChild = (Element) it.next();
			
			params_.add(elemChild.getTextTrim());
		}
	}
	
	public boolean hasKey() {
		return key_ != null;
	}
	
	public String getDefaultMessage() {
		return default_;
	}
	
	public String formatMessage(ResourceBundle bundle) {
		if (null == bundle || key_ == null)
			return default_;
		
		// Find the text from the bundle; a key the bundle lacks falls back to the default
		String sMessage = bundle.containsKey(key_) ? bundle.getString(key_) : null;
	
		// For example, bundle text "At least {0} chars" with one param "3" gives "At least 3
		// chars".
		if (sMessage != null)
			sMessage = MessageFormat.format(sMessage, params_.toArray());
		else
			sMessage = default_;
		
		return sMessage;
	}
	
}
