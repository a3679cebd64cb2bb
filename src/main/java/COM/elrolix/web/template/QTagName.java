/*
 * Immutable namespace-qualified tag name whose equality and hash use both parts, so it can serve
 * as a map key.
 */
package COM.elrolix.web.template;

public class QTagName
{
    public final String namespace;
    public final String tag;
    
    public QTagName( String sNamespace, String sTag )
    {
        namespace=sNamespace;
        tag=sTag;
    }

    /**
     * Both arguments must be non-null, since equals is called on them.
     */
    public boolean isEquivalent( String sNamespace, String sTag )
    {
        return sNamespace.equals( namespace ) && sTag.equals( tag );
    }

    @Override
    public boolean equals( Object o )
    {
        // Equal only to another QTagName whose namespace and tag both match.
        if( o instanceof QTagName )
            return namespace.equals( ((QTagName)o).namespace ) && tag.equals( ((QTagName)o).tag );
        return false;
    }
    
    /**
     * Keeps this namespace and swaps the tag, e.g. c:if with "set" gives c:set.
     */
    public QTagName create( String sTag )
    {
        return new QTagName( namespace, sTag );
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = 47 * hash + (this.namespace != null ? this.namespace.hashCode() : 0);
        hash = 47 * hash + (this.tag != null ? this.tag.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString()
    {
        // Renders as "namespace:tag".
        return namespace + ":" + tag;
    }
}
