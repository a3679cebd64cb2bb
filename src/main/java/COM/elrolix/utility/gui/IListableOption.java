package COM.elrolix.utility.gui;

/**
 * An object that represents a universal named label for a key value pair.
 */
public interface IListableOption {

    /**
     * Gets the key (value) of the option.
     * @return String
     */
    String getKey();

    /**
     * Gets the caption (text) of the option.
     * @return String
     */
    String getCaption();

}
