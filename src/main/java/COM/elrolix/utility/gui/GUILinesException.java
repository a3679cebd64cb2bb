package COM.elrolix.utility.gui;

/**
 * Thrown when a GUI line or parameter definition cannot be parsed; callers get the underlying
 * cause when wrapped.
 */
public class GUILinesException extends Exception
{
	private static final long serialVersionUID = -3841417848867235751L;

	/**
	 * Constructor
	 */
	public GUILinesException()
	{
		super();
	}

	/**
	 * Constructor with a message and a cause.
	 * @param sMsg The message.
	 * @param t The throwable.
	 */
	public GUILinesException( String sMsg, Throwable t )
	{
		super( sMsg, t );
	}

	/**
	 * Constructor with a message.
	 * @param sMsg The message.
	 */
	public GUILinesException( String sMsg )
	{
		super( sMsg );
	}
	
	/**
	 * Constructor with a cause.
	 * @param t The throwable.
	 */
	public GUILinesException( Throwable t )
	{
		super( t );
	}
	
}
