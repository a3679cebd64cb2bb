package COM.elrolix.utility.gui;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * GUI type offering a list of options.
 */
class ChoiceGUIT extends AbstractGUIType implements IListableGUIType
{
	/**
	 * Insertion order of options is kept, which sets the order of the rendered list.
	 */
	protected final Collection<IListableOption> options = new ArrayList<IListableOption>();
	
	/**
	 * Class constructor.
	 * 
	 * @param type the widget type
	 * @param macroName the name of the macro or special parameter to which this widget corresponds
	 */
	public ChoiceGUIT( final TypeName type, String macroName )
	{
		super( type, macroName );
	}
	
	/**
	 * Class constructor.
	 * 
	 * @param type the widget type
	 * @param macroName the name of the macro or special parameter to which this widget corresponds
	 * @param opts the collection of options for this choice type
	 */
	public ChoiceGUIT( final TypeName type, String macroName, final Collection<IListableOption> opts )
	{
		super( type, macroName );
		options.addAll( opts );
	}
	
	/**
	 * Set the options.
	 * 
	 * @param opts the options collection
	 */
	public void setOptions( final Collection<IListableOption> opts )
	{
		options.clear();
		options.addAll( opts );
	}

	/**
	 * Get the options.
	 * 
	 * @return the collection of options
	 */
	public Collection<IListableOption> getOptions()
	{
	    return options;
	}
	
	/**
     * Render this type as (XHTML) element(s)
     * 
	 * @param doc the document
	 * @param sDefaultValue the default value (initial value selected)
	 * @return the XHTML element(s)
	 */
	public Node toWidgetXHTML( final Document doc, final String sDefaultValue )
	{
		final Element ndSelect = doc.createElement( "select" );
		Element ndOpt;
		ndOpt = doc.createElement( "option" );
        ndSelect.setAttribute( "name", name_ );
		// The first option is always empty so no value is selected by default.
		ndOpt.appendChild( doc.createTextNode( "" ) ); // allow no choice
		ndSelect.appendChild( ndOpt );
        for ( IListableOption opt: options )
        {
        	ndOpt = doc.createElement( "option" );
        	ndOpt.setAttribute( "value", opt.getKey() );
    		ndOpt.appendChild( doc.createTextNode( opt.getCaption() ) );
        	// Several options with the same key as the default are all marked selected.
        	if ( ( sDefaultValue != null ) && 
         		 sDefaultValue.equals( opt.getKey() ) )
        	{
         		ndOpt.setAttribute( "selected", "1" );
        	} // if
            ndSelect.appendChild( ndOpt );
        }
		return ndSelect;
	} // toWidgetXHTML
    
	public String toString()
	{
	    return super.toString() + " - options: " + options; 
	}
	
} // class ChoiceGUIT
