/*
 * TemplateException tied to the template element where it arose; its message ends with that
 * element's identification path.
 */
package COM.elrolix.web.template;

public class TemplateElemException extends TemplateException
{
    private static final long serialVersionUID = 1489882190202075632L;

    public final TemplateElement element;

    public TemplateElemException( String sMsg, TemplateElement elem )
    {
        super( sMsg );
        this.element=elem;
    }

    public TemplateElemException( String sMsg, Exception ex, TemplateElement elem )
    {
        super( sMsg, ex );
        this.element=elem;
    }

    @Override
    public String getMessage()
    {
        // E.g. "var is a required attribute for the set tag - path: " followed by the path;
        // element must not be null.
        return super.getMessage()+" - path: "+element.getIdentificationPath();
    }
}
