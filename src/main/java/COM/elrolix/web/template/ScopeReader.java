/*
 * Read side of variable scopes: listing names and looking up keys, each narrowed by a Scope value.
 * The overloads without a scope default to Find. How each Scope is interpreted is left to
 * subclasses.
 */
package COM.elrolix.web.template;

import java.util.Enumeration;

public abstract class ScopeReader
{
    public enum Scope
    {
        Immediate,
        Parent,
        Root,
        Find
    }

    public Enumeration<String> names()
    {
        return names( Scope.Find );
    }

    public abstract Enumeration<String> names( Scope scope );

    public Object scopeResolve( String sKey ) throws TemplateException
    {
        return scopeResolve( sKey, Scope.Find );
    }
    
    public abstract Object scopeResolve( String sKey, Scope scope ) throws TemplateException;
}
