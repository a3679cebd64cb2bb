package COM.elrolix.utility.gui;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This is a GUI type that renders as an HTML
 * textarea element.
 */
class TextAreaGUIT extends TextGUIT {

    /**
     * Constructor for TextAreaGUIT.
     * @param type
     * @param sMacroName
     */
    protected TextAreaGUIT(final TypeName type, final String sMacroName) {
        super(type, sMacroName);
    }

    /* (non-Javadoc)
     * @see COM.elrolix.utility.gui.TextGUIT#toWidgetXHTML(org.w3c.dom.Document, java.lang.String)
     */
    @Override
    public Node toWidgetXHTML(final Document doc, final String sDefaultValue) {
        // A textarea element named as the text input, holding the value as its text.
        final Element node = doc.createElement("textarea");
        node.setAttribute("name", name_);
        node.appendChild(doc.createTextNode(sDefaultValue == null ? "" : sDefaultValue));
        return node;
    }

}
