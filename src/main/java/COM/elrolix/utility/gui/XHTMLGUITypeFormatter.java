package COM.elrolix.utility.gui;

import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

import org.dom4j.dom.DOMDocument;
import org.dom4j.io.OutputFormat;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts GUI types and properties into XHTML DOM structures.
 */
public class XHTMLGUITypeFormatter implements IGUITypeFormatter<Node, NodeList>
{
    //***************************************************************
    // Private constants
    //***************************************************************

    /** Bag attribute used to declare GUI contents. */
    private static final String kGUIAttr = "gui";

    /** Container attribute representing overall property order. */
    private static final String kFMEGlobalIDAttr = "fme_global_id";

    //***************************************************************
    // Private helper classes.
    //***************************************************************

    /**
     * An ArrayList endowed with a NodeList interface.
     */
    private static class CollectionNodeList extends ArrayList<Node> implements NodeList {

        /* (non-Javadoc)
         * @see org.w3c.dom.NodeList#getLength()
         */
        @Override
        public int getLength() {
            // These two methods let the list be returned directly where a DOM NodeList is
            // expected.
            return super.size();
        }

        /* (non-Javadoc)
         * @see org.w3c.dom.NodeList#item(int)
         */
        @Override
        public Node item(final int index) {
            return super.get(index);
        }
    }

    //***************************************************************
    // Private members.
    //***************************************************************

    /** Work area into which the DOM is being built. Never really seen by anyone. */
    private final Document document_;

    /** The preferred format pattern when serializing HTML. */
    private final OutputFormat format_;

    /** If specified, this sets the input width of text-ish controls produced by this. */
    private Integer inwidth_ = null;

    /** If specified, this prefix will be applied to the name of every generated element. */
    private String namepref_ = null;

    /** If specified, this is the classname given to required fields. */
    private String reqcss_ = null;

    /**
     * Default constructor. This is the only one.
     */
    public XHTMLGUITypeFormatter() {
        // The DOM work area lives for the life of the formatter, so every node returned from any
        // call belongs to this one document.
        document_ = new DOMDocument();
        format_ = OutputFormat.createPrettyPrint();
        // XHTML mode off makes dom4j emit HTML-style output such as unclosed empty tags.
        format_.setXHTML(false);
    }

    /**
     * Get the output format used when serializing.
     * @return OutputFormat
     */
    OutputFormat getOutputFormat() {
        return format_;
    }

    /**
     * Sets the CSS class used to style required fields.
     * @param sClass
     */
    public void setRequiredClass(final String sClass) {
        reqcss_ = sClass;
    }

    /**
     * Set the prefix applied to result element names.
     * No prefix = null.
     * @param sPrefix
     */
    public void setNamePrefix(final String sPrefix) {
        namepref_ = sPrefix;
    }

    /**
     * Get the name prefix.
     * @return String
     */
    public String getNamePrefix() {
        return namepref_;
    }

    /**
     * Set the width of generated "text"-like inputs.
     * @param inwidth
     */
    public void setInputWidth(final int inwidth) {
        inwidth_ = inwidth;
    }

    /**
     * Helper for turning a GUIT into a table row sporting
     * the caption, and the widget.
     * @param guit
     * @param sCurrVal
     * @return Element
     */
    private Element makeXHTMLRow(final IGUIType guit, final String sCurrVal) {
        final Element ndRow = document_.createElement("tr");
        Element ndCell = document_.createElement("td");
        ndCell.appendChild(document_.createTextNode(guit.getCaption()));
        ndCell.setAttribute("tooltip", guit.getHint());
        ndCell.setAttribute("parent", guit.getParent());
        ndRow.appendChild(ndCell);

        // Add widget in an adjacent cell.
        ndCell = document_.createElement("td");
        ndCell.setAttribute("noWrap", "1");
        populateWidgetInto(guit, sCurrVal, ndCell);
        ndRow.appendChild(ndCell);
        return ndRow;
    }

