/*
 * Loads an XML rule document, checks its doctype and version, and validates variables against its
 * rules. The constructor indexes each element's label and message and keeps the rule and define
 * nodes in document order. A session calls run, which notifies registered stores and then runs the
 * factory's procs for each rule whose variable is defined. Each failing proc becomes a Failure in
 * the session, whose text comes from the bundle or a default, with ${name} placeholders replaced
 * by element labels.
 */
package COM.elrolix.web.validator;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentType;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import COM.elrolix.web.validator.AbstractProcFactory.Proc;

public class XMLValidator {
	/**
	 * Value of one named input: a string, a collection, or null when the input was absent.
	 */
	public static class Variable {
		public final String name;
		public final Object object;
		
		public Variable(String sName, String sVal) {
			this.name = sName;
			this.object = sVal;
		}
		
		public Variable(String sName, Collection<?> cVal) {
			this.name = sName;
			this.object = cVal;
		}
		
		public Variable(String sName) {
			this.name = sName;
			this.object = null;
		}
		
		public Variable same(String sValue) {
			return new Variable(name, sValue);
		}

		public Variable slice(int nFrom, int nTo) {
			// Keeps the name with a (slice) suffix and takes the string form from nFrom inclusive
			// to nTo exclusive.
			return new Variable(name + "(slice)", object.toString().substring(nFrom, nTo));
		}
		
		/**
		 * Null counts as empty, a collection by its own isEmpty, and anything else by a
		 * zero-length string form.
		 */
		public boolean isEmpty() {
			if (object == null)
				return true;
			if (object instanceof Collection)
				return ((Collection) object).isEmpty();
			else
				return this.toString().length() == 0;
		}
		
		@Override
		public String toString() {
			return object == null ? "" : object.toString();
		}
		
		public Collection<?> toCollection() {
			if (object != null) {
				// A single value is wrapped in a new one-element list, and null gives a new empty
				// list.
				if (object instanceof Collection)
					return (Collection<?>) object;
				else {
					Collection<String> col = new ArrayList<String>();
					col.add(this.toString());
					return col;
				}
			} else
				return new ArrayList<Object>();
		}
		
		@Override
		public boolean equals(Object o) {
			// Compares the held value with the argument itself, so a variable holding "a" equals
			// the string "a".
			if (object != null && o != null)
				return object.equals(o);
			else
				return (object == null && o == null);
		}
		
		@Override
		public int hashCode() {
			int hash = 7;
			hash = 97 * hash + (this.object != null ? this.object.hashCode() : 0);
			return hash;
		}

		/**
		 * Returns the length of the thing.
		 * 
		 * Specifically, we return the length of the object if it is a String
		 * (treating that as an array), otherwise we return the size of the
		 * list if the object is a Collection.
		 * 
		 * If the object is non-existent, return -1.
		 */
		public int getLength() {
			// Values that are neither a String nor a Collection also leave -1.
			int len = -1;
			
			if (object != null) {
				if (object instanceof Collection) {
					len = ((Collection<?>) object).size();
				} else if (object instanceof String) {
					len = ((String) object).length();
				}
			}
			
			return len;
		}
	}
	
	/**
	 * Store name used when registering or looking up with a null name.
	 */
	private final static String kDefaultStoreName = "default";
	private final Document m_doc;
	/**
	 * Lets a caller supply its own text for each ${name} placeholder in a failure message.
	 */
	public interface ILabelInjector {
		String replaceWithLabel(String sName);
	}

	/**
	 * An inner class, so each failure reaches the owning validator's bundle and element labels.
	 */
	public class Failure {
		final private LocalizedMessage lm_;
		final private Proc proc_;
		final private String elemName_;
		
		private Failure(Proc proc, String sElemName, LocalizedMessage lm) {
			lm_ = lm;
			proc_ = proc;
			elemName_ = sElemName;
		}
		
		public String getElementName() {
			return elemName_;
		}
		
		public String getProcName() {
			return proc_.getName();
		}
		
