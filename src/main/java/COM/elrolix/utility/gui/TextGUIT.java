package COM.elrolix.utility.gui;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This is a GUI type that renders as an HTML
 * text box.
 */
class TextGUIT extends AbstractGUIType {

    /**
     * Constructor for TextGUIT.
     * @param type
     * @param sMacroName
     */
    protected TextGUIT(final TypeName type, final String sMacroName) {
        super(type, sMacroName);
    }

    /* (non-Javadoc)
     * @see COM.elrolix.utility.gui.IGUIType#toWidgetXHTML(Document, java.lang.String)
     */
    @Override
    public Node toWidgetXHTML(final Document doc, final String sDefaultValue) {
        // The element is created by the passed document but not appended; the caller decides where
        // it goes.
        final Element input = doc.createElement("input");
        input.setAttribute("name", name_);
        input.setAttribute("type", "text");
        // The default value is written as given, so a null default may reach setAttribute
        // unchanged.
        input.setAttribute("value", sDefaultValue);
        return input;
    }

}
