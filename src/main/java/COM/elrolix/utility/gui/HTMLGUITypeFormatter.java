package COM.elrolix.utility.gui;

import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Map;

import org.dom4j.io.HTMLWriter;

/**
 * This is like the XHTML formatter but it dumps out plaintext HTML.
 */
public class HTMLGUITypeFormatter implements IGUITypeFormatter<String, String> {
    //***************************************************************
    // Private members.
    //***************************************************************

    /** The inner formatter which is used to produce all DOM structure. */
    private final XHTMLGUITypeFormatter parent_ = new XHTMLGUITypeFormatter();

    /**
     * Set the prefix applied to result element names.
     * No prefix = null.
     * @param sPrefix
     */
    public void setNamePrefix(final String sPrefix) {
        // Settings are forwarded rather than stored, so the parent formatter stays the single
        // place that holds them.
        parent_.setNamePrefix(sPrefix);
    }

    /**
     * Get the name prefix.
     * @return String
     */
    public String getNamePrefix() {
        return parent_.getNamePrefix();
    }

    /**
     * Set the width of generated "text"-like inputs.
     * @param inwidth
     */
    public void setInputWidth(final int inwidth) {
        parent_.setInputWidth(inwidth);
    }

    /**
     * Set the class name to be applied to required fields.
     * @param sClass
     */
    public void setRequiredClass(final String sClass) {
        parent_.setRequiredClass(sClass);
    }

    /**
     * Convert the properties of a property accessor into a set
     * of HTML INPUT elements. These are returned serialized as HTML text.
     * @param factory
     * @param acc Location where response values are stored in original "conf" format.
     * @param sCategory
     * Specify a particular category, or null for the entire thing.
     * @param hsDefaults
     * If specified, an alternative default value for all properties.
     * @return String
     * @throws GUILinesException
     */
    @Override
    public String toNative(final IGUITypeFactory factory,
            final IFMEPropertyAccessor acc,
            final String sCategory,
            final Map<String, String> hsDefaults) throws GUILinesException {
        // A StringWriter never performs real I/O, so the IOException branch below can only arise
        // from the writer's declared signature.
        final StringWriter w = new StringWriter();
        // The shared output format has XHTML mode turned off, so the DOM is written as plain HTML
        // text, pretty-printed.
        final HTMLWriter htmlout = new HTMLWriter(w, parent_.getOutputFormat());
        try {
            // The parent builds all nodes in its own work document; only the serialization step
            // differs from the XHTML formatter.
            htmlout.write(parent_.toNative(factory, acc, sCategory, hsDefaults));
            // Flushing before reading the buffer ensures any text the HTMLWriter still holds ends
            // up in the returned string.
            htmlout.flush();
        } catch (final IOException e) {
            throw new IllegalStateException("Impossible: IO exception thrown using string writer", e);
        }
        // Each call uses its own writer, so the returned text holds only this call's output.
        return w.getBuffer().toString();
    }

    /**
     * Convert a collection of classified strings into a set
     * of HTML INPUT elements. These are returned serialized as HTML text.
     * @param factory
     * @param vGUILines Collection of strings in standard GUI format.
     * @param hsDefaults
     * If specified, an alternative default value for all properties.
     * @return String
     * @throws GUILinesException
     */
    @Override
    public String toNative(final IGUITypeFactory factory,
            final Collection<String> vGUILines,
            final Map<String, String> hsDefaults) throws GUILinesException {
        // Same serialization as the accessor overload; only the source of the GUI types differs.
        final StringWriter w = new StringWriter();
        final HTMLWriter htmlout = new HTMLWriter(w, parent_.getOutputFormat());
        try {
            htmlout.write(parent_.toNative(factory, vGUILines, hsDefaults));
            htmlout.flush();
        } catch (final IOException e) {
            throw new IllegalStateException("Impossible: IO exception thrown using string writer", e);
        }
        return w.getBuffer().toString();
    }

    /**
     * Create a single DIV element containing everything needed to allow
     * modification of the given GUI type, serialized as HTML text.
     * @param guit
     * @param sDefaultValue
     * @return String
     * @throws GUILinesException
     */
    @Override
    public String toNative(final IGUIType guit, final String sDefaultValue) throws GUILinesException {
        // Serializes the single DIV built by the parent, including any required-field marker.
        final StringWriter w = new StringWriter();
        final HTMLWriter htmlout = new HTMLWriter(w, parent_.getOutputFormat());
        try {
            htmlout.write(parent_.toNative(guit, sDefaultValue));
            htmlout.flush();
        } catch (final IOException e) {
            throw new IllegalStateException("Impossible: IO exception thrown using string writer", e);
        }
        return w.getBuffer().toString();
    }
}