		public String processMessage(ILabelInjector injector) {
			final String sText = getUnprocessedMessage();
	
			// Replace ${elem1} with the appropriate text
			final Pattern p = Pattern.compile("\\$\\{([\\w\\-]+)\\}");
			// The pattern matches ${name} where name is letters, digits, underscore or hyphen;
			// group 1 is the name.
			final Matcher m = p.matcher(sText);
			final StringBuffer sb = new StringBuffer();
			while (m.find()) {
				// Backslash and dollar are escaped because appendReplacement treats them as
				// escapes and group references; a label "$5" would otherwise be read as group 5.
				m.appendReplacement(sb, (injector != null ? injector.replaceWithLabel(m.group(1)) : getElementLabel(m.group(1))).replace("\\", "\\\\").replace("$", "\\$"));
			}
			m.appendTail(sb);
	
			return sb.toString();
		}
		
		public String getMessage() {
			return processMessage(null);
		}
		
		public String getUnprocessedMessage() {
			// if ('bundle' wasn't defined) or (key was not specified)
			ResourceBundle bundle = getBundle();
			// Uses the bundle set on the validator at call time, so a later setBundle changes the
			// text of failures already recorded.
			if (null != bundle && lm_.hasKey())
				return lm_.formatMessage(bundle);
			else
				return lm_.getDefaultMessage();
		}
	}
	
	/**
	 * Label and message for one declared element; either may be null when the element gave neither
	 * attribute nor child.
	 */
	private class ElementInfo {
		final private LocalizedMessage lmLabel_, lmMessage_;
		
		public ElementInfo(LocalizedMessage lmLabel, LocalizedMessage lmMessage) {
			lmLabel_ = lmLabel;
			lmMessage_ = lmMessage;
		}
		
		public LocalizedMessage getLabel() {
			return lmLabel_;
		}
		
		public LocalizedMessage getMessage() {
			return lmMessage_;
		}
	}
	
	private final Hashtable<String, ElementInfo> m_hsElementInfo = new Hashtable<String, ElementInfo>();
	/**
	 * Define name to its node, filled by validate as each define is reached, and kept across runs.
	 */
	private final Hashtable<String, Element> m_hsDefineInfo = new Hashtable<String, Element>();
	private final Hashtable<String, IValidatorStore> m_hsStores = new Hashtable<String, IValidatorStore>();
	/**
	 * Rule and define children of the root in document order, selected once by the constructor.
	 */
	private final List m_vRulesAndDefines;
	private AbstractProcFactory m_factProc = new DefaultProcFactory();
	
	/**
	 * @param urlXMLFile
	 * @throws DocumentException
	 */
	public XMLValidator(URL urlXMLFile) throws DocumentException {
		this(urlXMLFile, null, null);
	}

	/**
	 * @param doc
	 * @throws DocumentException
	 */
	public XMLValidator(Document doc) throws DocumentException {
		this(null, doc, null);
	}
	
	/**
	 * @param bundle
	 * @param urlXMLFile
	 * @throws DocumentException
	 */
	public XMLValidator(ResourceBundle bundle, URL urlXMLFile) throws DocumentException {
		this(urlXMLFile, null, bundle);
	}
	
	/**
	 * @param bundle
	 * @param doc
	 * @throws DocumentException
	 */
	public XMLValidator(ResourceBundle bundle, Document doc) throws DocumentException {
		this(null, doc, bundle);
	}
	
	/**
	 * Properly construct an instance of this object.
	 * 
	 * @param doc
	 * @throws DocumentException
	 */
	public XMLValidator(Document doc, ResourceBundle bundle) throws DocumentException {
		this(null, doc, bundle);
	}
	
