/*
 * Adds writes and removals to ScopeReader. By default a store goes to the Immediate scope and a
 * removal searches with Find.
 */
package COM.elrolix.web.template;

public abstract class ScopeResolver extends ScopeReader
{
    public void storeVal( String sKey, Object oVal )
    {
        storeVal( sKey, Scope.Immediate, oVal );
    }

    public abstract void storeVal( String sKey, Scope scope, Object oVal );

    public abstract void removeVal( String sKey, Scope scope );

    public void removeVal( String sKey )
    {
        removeVal( sKey, Scope.Find );
    }
}
