package COM.elrolix.web.template;

import java.util.Hashtable;

public abstract class TemplateElement
{
    protected final Environment environment;
    protected TemplateElement parent;

    public TemplateElement( Environment env )
    {
        this.environment=env;
    }

    protected final ELSequence parseELSequence( CharSequence chseqValue ) throws TemplateException
    {
        return new ELSequence( chseqValue, environment );
    }

    /**
     * Output processed result.
     */
    protected abstract void process( StringBuffer sbOut, ScopeResolver scr, ContextInfo ctx ) throws TemplateException;
    
    /**
     * Walks up from this element to the first ancestor factory for the namespace that returns a
     * non-null tag, then falls back to the environment's factory.
     */
    protected final Tag findAndCreateTag( String sNamespace, String sTagName, Hashtable<String,String> hsAttribs, Fragment body ) throws TemplateException
    {
        TemplateElement elem=this;
        do
        {
            if( elem instanceof ITagFactory && ((ITagFactory)elem).namespace().equals( sNamespace ) )
            {
                ITagFactory fact = (ITagFactory)elem;
                // A null body chooses the factory overload for tags without a body.
                Tag tag = body==null ? fact.createTag( sTagName, hsAttribs ) : fact.createTag( sTagName, hsAttribs, body ); 
                if( tag != null ) return tag;
            }
            elem=elem.parent;
        } while( elem != null );
        ITagFactory fact=environment.getTagFactory( sNamespace );
        return body==null ? fact.createTag( sTagName, hsAttribs ) : fact.createTag( sTagName, hsAttribs, body ); 
    }
    
    /**
     * Number of characters (UTF16 double bytes) presented by this template.
     * This may be more than the length of a processed text as the length may depend on
     * the processing.
     */
    public abstract int getUnparsedLength();
    
    public abstract String getIdentification();
    
    public String getIdentificationPath()
    {
        // Builds a path such as "text" under its ancestors, for example "x:loop/text".
        return parent==null ? getIdentification() : parent.getIdentificationPath()+"/"+getIdentification();
    }
    
    /**
     * Output JavaScript required for this item.
     */
    protected abstract void toJScript( StringBuffer sbOut, ContextInfo ctx ) throws TemplateException;
}
