/*
 * Drives one template render. Variables go into a map, together with an optional request, parent
 * element, base path and source file. Each process call renders the prepared template into a new
 * buffer, which getOutputBuffer and toString then expose.
 */
package COM.elrolix.web.template;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TemplateProcessor
{
    /**
     * Replaced on each process call, so a buffer taken earlier keeps the earlier output.
     */
    private StringBuffer m_sbOut=new StringBuffer();
    private HttpServletRequest m_req;
    private TemplateElement m_parent;
    private final Map<String,Object> m_map = new HashMap<String,Object>();
    private final PreparedTemplate template;
    private String m_basePath = ".";
    private File m_srcFile;

    public TemplateProcessor( PreparedTemplate prepTempl )
    {
        template = prepTempl;
    }

    public void clearMap()
    {
        // Also forgets the request, so a later process call runs without it.
        m_req=null;
        m_map.clear();
    }

    public void assign( String sName, Object obj )
    {
        // A repeated name replaces the earlier value.
        m_map.put( sName, obj );
    }

    public void include( Map<String,Object> map )
    {
        m_map.putAll( map );
    }

    public void setRequest( HttpServletRequest request )
    {
        m_req=request;
    }

    public void process() throws TemplateException
    {
        m_sbOut = new StringBuffer();

        MapScopeResolver resolver;
        if( m_req != null )
            resolver = new MapScopeResolver( m_map, m_req );
        else
            resolver = new MapScopeResolver( m_map );

        // This overload does not pass the source file into the context; the resolver-based
        // overload does.
        template.process( m_sbOut, resolver, new ContextInfo( m_parent, m_basePath ) );
    }

    public void process( ScopeResolver resolver ) throws TemplateException
    {
        m_sbOut = new StringBuffer();

        // The caller's resolver is wrapped, and the assigned map values are imported into the
        // wrapping layer.
        HierarchicalScopeResolver layered = new HierarchicalScopeResolver( resolver );
        layered.importMap( m_map );
        template.process( m_sbOut, layered, new ContextInfo( m_parent, m_basePath, m_srcFile ) );
    }
    
    public StringBuffer getOutputBuffer()
    {
        return m_sbOut;
    }

    @Override
    public String toString()
    {
        return m_sbOut.toString();
    }

    public void setParentElement( TemplateElement elem )
    {
        m_parent=elem;
    }

    public void setSourceFile( File fSrc )
    {
        m_srcFile=fSrc;
    }
    
    public void setBasePath( String sBasePath )
    {
        m_basePath=sBasePath;
    }
}
