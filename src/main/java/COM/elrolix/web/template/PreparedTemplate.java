/*
 * Holds a parsed fragment tree and its environment and renders it in one of two ways. It can write
 * text directly by passing the output buffer, scope resolver and context to the root fragment. It
 * can also emit the source of a JavaScript function that builds the same text from a map.
 */
package COM.elrolix.web.template;

public class PreparedTemplate
{
    private final Fragment root;
    private final Environment environment;

    PreparedTemplate( Fragment root, Environment env )
    {
        this.root = root;
        this.environment = env;
    }

    public void process( StringBuffer sbOut, ScopeResolver resolver, ContextInfo ctx ) throws TemplateException
    {
        root.process( sbOut, resolver, ctx );
    }

    /**
     * Converts this template into JavaScript.
     * The resulting code represents a function that takes a parameter "map" and returns the resulting expanded text.
     */
    public void toJScript( StringBuffer sb ) throws TemplateException
    {
        // Starts from an empty ContextInfo.
        toJScript( sb, new ContextInfo() );
    }

    public void toJScript( StringBuffer sbOut, ContextInfo ctx ) throws TemplateException
    {
        // Helpers come before the body code that calls them. $EscapeHTML replaces quote,
        // apostrophe, angle brackets and ampersand with entities. $Test treats a value as true
        // when it is a non-object truthy value, has a positive length, or has at least one
        // enumerable key.
        sbOut.append( "function (map) \n{ \n" );
        sbOut.append( "var $ToString = function (o) { return (o && o.toString) ? o.toString() : o; };\n" );
        sbOut.append( "var $EscapeHTML = function (o) { return o ? o.replace(/\"|'|>|<|&/g, function ($0, $1) { \r\n" );
        sbOut.append( "switch ($0) {\r\n" );
        sbOut.append( "case '\"': return '&quot;';\r\n" );
        sbOut.append( "case '\\'': return '&#39;';\r\n" );
        sbOut.append( "case '<': return '&lt;';\r\n" );
        sbOut.append( "case '>': return '&gt;';\r\n" );
        sbOut.append( "case '&': return '&amp;';\r\n" );
        sbOut.append( "} }) : o; };\r\n" );
        sbOut.append( "var $Test = function (o) { return (o && (typeof o != 'object' || ((o.length != undefined && o.length > 0) || function (obj) { var c = 0; for (i in obj) c++; return c; } (o) > 0))); };\r\n" );
        // "with (map)" lets bare variable names in the generated code resolve as map properties.
        // The fragments append to s, which is returned after the block.
        sbOut.append( "var s = ''; \nwith (map) {\n" );
        root.toJScript( sbOut, ctx );
        sbOut.append( "}\nreturn s;\n}" );
    }

    public Environment getEnvironment()
    {
        return environment;
    }
}
