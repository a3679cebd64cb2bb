package COM.elrolix.utility.gui;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This is a GUI type that renders as an HTML
 * password text box.
 */
class PasswordGUIT extends TextGUIT {

    /**
     * Constructor for PasswordGUIT.
     * @param type
     * @param sMacroName
     */
    protected PasswordGUIT(final TypeName type, final String sMacroName) {
        super(type, sMacroName);
    }

    /* (non-Javadoc)
     * @see COM.elrolix.utility.gui.TextGUIT#toWidgetXHTML(org.w3c.dom.Document, java.lang.String)
     */
    @Override
    public Node toWidgetXHTML(final Document doc, final String sDefaultValue) {
        // The superclass always returns an input Element, so the cast holds; the type attribute
        // is swapped afterwards and the value dropped, so a stored password never reaches the page.
        final Element node = (Element) super.toWidgetXHTML(doc, sDefaultValue);
        node.setAttribute("type", "password");
        node.removeAttribute("value");
        return node;
    }

}
