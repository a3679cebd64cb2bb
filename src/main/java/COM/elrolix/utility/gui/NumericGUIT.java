package COM.elrolix.utility.gui;

/**
 * A TextGUIT used for numeric types; renders as a text box.
 */
class NumericGUIT extends TextGUIT {

    /**
     * Constructor for NumericGUIT.
     * @param type
     * @param sMacroName
     */
    protected NumericGUIT(final TypeName type, final String sMacroName) {
        // Numbers render exactly like text boxes; min value and units are carried on the type but
        // not rendered here.
        super(type, sMacroName);
    }

}
