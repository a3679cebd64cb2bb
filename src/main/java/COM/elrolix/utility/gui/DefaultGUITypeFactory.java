package COM.elrolix.utility.gui;

import java.util.NoSuchElementException;

import COM.elrolix.utility.gui.IGUIType.TypeName;

/**
 * Factory class for creating the appropriate type (GUI line).
 */
public class DefaultGUITypeFactory extends AbstractGUITypeFactory
{
	/**
	 * Create a GUIType object from the given GUI line.
	 * @param sGUILine The GUI line to parse
	 * @return The IGUIType object
	 * @throws GUILinesException Thrown when reading and parsing fails
	 */
	public IGUIType create( final String sGUILine )
	throws GUILinesException
	{
        IGUIType ret;
         
	  	Tokenizer st = new Tokenizer( sGUILine, ' ' );
	  	// An empty line has no token and fails below as not beginning with 'GUI'.
	  	CharSequence sToken = st.hasMoreTokens() ? st.nextToken() : "";
	  	boolean bOptional = false;
	  	
	  	try
	  	{
		  	if ( ! sToken.equals( "GUI" ) )
		  		throw new GUILinesException( "Line does not begin with 'GUI'" );
		  	
		  	sToken = st.nextToken();
		  	if ( sToken.equals( "OPTIONAL" ) )
		  	{
		  		bOptional = true;
			  	sToken = st.nextToken();
		  	} // if
		  	
		  	// The token after the type is the macro name; everything after the option list becomes
		  	// the caption.
		  	final String sMacroName = st.nextToken().toString();
		  	
		  	TypeName t = determineType( sToken.toString() );
		  	// determineType returns null only for null input, which cannot come from a token here.
		  	if ( t == null )
		  		t = TypeName.TEXT;
		  	
		  	switch ( t )
		  	{
		  	case CHOICE:
		  		ret = new ChoiceGUIT( t, sMacroName, parsePercentStringList( st, false ) );
		  		break;
		  	case LOOKUP_CHOICE:
		  		ret = new ChoiceGUIT( t, sMacroName, parsePercentStringList( st, true ) );
		  		break;
		  	case LISTBOX:
		  		ret = new ChoiceGUIT( t, sMacroName, parsePercentStringList( st, false ) );
		  		break;
		  	case LOOKUP_LISTBOX:
		  		ret = new ChoiceGUIT( t, sMacroName, parsePercentStringList( st, true ) );
		  		break;
		  	case STRING_OR_CHOICE:
		  		ret = new ChoiceGUIT( t, sMacroName, parsePercentStringList( st, false ) );
		  		break;
		  	case FLOAT:
		  	case INTEGER:
		  		ret = new NumericGUIT( t, sMacroName );
		  		break;
		  	case PASSWORD:
		  		ret = new PasswordGUIT( t, sMacroName );
		  		break;
		  	case TEXT_EDIT:
		  		ret = new TextAreaGUIT( t, sMacroName );
		  		break;
		  	default:
	            ret = new TextGUIT( t, sMacroName );
		  	}
		  	
		  	// Any text left after the options, or after the name for non-choice types, becomes the
		  	// caption with trailing colons stripped.
		  	ret.setCaption( st.remainder().toString() );
			ret.setOptional( bOptional );
	  	} // try
	  	catch ( NoSuchElementException e )
	  	{
	  		throw new GUILinesException( e );
	  	}
	  	
	  	return ret;
	} // create
	
	/**
	 * Create a GUIType object from a parameter construct.
	 * @param sType The GUI Type
	 * @param sMacroName The macro name
	 * @param bOptional true, if optional
	 * @param sConfig The Configuration string (options)
	 * @param sLabel The label
	 * @param sHint The hint string
	 * @param sParent The parent, if any
	 * @param sUnits The units
	 * @param sMinValue The minimum value
	 * @return The IGUIType object
	 * @throws GUILinesException Thrown when reading and parsing fails
	 */
	public IGUIType create( final String sType, 
		                    final String sMacroName,
		                    final boolean bOptional,
		                    final String sConfig,
		                    final String sLabel,
		                    final String sHint,
		                    final String sParent,
		                    final String sUnits,
		                    final String sMinValue )
		throws GUILinesException
	{
        IGUIType ret = null;
         
	  	try
	  	{
		  	TypeName t = null;
		  	if ( sType != null )
		  		t = determineType( sType );
		  	if ( t == null )
		  		t = TypeName.TEXT;
		  	
		  	switch ( t )
		  	{
		  	case CHOICE:
		  		// A null sConfig for a choice type makes Tokenizer throw NullPointerException,
		  		// which is not caught here.
		  		ret = new ChoiceGUIT( t, sMacroName, parsePercentStringList( new Tokenizer( sConfig ), false ) );
		  		break;
		  	case LOOKUP_CHOICE:
		  		ret = new ChoiceGUIT( t, sMacroName, parsePercentStringList( new Tokenizer( sConfig ), true ) );
		  		break;
		  	case LISTBOX:
		  		ret = new ChoiceGUIT( t, sMacroName, parsePercentStringList( new Tokenizer( sConfig ), false ) );
		  		break;
		  	case LOOKUP_LISTBOX:
		  		ret = new ChoiceGUIT( t, sMacroName, parsePercentStringList( new Tokenizer( sConfig ), true ) );
		  		break;
		  	case STRING_OR_CHOICE:
		  		ret = new ChoiceGUIT( t, sMacroName, parsePercentStringList( new Tokenizer( sConfig ), false ) );
		  		break;
		  	case FLOAT:
		  	case INTEGER:
		  		ret = new NumericGUIT( t, sMacroName );
		  		break;
		  	case PASSWORD:
		  		ret = new PasswordGUIT( t, sMacroName );
		  		break;
		  	case TEXT_EDIT:
		  		ret = new TextAreaGUIT( t, sMacroName );
		  		break;
		  	default:
	            ret = new TextGUIT( t, sMacroName );
		  	}
		  	
		  	if ( sLabel != null )
		  	    ret.setCaption( sLabel );
		  	if ( sHint != null )
		  	    ret.setHint( sHint );
			if ( sMinValue != null )
			    ret.setMinValue( sMinValue );
			if ( sUnits != null )
			    ret.setUnits( sUnits );
			if ( sParent != null )
			    ret.setParent( sParent );
			// Optional can only be turned on here; false leaves the default.
			if ( bOptional )
			    ret.setOptional( bOptional );
	  	} // try
	  	catch ( NoSuchElementException e )
	  	{
	  		throw new GUILinesException( e );
	  	}
	  	
	  	return ret;
	} // create
	
	/**
	 * Map a type name to its TypeName; unknown names give TEXT, null gives null.
	 * @param sType The type name
	 * @return The corresponding TypeName
	 */
	public static TypeName determineType( final String sType )
	{
		TypeName t = null;
	    try
	    {
		  // valueOf is case sensitive and needs the exact constant name; any other string falls
		  // back to TEXT.
		  t = TypeName.valueOf( sType );
	    } // try
	    catch( IllegalArgumentException e )
	    {
	    	t = TypeName.TEXT;
	    } // catch
		catch( NullPointerException e )
		{
			t = null;
		} // catch
	    return t;
	} // determineType
	
} // class DefaultGUITypeFactory