	/**
	 * @param urlXMLFile the file to read when no document is given
	 * @param doc the validator document, or null to read it from urlXMLFile
	 * @param bundle what the labels and messages will be internationalized to
	 * @throws DocumentException
	 */
	private XMLValidator(URL urlXMLFile, Document doc, ResourceBundle bundle) throws DocumentException {
		// A given document takes priority; the URL is read only when no document is passed.
		if (doc == null && urlXMLFile != null) {
			try {
				SAXReader reader = new SAXReader();
				// DTD declarations are left out of the parsed document, and external general
				// entities are turned off where the parser supports it.
				reader.setIncludeExternalDTDDeclarations(false);
				reader.setIncludeInternalDTDDeclarations(false);
				try {
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				} catch (SAXException ex) {
					// Parser doesn't support the feature; keep its defaults
				}
				doc = reader.read(urlXMLFile);
			} catch (org.dom4j.DocumentException ex) {
				// A nested FileNotFoundException is rethrown with the URL in the message; other
				// read errors pass through unchanged.
				if (ex.getNestedException() instanceof FileNotFoundException) {
					throw new DocumentException("DTD system ID file not found attempting to load: " + urlXMLFile);
				} else {
					throw ex;
				}
			}
		} else if (doc == null) {
			throw new NullPointerException("Document specified was null");
		}
		
		DocumentType doctype = doc.getDocType();
		if (doctype == null) {
			throw new DocumentException("No document type DTD was set on this validator XML document");
		}
		
		if (!doctype.getElementName().equals("SafeXMLValidator")) {
			throw new DocumentException("The document specified is not a valid one: " + doctype.getElementName());
		}
		
		Element root = doc.getRootElement();
		String sVer = root.attributeValue("version");
		try {
			// Versions up to 1.42 are accepted: "1.4" passes and "1.5" is rejected. A missing
			// attribute makes parseFloat throw NullPointerException, reported as version required.
			if (Float.parseFloat(sVer) > 1.42f) {
				throw new DocumentException("Cannot handle this version of document: " + sVer);
			}
		} catch (NumberFormatException ex) {
			throw new DocumentException("Version was malformed", ex);
		} catch (NullPointerException ex) {
			throw new DocumentException("Version is required", ex);
		}
		
		// -- FULLY DONE WITH VALIDATING STUFF NOW --
		m_doc = doc;
		
		bundle_ = bundle;
		extractElementInfo(root);
		
		m_vRulesAndDefines = root.selectNodes("rule | define");
	}

	/**
	 * Utility function to read the element tags and store their labels and
	 * messages by element name.
	 * 
	 * @param root
	 * @throws DocumentException
	 */
	private void extractElementInfo(Element root) throws DocumentException {
		// Only direct element children of the root are read; a later element with the same name
		// replaces the earlier entry.
		Iterator<?> i = root.elementIterator("element");
		
		while (i.hasNext()) {
			Element elem = (Element) i.next();
			// Put into the hash
			String sElemName = elem.attributeValue("name");
			
			if (sElemName == null) {
				throw new DocumentException("Missing required attribute 'name' of 'element' tag");
			}
			
			String sLabel = elem.attributeValue("label"), sMessage = elem.attributeValue("message");
			LocalizedMessage lmLabel = null, lmMessage = null;
			
			// Attributes give the fallback text; a label or message child adds a bundle key and
			// params, and without the attribute the fallback is empty.
			if (sLabel != null) {
				lmLabel = new LocalizedMessage(sLabel);
			}
			
			if (sMessage != null) {
				lmMessage = new LocalizedMessage(sMessage);
			}
			
			Iterator<?> it = elem.selectNodes("label | message").listIterator();
			while (it.hasNext()) {
				Element elemChild = (Element) it.next();
				
				if (elemChild.getName().equals("label")) {
					if (lmLabel == null) {
						lmLabel = new LocalizedMessage();
					}
					
					// With several label children, each init sets the key again and appends its
					// params to the same list.
					lmLabel.init(elemChild);
				} else if (elemChild.getName().equals("message")) {
					if (lmMessage == null) {
						lmMessage = new LocalizedMessage();
					}
					
					lmMessage.init(elemChild);
				}
				
			}
			
			m_hsElementInfo.put(sElemName, new ElementInfo(lmLabel, lmMessage));
		}
	}
	
	public void setBundle(ResourceBundle bundle) {
		bundle_ = bundle;
	}
	
