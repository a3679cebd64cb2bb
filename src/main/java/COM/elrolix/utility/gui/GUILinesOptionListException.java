package COM.elrolix.utility.gui;

public class GUILinesOptionListException extends GUILinesException
{
	private static final long serialVersionUID = -3678171476121789955L;
	
	private final int pos;
	private final String string;

	/**
	 * Constructor with the list and the position.
	 * @param sList The list.
	 * @param nPos The position.
	 */
	public GUILinesOptionListException( final String sList, final int nPos )
	{
		// nPos is the tokenizer index at failure, the last delimiter position, not necessarily
		// where the bad text starts.
		super( "Malformed percentage string list syntax starting at index " + nPos );
		pos = nPos;
		string = sList;
	}

	/**
	 * Constructor with a message, the list and the position.
	 * @param sMsg The message.
	 * @param sList The list.
	 * @param nPos The position.
	 */
	public GUILinesOptionListException( final String sMsg, final String sList, final int nPos )
	{
		// The index is added to the message, e.g. "Bad list - index 12".
		super( sMsg + " - index " + nPos ); 
		pos = nPos;
		string = sList;
	}
	
	/**
	 * Get the position.
	 * 
	 * @return the position
	 */
	public int getPos()
	{
		return pos;
	} // getPos
	
	/**
	 * Get the string.
	 * 
	 * @return the string
	 */
	public String getString()
	{
		return string;
	} // getString
	
}
