/*
 * Literal template text that may embed expressions, parsed once into an expression sequence. When
 * rendered it appends the sequence resolved against the scope; in JavaScript it emits code
 * appending the sequence's expression to s.
 */
package COM.elrolix.web.template;

public class TextElem extends TemplateElement
{
    private final CharSequence m_chseq;
    private final ELSequence m_sequence;

    public TextElem( Environment env, CharSequence chseq ) throws TemplateException
    {
        super( env );
        m_chseq=chseq;
        m_sequence = new ELSequence( chseq, env );
    }
    
    @Override
    protected void process( StringBuffer sbOut, ScopeResolver scr, ContextInfo ctx ) throws TemplateException
    {
        sbOut.append( m_sequence.resolve( scr ) );
    }
    
    @Override
    public int getUnparsedLength()
    {
        // Length of the raw source text, not of the rendered result.
        return m_chseq.length();
    }
    
    @Override
    public String getIdentification()
    {
        return "text";
    }

    @Override
    public String toString()
    {
        return m_chseq.toString();
    }
    
    @Override
    protected void toJScript( StringBuffer sbOut, ContextInfo ctx ) throws TemplateException
    {
        // Relies on the variable s declared by PreparedTemplate.toJScript.
        sbOut.append( "s += "+m_sequence.toJString()+";" );
    }
}
