/*
 * Base class for tags. It stores the qualified name, an optional body fragment, and attributes
 * parsed into expression sequences once at construction. process resolves those attributes against
 * the current scope and then calls the four-argument hook that subclasses override; the default
 * hook writes nothing. Bodies are not rendered automatically: a subclass calls processBody or
 * toBodyJScript itself.
 */
package COM.elrolix.web.template;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public abstract class Tag extends TemplateElement
{
    protected final Fragment body;
    protected final QTagName name;
    /**
     * One parsed expression sequence per raw attribute, keyed by attribute name.
     */
    protected final Map<String,ELSequence> metattributes=new HashMap<String,ELSequence>();
    
    protected Tag( Environment env, QTagName name, Map<String,String> hsAttribs ) throws TemplateException
    {
        this( env, name, hsAttribs, null );
    }
    
    protected Tag( Environment env, QTagName name, Map<String,String> hsAttribs, Fragment frgBody ) throws TemplateException
    {
        super( env );
        this.name=name;
        if( hsAttribs != null )
            for( Map.Entry<String, String> ent : hsAttribs.entrySet() )
                metattributes.put( ent.getKey(), new ELSequence( ent.getValue(), env ) );
        this.body=frgBody;
        // Linking the body back to this tag lets parent-chain walks such as getParentTag and
        // getIdentificationPath reach it.
        if( this.body != null ) body.parent = this;
    }
    
    public void parseBody() throws TemplateException
    {
        // Requires a body; call only when hasBody is true.
        body.parse( name );
    }

    protected Map<String,Object> resolveAttributes( ScopeResolver resolver ) throws TemplateException
    {
        // A Hashtable rejects null values, which is why null results are filtered out before put.
        Hashtable<String,Object> attributes=new Hashtable<String,Object>();
        Object obj;
        for( Map.Entry<String, ELSequence> ent : metattributes.entrySet() )
        {
           // Resolved afresh on every process call, so attribute values follow the current scope.
           obj = ent.getValue().resolve( resolver );
           if( obj != null )
               attributes.put( ent.getKey(), obj );
        }
        return attributes;
    }
    
    @Override
    protected void process( StringBuffer sbOut, ScopeResolver scr, ContextInfo ctx ) throws TemplateException
    {
        process( sbOut, scr, resolveAttributes( scr ), ctx );
    }

    protected void process( StringBuffer sbOut, ScopeResolver scr, Map<String, Object> attributes, ContextInfo ctx ) throws TemplateException
    {
    }
    
    public Tag getParentTag()
    {
        TemplateElement elem;
        // Climbs past non-Tag ancestors and stops at the first Tag, or at null when there is none.
        for( elem=this.parent; elem != null && !(elem instanceof Tag); elem=elem.parent );
        if( elem != null && elem instanceof Tag )
            return (Tag)elem;
        return null;
    }
    
    protected void toBodyJScript( StringBuffer sbOut, ContextInfo ctx ) throws TemplateException
    {
        body.toJScript( sbOut, ctx );
    }
    
    protected void processBody( StringBuffer sbOut, ScopeResolver scr, ContextInfo ctx ) throws TemplateException
    {
        body.process( sbOut, scr, ctx );
    }
    
    public String namespace()
    {
        return name.namespace;
    }
    
    public boolean hasBody()
    {
        return body != null;
    }
    
    @Override
    public int getUnparsedLength()
    {
        // Tags without a body report length 0.
        return hasBody() ? body.getUnparsedLength() : 0;
    }
    
    /**
     * Unlike getUnparsedLength, this and getOutsideExtent require a body.
     */
    public int getBodyLength()
    {
        return body.getUnparsedLength();
    }
    
    public int getOutsideExtent()
    {
        return body.getExtent();
    }
    
    @Override
    public String getIdentification()
    {
        return name.toString();
    }
    
    @Override
    public String toString()
    {
        return getIdentificationPath() + " [" + metattributes + "]";
    }
}
