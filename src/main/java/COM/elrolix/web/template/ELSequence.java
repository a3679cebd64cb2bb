package COM.elrolix.web.template;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds a template value as an ordered list of plain-text pieces and parsed expressions, in the
 * order they appear in the source text.
 */
public class ELSequence implements IELResolvable
{
	/**
	 * A literal run of template text; resolving it returns the text unchanged, with no expression
	 * evaluation.
	 */
	public static class TextSequence implements IELResolvable
	{
		private final CharSequence chseq;
		private static final Pattern ESCAPE_CHARS_PATTERN = Pattern.compile("[\\t\\r\\n'\\\\]");
		
		public TextSequence(CharSequence s)
		{
			this.chseq = s;
		}
		
		public Object resolve(ScopeReader scr) throws TemplateException
		{
			return chseq.toString();
		}
		
		/**
		 * Wraps the text in single quotes and escapes tab, CR, LF, quote and backslash so it can be
		 * emitted as a JavaScript string literal; for example it's a becomes 'it\'s'.
		 */
		public static String escapeJS(CharSequence chseq)
		{
			final StringBuffer sbOut = new StringBuffer();
			final Matcher m = ESCAPE_CHARS_PATTERN.matcher(chseq);
			
			sbOut.append('\'');
			
			while(m.find())
			{
				switch(m.group().charAt(0))
				{
					case '\t':
						// The replacement string is itself parsed by appendReplacement, so four
						// backslashes here yield one literal backslash in the output.
						m.appendReplacement(sbOut, "\\\\t");
						break;
					case '\n':
						m.appendReplacement(sbOut, "\\\\n");
						break;
					case '\r':
						m.appendReplacement(sbOut, "\\\\r");
						break;
					case '\'':
						m.appendReplacement(sbOut, "\\\\'");
						break;
					case '\\':
						m.appendReplacement(sbOut, "\\\\\\\\");
						break;
					// Unreachable while the switch covers every character in ESCAPE_CHARS_PATTERN;
					// adding a character to the pattern without a case here lands in this branch.
					default:
						throw new IllegalStateException("Encountered unrecognized character in escape set: " + 
								m.group().charAt(0) + ", object: " + chseq + ", at offset: " + m.start());
				}
			}
			
			m.appendTail(sbOut);
			sbOut.append('\'');
			
			return sbOut.toString();
		}
		
		public String toString()
		{
			return chseq.toString();
		}
		
		public String toJString()
		{	
			return escapeJS(chseq);
		}
	}
	
	private final ArrayList<IELResolvable> elements = new ArrayList<IELResolvable>();
	
	/**
	 * Create a new character sequence that can be synthesized from some combination of plain
	 * text and Expression Language "executable"
	 * @param chseqValue - the text from which an ELSequence will be created, i.e. &quot;some_text ${ el_expr }some_more_text${ el_expr2 }&quot;
	 * @param env - the environment supplying the EL pattern
	 */
	public ELSequence(final CharSequence chseqValue, final Environment env) throws TemplateException
	{
		// Group 1 of the environment pattern must capture the expression body between the
		// delimiters.
		final Matcher m = env.getELPattern().matcher(chseqValue);
		int nLast = 0;
		
		try
		{
			// Loop through all expressions in the outer text, carving out
			// text fragments, and interpreting actual expressions
			while(m.find())
			{
				final Expression expr = new Expression(m.group(1));
			
				// A value that is exactly one expression keeps only that Expression, so resolve
				// returns its raw object rather than a string.
				if(m.start() == 0 && m.end() == chseqValue.length())
				{
					elements.add(expr);
					return;
				}
				else
				{
					// Text between the previous match and this one; it may be empty for adjacent
					// expressions, which still adds an empty text element.
					elements.add(new TextSequence(chseqValue.subSequence(nLast, m.start())));
					elements.add(expr);
					nLast = m.end();
				}
			}
			
			// Trailing text after the last expression; an empty input adds nothing and leaves the
			// list empty.
			if(nLast < chseqValue.length())
			{
				elements.add(new TextSequence(chseqValue.subSequence(nLast, chseqValue.length())));
			}
		}
		catch(NullPointerException ex)
		{
			// m.start() reports the offset of the last match attempted.
			throw new TemplateException("Null value encountered parsing EL at offset " + m.start() + ": '" + chseqValue + "'");
		}
	}
	
	/**
	 * Retrieve a purely textual representation of this EL sequence, if it contains no EL, otherwise, throw a TemplateException.
	 * If EL is contained in this sequence, throw an exception.
	 * @return the pure textual representation of this text sequence (i.e., purely "text" elements are concatenated
	 *         with no EL).
	 * @throws TemplateException
	 */
	public String text() throws TemplateException
	{
		StringBuffer sb = new StringBuffer();
		
		for(IELResolvable r: this.elements)
		{
			if(r instanceof TextSequence)
			{
				sb.append(r.toString());
			}
			else
			{
				throw new TemplateException("This character sequence contains EL expressions");
			}
		}
		
		return sb.toString();
	}
	
	public Object resolve(ScopeReader scr) throws TemplateException
	{
		// A single element returns its resolved value uncoerced, so a lone expression may yield a
		// number, boolean or null.
		if(elements.size() == 1)
		{
			return elements.get(0).resolve(scr);
		}
		else
		{
			final StringBuffer sb = new StringBuffer();
			
			for(IELResolvable r: elements)
			{
				// Concatenation turns a null resolved value into the text "null".
				sb.append(r.resolve(scr));
			}
			
			return sb.toString();
		}
	}
	
	public String toJString()
	{
		if(elements.size() == 1)
		{
			// A single element emits its own script with no $ToString wrapping.
			return elements.get(0).toJString();
		}
		else if(elements.isEmpty())
		{
			// No elements means the input text was empty.
			return "undefined";
		}
		else
		{
			final StringBuffer sb = new StringBuffer();
			
			for(IELResolvable r: elements)
			{
				// Each piece is wrapped in $ToString and joined with '+', so the whole result is
				// string concatenation; for example two pieces give $ToString(a)+$ToString(b).
				sb.append("+$ToString(");
				sb.append(r.toJString());
				sb.append(')');
			}
			
			// Drop the leading '+'
			if(sb.length() > 0)
			{
				sb.deleteCharAt(0);
			}
			
			return sb.toString();
		}
	}
	
	public String toString()
	{
		final StringBuffer sb = new StringBuffer();
		
		for(IELResolvable r: elements)
		{
			sb.append(r.toString());
		}
		
		return sb.toString();
	}
}
