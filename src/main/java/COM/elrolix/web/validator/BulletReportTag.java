package COM.elrolix.web.validator;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.dom4j.dom.DOMElement;
import org.dom4j.dom.DOMText;

/**
 * <p>Writes the messages collected by a BulletReporter as a bulleted list.</p>
 **/
public class BulletReportTag extends SimpleTagSupport {
	private BulletReporter reporter;
	private String idUL;
	private String className;

	public void doTag() throws JspException, IOException {
		JspWriter out = getJspContext().getOut();
		DOMElement elemUL;
		// With no messages a span is written instead of a list, so the id and class still reach
		// the page.
		if (reporter != null && reporter.isPopulated()) {
			elemUL = new DOMElement("ul");
		} else {
			elemUL = new DOMElement("span");
		}
		if (idUL != null) {
			elemUL.setAttribute("id", idUL);
		}
		if (className != null) {
			elemUL.setAttribute("class", className);
		}
		if (reporter != null && reporter.isPopulated()) {
			reporter.populateElement(elemUL, "li");
		}
		// An empty text child is added so the element is not empty; this presumably keeps asXML
		// from writing a self-closing tag, which browsers handle badly for span and ul.
		if (elemUL.getChildNodes().getLength() == 0) {
			elemUL.add(new DOMText(""));
		}

		out.write(elemUL.asXML());
	}

	/**
	 * <p>Associates this tag with a BulletReporter instance</p>
	 *
	 * @param reporter BulletReporter instance
	 */
	public void setReporter(BulletReporter reporter) {
		this.reporter = reporter;
	}

	/**
	 * <p>Set attribute idUL to the given value</p>
	 *
	 * @param idUL HTML 4 Document ID to assign the UL node
	 */
	public void setIdUL(String idUL) {
		this.idUL = idUL;
	}

	/**
	 * <p>Set attribute sClassName to the given value</p>
	 *
	 * @param sClassName Stylesheet class name for elements generated
	 */
	public void setClassName(String sClassName) {
		this.className = sClassName;
	}
}
