package COM.elrolix.utility.gui;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An instance of this type represents a convenient and normalized way to
 * refer to a variety of static GUI properties. It also describes a variety
 * of ways to represent the same content via different arrangements of HTML
 * elements.
 */
public interface IGUIType {

    /**
     * Canonical set of type names for specification types.
     */
    public enum TypeName {
        /**
         * Any type that isn't a file, list or number variant is named explicitly here; new types
         * need a matching factory case to be usable.
         */
        TEXT,
        TEXT_EDIT,
        PASSWORD,
        CHOICE,
        LOOKUP_CHOICE,
        LISTBOX,
        LOOKUP_LISTBOX,
        INTEGER,
        FLOAT,
        STRING_OR_CHOICE,
        FILE_UPLOAD,
        FILE_OR_URL,
        DIRNAME_SRC,
        /**
         * The file and directory names encode variants of file selection, so one type value stands
         * for both the widget and its variant.
         */
        FILENAME,
        MULTIDIR,
        MULTIFILE,
        FILENAME_MUSTEXIST,
        SOURCEDATASET_GENERIC,
        DIR_OR_FILE,
        TOPIC_LISTBOX,
        WORKSPACE,
        PUB_PARAMS,
        TM_DIRECTIVES,
        REPOSITORY,
        POLL_INTERVAL
    }

    /**
     * Quick indication of the type of thing this represents. This is also
     * an encoded way to get at variants (such as the various kinds of file
     * selections).
     * @return TypeName
     */
    TypeName getType();

    /**
     * The unique name of the property.
     * @return String
     */
    String getName();

    /**
     * The description of the property. Intended to be displayed next to it
     * as a caption.
     * @return String
     */
    String getCaption();

    /**
     * Set the caption of the property.
     * @param caption Value for caption.
     */
    void setCaption(String caption);

    /**
     * An optional tooltip. May be null.
     * @return String
     */
    String getHint();

    /**
     * Parent container.
     * @return String
     */
    String getParent();

    /**
     * Set the hint of the property.
     * @param hint Value for the hint.
     */
    void setHint(String hint);

    /**
     * An optional modifier for number types. Has no effect for non-numbers.
     * @return String
     */
    String getUnits();

    /**
     * Set the units of the property.
     * @param units Value to apply for units.
     */
    void setUnits(String units);

    /**
     * An optional modifier for numbers and text. Has no effect for other
     * TypeName values.
     * @return String
     */
    String getMinValue();

    /**
     * Set the min value of the property.
     * @param minValue Value to apply for the min value.
     */
    void setMinValue(String minValue);

    /**
     * Set the parent of the property.
     * @param parent Value to apply for the parent.
     */
    void setParent(String parent);

    /**
     * Indicate whether the setting is optional.
     * @return boolean
     */
    boolean isOptional();

    /**
     * Set whether the property is optional.
     * @param optional Value for the optional flag.
     */
    void setOptional(boolean optional);

    /**
     * This renders various resources into an XHTML-based DOM structure.
     * It is intended to be suitable for function within a web-form. The
     * type created from the converter here is pure standard HTML, but
     * care is taken to preserve support for this not breaking within an
     * XML context.
     * @param doc
     * Document in which the final result will be embedded. The fragment itself is only
     * returned to prevent creating unused scaffolding.
     * @param sDefaultValue
     * @return Node
     */
    Node toWidgetXHTML(Document doc, String sDefaultValue);

}
