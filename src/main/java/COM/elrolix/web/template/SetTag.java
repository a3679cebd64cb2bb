/*
 * Tag that assigns or clears a variable in the Root scope when rendered, and emits the matching
 * JavaScript assignment.
 */
package COM.elrolix.web.template;

import java.util.Map;

public class SetTag extends Tag
{
    public SetTag( Environment env, QTagName name, Map<String,String> hsAttribs ) throws TemplateException
    {
        super( env, name, hsAttribs );
        // Checked at construction so a missing var fails while the template is parsed rather than
        // when it is rendered.
        if( !hsAttribs.containsKey( "var" ) )
            throw new TemplateElemException( "var is a required attribute for the set tag", this );
    }

    @Override
    protected void process( StringBuffer sbOut, ScopeResolver scr, Map<String, Object> attributes, ContextInfo ctx ) throws TemplateException
    {
            // resolveAttributes drops null results, so a value that resolves to null removes the
            // variable instead of storing null.
            if( attributes.containsKey( "value" ) )
                scr.storeVal( (String)attributes.get("var"), ScopeReader.Scope.Root, attributes.get("value") );
            else
                scr.removeVal( (String)attributes.get("var"), ScopeReader.Scope.Root );
    }

    @Override
    protected void toJScript( StringBuffer sbOut, ContextInfo ctx ) throws TemplateException
    {
        // Without a value attribute the generated code assigns undefined, mirroring the removal
        // done in process.
        ELSequence seq=metattributes.containsKey( "value" ) ? metattributes.get( "value" ) : null;
        sbOut.append( metattributes.get( "var" )+" = "+(seq==null ? "undefined" : seq.toJString()) );
        sbOut.append( ';' );
    }
}
