package COM.elrolix.utility.gui;

/**
 * Factory interface for GUI objects. Modeled to allow different realities
 * to employ the same conversion strategy, but with variances.
 */
public interface IGUITypeFactory {

    /**
     * Instantiate a GUI type from a line in standard GUI format.
     * @param sGUI
     * @return IGUIType
     * @throws GUILinesException
     */
    IGUIType create(String sGUI) throws GUILinesException;

    /**
     * Create a GUI type from its individual properties.
     * @param sType
     * @param sMacroName
     * @param bOptional
     * @param sConfig
     * @param sLabel
     * @param sHint
     * @param sParent
     * @param sUnits
     * @param sMinValue
     * @return IGUIType
     * @throws GUILinesException
     */
    IGUIType create(String sType, String sMacroName, boolean bOptional, String sConfig, String sLabel, String sHint, String sParent, String sUnits, String sMinValue) throws GUILinesException;

}