	public ResourceBundle getBundle() {
		return bundle_;
	}
	
	void run(XMLValidatorSession session) throws DocumentException {
		Iterator<IValidatorStore> i;
		
		// Every store is told before the rules run; Hashtable iteration gives no fixed order among
		// stores.
		i = m_hsStores.values().iterator();
		while (i.hasNext()) {
			IValidatorStore store = i.next();
			store.OnBeforeValidate(session);
		}
		
		validate(session);
	}

	/**
	 * Returns null for any name not yet registered by validate, including, during the first run,
	 * defines further down the document.
	 */
	public Element resolveDefine(final String sElemName) {
		return m_hsDefineInfo.get(sElemName);
	}
	
	public void registerStore(IValidatorStore store) { registerStore(store, null); }
	
	/**
	 * A null name maps to the default store, and registering under an existing name replaces the
	 * previous store.
	 */
	public void registerStore(IValidatorStore store, String sName) {
		m_hsStores.put(sName == null ? kDefaultStoreName : sName, store);
	}
	
	public IValidatorStore lookupStore() { return lookupStore(null); }
	
	public IValidatorStore lookupStore(String sName) {
		return m_hsStores.get(sName == null ? kDefaultStoreName : sName);
	}
	
	// Lookup the element's message (LocalizedMessage) using the ID
	LocalizedMessage getElementMessageObject(String sElemName) {
		// Null both for an undeclared element and for one declared without a message.
		return m_hsElementInfo.containsKey(sElemName) ? m_hsElementInfo.get(sElemName).getMessage() : null;
	}
	
	private ResourceBundle bundle_;
	
	// Lookup the element's label using the ID
	public String getElementLabel(String sElemName) {
		if (m_hsElementInfo.containsKey(sElemName)) {
			ElementInfo info = m_hsElementInfo.get(sElemName);

			// Elements declared without a label fall back to their name
			if (info.getLabel() == null)
				return sElemName;

			// Yields the bundle text when the key is found, otherwise the label attribute's text,
			// which is empty for a label given only as a child; the empty case then falls back to
			// the name.
			String sFormatted = info.getLabel().formatMessage(bundle_);
			
			// If no formatted label found: return sElemName
			if (sFormatted != null && sFormatted.length() > 0)
				return sFormatted;
		}
		
		return sElemName;
	}
	
	public void setProcEnabled(String sProcName, boolean bEnabled) {
		m_factProc.setProcEnabled(sProcName, bEnabled);
	}
	
	private void validate(XMLValidatorSession session) throws DocumentException {
		Iterator<?> i;
		
		String sElemName;
		
		i = m_vRulesAndDefines.iterator();
		while (i.hasNext()) {
			Element elem = (Element) i.next();
			if (elem.getName().equals("rule")) {
				sElemName = elem.attributeValue("for");
				if (sElemName == null) {
					throw new DocumentException("Missing required attribute 'for' of 'rule' tag");
				}
				
				// A rule for a variable the reader does not define is skipped entirely, so none of
				// its procs can fail.
				if (!session.isVariableDefined(sElemName)) {
					continue;
				}
				
				Variable var = session.resolveVariable(sElemName);
				
				AbstractProcFactory.ProcessIterator j = m_factProc.processIterator(session, elem, null);
				
				// Every proc runs even after one fails, so one rule can add several failures for
				// the same element.
				while (j.hasNext()) {
					Proc proc = j.next();
					
					// Empty values may be skipped; otherwise the proc must pass
					if ((proc.skipEmpty() && var.isEmpty()) || proc.process(var))
						continue;
					
					// add the failed proc to the list.
					session.addFailure(new Failure(proc, sElemName, proc.getMessageObject(var)));
				}
			} else if (elem.getName().equals("define")) {
				sElemName = elem.attributeValue("name");
				if (sElemName == null) {
					throw new DocumentException("Missing required attribute 'name' of 'define' tag");
				}
				
				// A repeated define name replaces the earlier node, both now and on later runs.
				m_hsDefineInfo.put(sElemName, elem);
			}
		}
	}
}
