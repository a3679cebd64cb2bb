package COM.elrolix.utility.gui;

/**
 * The purpose of this class is to declare static methods that can be
 * used to fetch specific instances of IGUITypeFactory.
 */
public class GUITypesHelper {

    /**
     * Default constructor.
     */
    public GUITypesHelper() {
        // Nothing required.
    }

    /**
     * A default reference factory.
     * @return IGUITypeFactory
     */
    public static IGUITypeFactory createDefaultFactory() {
        // Each call returns a fresh factory instance, so callers never share factory state through
        // this method.
        return new DefaultGUITypeFactory();
    }

}
