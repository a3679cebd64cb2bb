package COM.elrolix.utility.gui;

import java.util.Collection;

/**
 * An extension to GUIType which applies to anything that can be considered to
 * be a list of options.
 */
public interface IListableGUIType extends IGUIType {

    /**
     * Returns the collection of options.
     * @return Collection<IListableOption>
     */
    Collection<IListableOption> getOptions();

}
