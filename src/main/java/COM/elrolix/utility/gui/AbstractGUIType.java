package COM.elrolix.utility.gui;

import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Base implementation of a GUI type.
 */
public abstract class AbstractGUIType implements IGUIType
{
	/**
	 * Matches one or more colons at the end only, e.g. "Name::" becomes "Name"; colons inside the
	 * text stay.
	 */
	private final Pattern PTN_StripTrailingColons = Pattern.compile( "\\:+$" );
	
	protected final String name_;
	protected final TypeName type_;
	protected String caption_;
	protected String hint_;
	protected String units_;
	protected String minValue_;
	protected String parent_;
	protected boolean optional_;
	
	/**
	 * Class constructor.
	 * 
	 * @param type the type
	 * @param sMacroName the macro name
	 */
	protected AbstractGUIType( TypeName type, String sMacroName )
	{
         name_ = sMacroName;
         type_ = type;
	}
	
	/**
	 * Get the type.
	 * 
	 * @return the type
	 */
	public TypeName getType()
	{
	    return type_;
	}
	
	/**
	 * Get the name (macro name).
	 * 
	 * @return the name
	 */
	public String getName()
	{
	    return name_;
	}
	
	/**
	 * Get the caption.
	 * 
	 * @return the caption
	 */
	public String getCaption()
	{
	    return caption_;
	}
	
	/**
	 * Set the caption.
	 * 
	 * @param sCaption the caption
	 */
	public void setCaption( String sCaption )
	{
		// strip trailing colons from the caption
		caption_ = PTN_StripTrailingColons.matcher( sCaption ).replaceFirst( "" );
	}
	
	/**
	 * Get the hint text.
	 * 
	 * @return the hint text
	 */
	public String getHint()
	{
	    return hint_;
	}
	
	/**
	 * Set the hint text.
	 * 
	 * @param sHint the hint text
	 */
	public void setHint( String sHint )
	{
		hint_ = sHint;
	}
	
	/**
	 * Get the units.
	 * 
	 * @return the units
	 */
	public String getUnits()
	{
	    return units_;
	}
	
	/**
	 * Set the units.
	 * 
	 * @param sUnits the units
	 */
	public void setUnits( String sUnits )
	{
		units_ = sUnits;
	}
	
	/**
	 * Get the minimum value.
	 * 
	 * @return the minimum value
	 */
	public String getMinValue()
	{
	    return minValue_;
	}
	
	/**
	 * Set the minimum value.
	 * 
	 * @param sMinValue the minimum value
	 */
	public void setMinValue( String sMinValue )
	{
		minValue_ = sMinValue;
	}
	
	/**
	 * Get the parent.
	 * 
	 * @return the parent
	 */
	public String getParent()
	{
	    return parent_;
	}
	
	/**
	 * Set the parent.
	 * 
	 * @param sParent the parent
	 */
	public void setParent( String sParent )
	{
		parent_ = sParent;
	}
	
	/**
	 * Get the optional status.
	 * 
	 * @return true if optional
	 */
	public boolean isOptional()
	{
	    return optional_;
	}
	
	/**
	 * Set the optional status.
	 * 
	 * @param bOpt true if optional
	 */
	public void setOptional( boolean bOpt )
	{
		optional_ = bOpt;
	}
	
	/**
	 * Subclasses render this type as an XHTML node for the given document, preselecting the
	 * default value where they support one.
	 */
	public abstract Node toWidgetXHTML( final Document doc, final String sDefaultValue );
	
	public String toString()
	{
	    // The caption is appended as is, so an unset caption shows as "null".
	    StringBuffer sb = new StringBuffer( type_.toString() + ' ' + name_ );
	    if ( optional_ )
	    	sb.append( " (optional)" );
	    sb.append( " : " + caption_ );
	    return sb.toString();
	}
	
} // class AbstractGUIType
