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
     * @param sName
     * @param sCaption
     * @param bOptional
     * @param sHint
     * @param sUnits
     * @param sMinValue
     * @param sParent
     * @param sExtra1
     * @param sExtra2
     * @return IGUIType
     * @throws GUILinesException
     */
    IGUIType create(String sName, String sCaption, boolean bOptional, String sHint, String sUnits, String sMinValue, String sParent, String sExtra1, String sExtra2) throws GUILinesException;

}
