package COM.elrolix.utility.gui;

import COM.elrolix.utility.FMEParsableTextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public abstract class AbstractGUITypeFactory implements IGUITypeFactory
{
    /**
     * The struct to use as an instance for the option list.
     */
    private static class ListableOption implements IListableOption
    {    
        /**
         * Caption equals key when built with one argument.
         */
        public final String key;
        public final String caption;
        
        public ListableOption( final String sKey )
        {
            this( sKey, sKey );
        }
        
        public ListableOption( final String sKey, final String sCaption )
        {
            key = sKey;
            caption = sCaption;
        }
        
        public String getKey()
        {
            return key;
        }
        
        public String getCaption()
        {
            return caption;
        }

    } // class ListableOption

    
    /**
     * Convenience tokenizer.
     */
    protected class Tokenizer
    {
        private final String string_;
        
        private final char delim;
        
        /**
         * Starts at -1 so the first token begins at index 0; after the last token it equals the
         * string length, which ends hasMoreTokens.
         */
        private int index; // last index of a token
        
        private char chlast; // remember last delimiter char
        
        /**
         * Class constructor initializing the string and setting the (default) delimiter char. 
         * @param s The string to tokenize through.
         * @param cDelim The default delimiter char.
         */
        public Tokenizer( final String s, final char cDelim )
        {
            string_ = s;
            index = -1;
            delim = cDelim;
        }
        
        /**
         * Class constructor initializing the string and setting a space (' ') as the (default) delimiter char. 
         * @param s The string to tokenize through.
         */
        public Tokenizer( final String s )
        {
            this( s, ' ' );
        }
        
        /**
         * Get the next token (until the default delimiter character).
         * @return The remainder of the string until the first occurrence of the delimiter. 
         */
        public CharSequence nextToken()
        throws NoSuchElementException
        {
            return nextToken( delim );
        }
            
        public CharSequence nextToken( char c )
        throws NoSuchElementException
        {
            // A token ends before the next delimiter or at the end of the string; the delimiter
            // itself is consumed, so "a b" yields "a", then "b".
            final int len = string_.length();
            
            // Before we start, check if we still can start
            if ( index + 1 < len )
            {
                final int n = string_.indexOf( c, index + 1 );
                final int last = index;
                // With no delimiter left, the whole rest is returned and index moves to the end,
                // e.g. "a b" after "a" has index 1, returns "b" and sets index to 3.
                index = ( n == -1 ) ? len : n;
                // Recorded even when no delimiter was found, so lastDelim after the last token
                // reports the delimiter asked for, not one present in the text.
                chlast = c;
                return string_.subSequence( last + 1, index );
            } // if

            throw new NoSuchElementException();
        } // nextToken
        
        /**
         * Splits at whichever of the given delimiters comes first; e.g. in "a,b%c" with '%' and
         * ',' the first token is "a" and lastDelim is ','.
         */
        public CharSequence nextToken( char[] vcDelim )
        throws NoSuchElementException
        {
            final int len = string_.length();
            
            // Before we start, check if we still can start
            if ( index + 1 < len )
            {
                // try to find the delimiter char that is closest to the current index
                final ArrayList<Integer> idc = new ArrayList<Integer>( vcDelim.length );
                
                for ( int c = 0; c < vcDelim.length; c++ )
                {
                    final int j = string_.indexOf( vcDelim[ c ], index + 1 );
                    if ( j != -1 )
                    {
                        idc.add( j );
                    } // if
                } // for 
                
                final Integer[] vidc = idc.toArray( new Integer[ 0 ] );
                
                // sort indexes on delim chars in ascending order
                Arrays.sort( vidc );
                
                final int last = index;
                
                int n;
                
                // chlast is only updated when a delimiter was found; otherwise it keeps the
                // previous value.
                if ( vidc.length > 0 )
                {
                    chlast = string_.charAt( vidc[ 0 ] );
                    n = vidc[ 0 ];
                } // if
                else
                {
                    n = -1;
                } // else
                
                index = ( n == -1 ) ? len : n;
                return string_.subSequence( last + 1, index );
            } // if

            throw new NoSuchElementException();
        } // nextToken
        
        /**
         * Asserts whether there is more to tokenize.
         * @return true If there is more to tokenize.
         */
        public boolean hasMoreTokens()
        {
            return index + 1 < string_.length();
        }
        
        /**
         * Get the index of the last delimiter found.
         * @return The index of the last delimiter found.
         */
        public int getIndex()
        {
            return index;
        }
        
        /**
         * Peek at the character following the last delimiter.
         * @return The character following the last delimiter.
         */
        public char peekChar()
        {
            if ( index + 1 < string_.length() )
                return string_.charAt( index + 1 );
            throw new NoSuchElementException();
        }
        
        /**
         * Get the last delimiter character.
         * @return the last delimiter character
         */
        public char lastDelim()
        {
            return chlast;
        }
        
        /**
         * Get the rest of what has yet to be tokenized or an empty string if the end has reached.
         * @return The rest of what has yet to be tokenized or an empty string if the end has reached.
         */
        public CharSequence remainder()
        throws NoSuchElementException
        {
            // Consumes the rest; a second call, or one after the end, throws
            // NoSuchElementException.
            final int len = string_.length();
            final int last = index;
            index = string_.length(); // mark as finished
            if ( last < len )
            {
                if ( last + 1 < len )
                {
                    return string_.subSequence( last + 1, len );
                } // if
                
                // Index was on the last character, a trailing delimiter, so the remainder is
                // empty.
                return ""; // reached end
            } // if

            throw new NoSuchElementException();
        } // remainder
        
        /**
         * Get the string.
         * @return The string
         */
        public String getString()
        {
            return string_;
        } // getString
        
    } // class Tokenizer
    
        
	/** 
	 * Static array to hold the delimiter characters.
	 */
	private final static char[] PERCENT_LIST_DELIMS  = new char[] { '%', ' ' };
	
	/**
	 * Static array to hold the delimiter characters for a percent String list of key and
	 * corresponding value, labeled "aliases".
	 */
	private final static char[] PERCENT_LIST_ALIAS_DELIMS = new char[] { '%', ' ', ',' };

	/**
	 * Parse a string list of key % value pairs and return a collection of
	 * IListableOption's.
	 * 
	 * @param st tokenizer for parsing
	 * @param bAliases true if aliases are used
	 * @return the corresponding collection of key % value pairs
	 * @throws GUILinesException if the list is malformed
	 */
	protected Collection<IListableOption> parsePercentStringList( Tokenizer st, boolean bAliases )
	throws GUILinesException
	{
	      LinkedList<IListableOption> list = new LinkedList<IListableOption>();
	
	      try
	      {
			  if ( bAliases )
			  {
				  boolean bBreak = false;
				  String[] strings = new String[ 2 ];
				  char[] delims = { ',', '%' };
				  int c = 0;
		
				  do
				  {
					  // A quoted entry: the first nextToken must be empty, meaning the quote is
					  // the very next character, and the second returns the text up to the closing
					  // quote.
					  if ( st.hasMoreTokens() &&
							  st.peekChar() == '\"' )
					  {
						  if ( ! st.nextToken( '\"' ).equals( "" ) )
						  {
							  throw new GUILinesOptionListException( st.getString(), st.getIndex() );
						  } // empty check
						  // Quoted text may contain spaces, commas and percent signs since only a
						  // quote ends it.
						  strings[ c++ ] = st.nextToken( '\"' ).toString();
						  if ( st.hasMoreTokens() )
						  {
							  if ( ! st.nextToken( PERCENT_LIST_ALIAS_DELIMS ).equals( "" ) )
							  {
								  throw new GUILinesOptionListException( st.getString(), st.getIndex() );
							  } // terminated by delim check
							  else if ( st.lastDelim() != delims[ c - 1 ] )
								  bBreak = true;
						  } // if
					  } // if
					  else if ( st.hasMoreTokens() )
					  {
						  // Entries alternate caption then key: the caption must end with ',' and
						  // the key with '%'; any other delimiter stops the list after this entry.
						  strings[ c++ ] = st.nextToken( PERCENT_LIST_ALIAS_DELIMS ).toString();
						  if ( st.lastDelim() != delims[ c - 1 ] )
						  {
							  bBreak = true;
						  } // if
					  } // if
		
					  if ( c >= 2 )
					  {
						  // Stored as key strings[1] and caption strings[0], after decoding, e.g.
						  // "Yes,Y%No,N" gives key "Y" caption "Yes" and key "N" caption "No".
						  list.add( new ListableOption( FMEParsableTextUtil.FMEParsableTextDecode( strings[ 1 ] ),
								                        FMEParsableTextUtil.FMEParsableTextDecode( strings[ 0 ] ) ) );
						  c = 0;
					  } // if
					  
				  } while ( ! bBreak && st.hasMoreTokens() );
			  } // if
			  else
			  {
				  do
				  {
					  if ( st.hasMoreTokens() &&
							  st.peekChar() == '\"' )
					  {
						  if ( ! st.nextToken( '\"' ).equals( "" ) )
						  {
							  throw new GUILinesOptionListException( st.getString(), st.getIndex() );
						  } // empty check
						  list.add( new ListableOption( st.nextToken( '\"' ).toString() ) ); 
						  if ( st.hasMoreTokens() )
						  {
							  if ( ! st.nextToken( PERCENT_LIST_DELIMS ).equals( "" ) )
							  {
								  throw new GUILinesOptionListException( st.getString(), st.getIndex() );
							  } // terminated by delim check
							  else if ( st.lastDelim() != '%' )
								  break;
						  } // if
					  } // if
					  else if ( st.hasMoreTokens() )
					  {
						  list.add( new ListableOption( st.nextToken( PERCENT_LIST_DELIMS ).toString() ) );
						  // A space or end of text ends the list; only '%' continues it, e.g.
						  // "A%B%C rest" yields A, B and C and leaves "rest".
						  if ( st.lastDelim() != '%' )
						  {
							  break;
						  } // if
					  } // if
				  } while ( st.hasMoreTokens() );
			  } // else
		  } // try
	      catch ( StringIndexOutOfBoundsException | NoSuchElementException e )
	      {
	    	  // NoSuchElementException is raised when a quote starts the list too close to the end,
	    	  // e.g. a quote as the last character.
	    	  throw new GUILinesException( e );
	      }
	
	      return list;
	} // parsePercentStringList
    
    
	public abstract IGUIType create( String sGUILine )
	throws GUILinesException;
	
} // class AbstractGUITypeFactory