    /**
     * Given a widget, render it into the target container. The widget is
     * filtered by this class and then appended to the container. A
     * required-field marker may also be added.
     * @param guit
     * Needed for obtaining override values.
     * @param sCurrVal
     * @param container
     */
    private void populateWidgetInto(
            final IGUIType guit,
            final String sCurrVal,
            final Element container) {
        final Node widget = guit.toWidgetXHTML(document_, sCurrVal);
        // Only input elements get a size; textareas and other element types keep their own sizing.
        if (inwidth_ != null && widget instanceof Element) {
            final Element elem = (Element) widget;
            if (elem.getTagName().equalsIgnoreCase("input")) {
                elem.setAttribute("size", inwidth_.toString());
            }
        }
        // Renaming applies only when a prefix is set; the new name is prefix plus the type name,
        // replacing whatever the widget set.
        if (namepref_ != null && widget instanceof Element) {
            final Element elem = (Element) widget;
            final String sName = elem.getAttribute("name");
            if (sName != null) {
                elem.setAttribute("name", namepref_ + guit.getName());
            }
        }
        container.appendChild(widget);
        // Required fields get a space then a "*" span after the widget, styled only if a required
        // class was set.
        if (!guit.isOptional()) {
            final Element ndAsterisk = document_.createElement("span");
            if (reqcss_ != null) {
                ndAsterisk.setAttribute("class", reqcss_);
            }
            ndAsterisk.appendChild(document_.createTextNode("*"));
            container.appendChild(document_.createTextNode(" "));
            container.appendChild(ndAsterisk);
        }
    }

    /* (non-Javadoc)
     * @see COM.elrolix.utility.gui.IGUITypeFormatter#toNative(IGUITypeFactory, IFMEPropertyAccessor, java.lang.String, java.util.Map)
     */
    @Override
    public NodeList toNative(
            final IGUITypeFactory factory,
            final IFMEPropertyAccessor acc,
            final String sCategory,
            final Map<String, String> hsDefaults) throws GUILinesException {
        /* Grab all top-level params and sort them by FME global ID. */
        final IFMEProperty[] objs = new ArrayList<IFMEProperty>(acc.getAllPropertyObjects(sCategory)).toArray(new IFMEProperty[0]);

        final CollectionNodeList list = new CollectionNodeList();
        // Properties with no, non-numeric or null global ID all rank as -1 and so sort before
        // every numbered one; ties keep no particular order.
        Arrays.sort(objs, new Comparator<IFMEProperty>() {
            private int order(final IFMEProperty p) {
                if (p == null) {
                    return -1;
                }
                final String sAttr = p.getAttribute(kFMEGlobalIDAttr);
                if (sAttr == null) {
                    return -1;
                }
                try {
                    return Integer.parseInt(sAttr);
                } catch (final NumberFormatException e) {
                    return -1;
                }
            }

            @Override
            public int compare(final IFMEProperty o1, final IFMEProperty o2) {
                // Subtraction can overflow for IDs of opposite sign far apart, e.g. 2000000000
                // minus -2000000000 wraps negative.
                return order(o1) - order(o2);
            }
        });
        for (final IFMEProperty prop: objs) {
            // The GUI line comes from the property's "gui" attribute; a missing or malformed one
            // fails in the factory.
            final IGUIType guit = factory.create(prop.getAttribute(kGUIAttr));
            final String sName = prop.getName();
            // A supplied default wins even when mapped to null, because containsKey rather than a
            // null check decides.
            final String sCurrVal = (hsDefaults != null && hsDefaults.containsKey(sName)) ?
                            hsDefaults.get(sName) :
                            prop.getValue();

            list.add(makeXHTMLRow(guit, sCurrVal));
        }
        return list;
    }

    /* (non-Javadoc)
     * @see COM.elrolix.utility.gui.IGUITypeFormatter#toNative(IGUIType, java.lang.String)
     */
    @Override
    public Node toNative(final IGUIType guit, final String sDefaultValue) throws GUILinesException {
        // Unlike the row form, caption and widget share one DIV; tooltip and parent attributes
        // still go on the container.
        final Element ndDiv = document_.createElement("div");
        ndDiv.appendChild(document_.createTextNode(guit.getCaption()));
        ndDiv.setAttribute("tooltip", guit.getHint());
        ndDiv.setAttribute("parent", guit.getParent());
        populateWidgetInto(guit, sDefaultValue, ndDiv);
        return ndDiv;
    }

    /* (non-Javadoc)
     * @see COM.elrolix.utility.gui.IGUITypeFormatter#toNative(IGUITypeFactory, Collection, java.util.Map)
     */
    @Override
    public NodeList toNative(
            final IGUITypeFactory factory,
            final Collection<String> vGUILines,
            final Map<String, String> hsDefaults) throws GUILinesException {
        final CollectionNodeList list = new CollectionNodeList();
        for (final String sGUI: vGUILines) {
            final IGUIType guit = factory.create(sGUI);
            final String sName = guit.getName();
            // With no default, the value is null because plain GUI lines carry no current value,
            // unlike accessor properties.
            final String sCurrVal = (hsDefaults != null && hsDefaults.containsKey(sName)) ?
                            hsDefaults.get(sName) :
                            null;

            list.add(makeXHTMLRow(guit, sCurrVal));
        }
        return list;
    }
}
