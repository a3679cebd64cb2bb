package COM.elrolix.utility.gui;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This is a GUI type that renders as an input element
 * with type "textarea".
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
        // The text input is reused and just its type attribute is replaced with "textarea",
        // keeping name and value.
        final Element node = (Element) super.toWidgetXHTML(doc, sDefaultValue);
        node.setAttribute("type", "textarea");
        return node;
    }

}
