/*
 * Collects validation failure messages as strings and later writes each one as a child element of
 * a given node. OnBeforeValidate stores the session, and replaceWithLabel needs it to look up
 * element labels, so it must be called before any failure message is rendered through this object.
 * OnFailure hands this object to each failure as its label injector. populateElement parses each
 * message as XML markup and falls back to plain text when parsing fails.
 */
package COM.elrolix.web.validator;

import java.io.StringReader;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.dom.DOMElement;
import org.dom4j.dom.DOMText;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * <p>Used as a callback from XMLValidator it collects all of the error messages as a series of
 * bullet points.</p>
 */
public class BulletReporter implements IValidatorCallback, XMLValidator.ILabelInjector {
	private final String m_scssErrorInput;
	private final String m_sFormName;
	private final Vector<String> m_vMessages;
	private XMLValidatorSession session_;

	/**
	 * <p>Constructor</p>
	 *
	 * @param sFormName      Name of the containing form
	 * @param scssErrorInput Class name to give to the input elements
	 */
	public BulletReporter(String sFormName, String scssErrorInput) {
		m_vMessages = new Vector<String>();
		m_scssErrorInput = scssErrorInput;
		m_sFormName = sFormName;
	}


	@Override
	public void OnFailure(XMLValidator.Failure[] vFailures, XMLValidatorSession session) {
		// Messages accumulate in arrival order across calls, and the list is never cleared.
		for (XMLValidator.Failure f : vFailures) {
			m_vMessages.add(f.processMessage(this));
		}
	}

	@Override
	public void OnBeforeValidate(XMLValidatorSession session) {
		session_ = session;
	}

	public boolean isPopulated() {
		return !m_vMessages.isEmpty();
	}

	public void populateElement(DOMElement elem, String sNodeNameUse) {
		for (String sMessage : m_vMessages) {
			DOMElement elemChild = new DOMElement(sNodeNameUse);
			try {
				// Messages are parsed without DTD support so entities cannot reach external resources
				SAXReader reader = new SAXReader();
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				// Wrapping the message in a root element lets mixed text and several tags parse as
				// one document; for example "a <b>b</b>" yields a text node and an element.
				Document doc = reader.read(new StringReader("<html>" + sMessage + "</html>"));
				List<?> list = doc.getRootElement().content();
				// Each node is detached from the parsed document before it is added, because a
				// dom4j node can have only one parent. Each removal shrinks the live content list,
				// so the loop ends when the list is empty.
				while (!list.isEmpty()) {
					Node el = (Node) list.iterator().next();
					if (!el.getParent().remove(el))
						throw new DocumentException("Could not remove a node");
					elemChild.add(el);
				}
			} catch (DocumentException | SAXException ex) {
				Logger.getLogger(BulletReporter.class.getName()).log(Level.SEVERE, "Problem parsing message node: " + sMessage, ex);
				// If parsing fails, the raw message is added as a text node, so its markup is
				// escaped on output rather than lost.
				elemChild.add(new DOMText(sMessage));
			}
			elem.add(elemChild);
		}
		elem.setAttribute("style", "visibility: visible");
	}

	@Override
	public String replaceWithLabel(String sElemName) {
		// The link runs a client-side resolver with the form and element names and focuses the
		// result, both on navigation and on click. Its visible text is the validator's label for
		// the element. session_ is set only by OnBeforeValidate.
		return "<a href=\"javascript: XMLValidator$BulletReporter$ElementResolver " +
			"('" + m_sFormName + "', '" + sElemName + "').focus()\" " +
			"onclick=\"XMLValidator$BulletReporter$ElementResolver " +
			"('" + m_sFormName + "', '" + sElemName + "').focus()\">" +
			session_.getValidator().getElementLabel(sElemName) +
			"</a>";
	}
}
