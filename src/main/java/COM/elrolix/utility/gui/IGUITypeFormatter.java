package COM.elrolix.utility.gui;

import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;

import java.util.Collection;
import java.util.Map;

/**
 * An interface for something able to format GUI types into various
 * external representations.
 */
public interface IGUITypeFormatter<T, C> {

    /**
     * Convert the properties of a property accessor into a set
     * of input elements, returned in the formatter's collection representation.
     * @param factory
     * @param acc Location where response values are stored in original "conf" format.
     * @param sCategory
     * Specify a particular category, or null for the entire thing.
     * @param hsDefaults
     * If specified, an alternative default value for all properties.
     * @return C
     * @throws GUILinesException
     */
    C toNative(IGUITypeFactory factory,
            IFMEPropertyAccessor acc,
            String sCategory,
            Map<String, String> hsDefaults) throws GUILinesException;

    /**
     * Convert a collection of classified strings into a set
     * of input elements, returned in the formatter's collection representation.
     * @param factory
     * @param vGUILines Collection of strings in standard GUI format.
     * @param hsDefaults
     * If specified, an alternative default value for all properties.
     * @return C
     * @throws GUILinesException
     */
    C toNative(IGUITypeFactory factory,
            Collection<String> vGUILines,
            Map<String, String> hsDefaults) throws GUILinesException;

    /**
     * Create a single element containing everything needed to allow
     * modification of the given GUI type.
     * @param guit
     * @param sDefaultValue Default value for the property.
     * @return T
     * @throws GUILinesException
     */
    T toNative(IGUIType guit, String sDefaultValue) throws GUILinesException;
}
