/*
 * Checked exception for template parse and render failures, with an optional cause.
 */
package COM.elrolix.web.template;

public class TemplateException extends Exception
{
    private static final long serialVersionUID = -4596146980428981277L;

    public TemplateException( String sMsg )
    {
        super( sMsg );
    }

    public TemplateException( String sMsg, Exception ex )
    {
        super( sMsg, ex );
    }
}
