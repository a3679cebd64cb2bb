package COM.elrolix.web.validator;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * <p>This class provides a way to localize and
 * enable/disable various individual types of Process.</p>
 **/
public abstract class AbstractProcFactory {
	/**
	 * Names of processes switched off by setProcEnabled; ProcessIterator skips child elements with
	 * these names, and the match is case-sensitive.
	 */
	private final Set<String> m_setDisabledProcs = new HashSet<String>();
	/**
	 * <p>Inner class to create and encapsulate a process to validate and normalize
	 * an XML node.</p>
	 */
	public static abstract class Proc {
		protected final Element descriptor;
		protected final XMLValidatorSession session;
		protected final Proc parent;
		private Proc rootCause = null;
		private final String name;

		protected Proc(XMLValidatorSession session, String sName, Element cond, Proc parent) {
			this.name = sName;
			this.descriptor = cond;
			this.session = session;
			this.parent = parent;
		}

		public boolean skipEmpty() {
			return true;
		}

		public String getName() {
			return name;
		}

		protected abstract String defaultMessageFormat(String sElemName);

		public LocalizedMessage extractMessage(Element elem) throws DocumentException {
			ResourceBundle bundle = session.getValidator().getBundle();
			String sMsg = elem.attributeValue("message");
			LocalizedMessage lm = null;
			if (sMsg != null)
				lm = new LocalizedMessage(sMsg);
			if (null != bundle) {
				Collection<?> vel = elem.elements("message");
				if (null != vel && !vel.isEmpty()) {
					// Only one nested message element is accepted; a message attribute and a
					// nested element may both be present, and the element then initialises the
					// same object.
					if (vel.size() != 1)
						throw new DocumentException("Multiple 'message' elements encountered");
					if (null == lm) {
						lm = new LocalizedMessage();
					}
					lm.init((Element) vel.iterator().next());
				}
			}
			return lm;
		}

		public LocalizedMessage getMessageObject(XMLValidator.Variable var) throws DocumentException {
			Proc cause = rootCause == null ? this : rootCause;
			LocalizedMessage lm = null;
			// Walks up from the failing process (or the recorded root cause) to the nearest
			// ancestor whose descriptor supplies a message; if none does, the element's own message
			// is used, and failing that the topmost process builds the default message.
			while (null == (lm = extractMessage(cause.descriptor)) && cause.parent != null) {
				cause = cause.parent;
			}
			if (lm == null) {
				lm = session.getValidator().getElementMessageObject(var.name);
			}
			if (lm == null) {
				return new LocalizedMessage(cause.defaultMessageFormat(var.name));
			}
			return lm;
		}

		/**
		 * Records this process as the root cause on the top of the parent chain. A cause already
		 * recorded there is replaced only when it is this process or one of its ancestors, so a
		 * failure lower in the same branch wins over its enclosing process.
		 */
		protected final void myFault() {
			Proc root;
			for (root = this; root.parent != null; root = root.parent) {
			}
			if (root.rootCause != null) {
				Proc search = this;
				while (search != null && search != root.rootCause) {
					search = search.parent;
				}
				if (search == null)
					return;
			}
			root.rootCause = this;
		}

		public abstract boolean process(XMLValidator.Variable var) throws DocumentException;

		protected static boolean isIgnoreCase(Element elem) throws DocumentException {
			return isIgnoreCase(elem, "case");
		}

		protected static boolean isIgnoreCase(Element elem, String sAttrName) throws DocumentException {
			Attribute attrCase = elem.attribute(sAttrName);
			if (attrCase == null)
				return false;
			// Only "ignore" or "preserve" are accepted, in any letter case; any other value is a
			// document error, while a missing attribute means case-sensitive.
			if (attrCase.getValue().equalsIgnoreCase("ignore"))
				return true;
			else if (attrCase.getValue().equalsIgnoreCase("preserve"))
				return false;
			else throw new DocumentException("Unexpected attribute value '" + attrCase.getValue() + "' for regexp");
		}

	}


	/**
	 * <p>Iterates through the process sequence found in an xml file.</p>
	 */
	public class ProcessIterator implements Iterator<Proc> {
		private final Element m_ndParent;
		private final XMLValidatorSession m_session;
		private final Proc m_procParent;
		private Proc m_proc;
		private Iterator<?> m_it;

		/**
		 * Constructor
		 *
		 * @param nodeParent Node which contains the sequence of XML nodes to create
		 * @param parent     Parent process to use as the parent in the new process
		 */
		public ProcessIterator(XMLValidatorSession session, Element nodeParent, Proc parent) {
			this.m_session = session;
			this.m_procParent = parent;
			this.m_ndParent = nodeParent;
			this.m_it = m_ndParent.elementIterator();
			// Primes the look-ahead so hasNext is correct before the first call to next.
			next();
		}

		@Override
		public boolean hasNext() {
			return m_proc != null;
		}

		@Override
		public Proc next() {
			// next returns the process prepared by the previous call and prepares the following
			// one, so hasNext is false only once the look-ahead is empty.
			Proc proc = m_proc;
			while (m_it.hasNext()) {
				Element elemCond = (Element) m_it.next();
				if (!(elemCond.getNodeType() == Node.ELEMENT_NODE))
					continue;
				String sConstraintName = elemCond.getName();
				// Message elements hold text for failures, not rules; elements whose factory
				// returns null are skipped as well.
				if (sConstraintName.equalsIgnoreCase("message") || m_setDisabledProcs.contains(sConstraintName))
					continue;
				m_proc = createProcessor(m_session, elemCond, m_procParent);
				if (null == m_proc)
					continue;
				return proc;
			}
			if (!m_it.hasNext())
				m_proc = null;
			return proc;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("This is a read-only iterator");
		}
	}


	public ProcessIterator processIterator(XMLValidatorSession session, Element nodeParent, Proc parent) {
		return new ProcessIterator(session, nodeParent, parent);
	}

	public abstract Proc createProcessor(XMLValidatorSession session, Element elem, Proc parent);

	public boolean isProcEnabled(String sProc) {
		return !m_setDisabledProcs.contains(sProc);
	}

	public void setProcEnabled(String sProc, boolean bEnabled) {
		if (bEnabled) {
			m_setDisabledProcs.remove(sProc);
		} else {
			m_setDisabledProcs.add(sProc);
		}
	}

}
