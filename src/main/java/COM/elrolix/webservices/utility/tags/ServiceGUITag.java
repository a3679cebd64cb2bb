package COM.elrolix.webservices.utility.tags;

import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.IFMEWorkspace;
import COM.elrolix.utility.gui.GUILinesException;
import COM.elrolix.utility.gui.GUITypesHelper;
import COM.elrolix.utility.gui.HTMLGUITypeFormatter;
import COM.elrolix.utility.gui.IGUITypeFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag to automatically generate user input choices for a FMEService
 */
public class ServiceGUITag extends SimpleTagSupport implements DynamicAttributes {

    private final IGUITypeFactory factory = GUITypesHelper.createDefaultFactory();

    private final HTMLGUITypeFormatter formatter = new HTMLGUITypeFormatter();

    private IFMEService  service;

    private IFMEWorkspace workspace;

    private String getWorkspaceCategoryName() {
        // For example, a service named "buffer" reads its saved values from the category
        // "buffer_FMEUSERPROPDATA".
        return service.getName() + '_' + "FMEUSERPROPDATA";
    }

    /**
     * Generate default values for the fields on the form.
     * The basic priority on defaults is:
     * 1. Value in the request (i.e. a user-originated default)
     * 2. Value in the workspace-specific user data.
     * @param base   The FME Server service definition: used to determine parameters
     * @param acc  	 The parameter accessor for a particular workspace/service
     * @param request 	The request, used to obtain request-value defaults.
     * @return the default values
     */
    private Map<String, String> generateDefaults(IFMEPropertyAccessor base, IFMEPropertyAccessor acc, ServletRequest request) {
        Map<String, String> map = new HashMap<String, String>();

        final String sWorkspaceCategory = getWorkspaceCategoryName();
        final Set<String> accNames = acc.getAllPropertyNames(sWorkspaceCategory);
        // Request parameters carry the form prefix, so lookups must add it; a null prefix is
        // treated as none.
        String sPrefix = formatter.getNamePrefix();
        if (sPrefix == null)
        	sPrefix = "";
        
        // Only names in the service schema get defaults; extra workspace properties or request
        // parameters are ignored.
        for (String name : base.getAllPropertyNames("FMEUSERPROPSCHEMA")) {
        	// A request value wins even when empty, so a submitted blank field overrides the
        	// stored workspace value.
        	final String sReqProp = request.getParameter(sPrefix + name);
        	if (sReqProp != null)
        		map.put(name, sReqProp);
        	else if (accNames.contains(name))
        		map.put(name, acc.getProperty(sWorkspaceCategory, name));
        }
        
        return map;
    }

    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.SimpleTagSupport#doTag()
     */
    public void doTag() throws JspException, IOException {
        try {
            // Both service and workspace must be set before the tag runs; a missing one throws
            // NullPointerException, which is not wrapped here.
            String text = formatter.toNative(factory, 
            		service.getPropertyAccessor(), 
            		"FMEUSERPROPSCHEMA",
            		generateDefaults(service.getPropertyAccessor(), workspace.getPropertyAccessor(),
            				((PageContext)getJspContext()).getRequest())
            		);
            getJspContext().getOut().append(text);
        } catch (GUILinesException e) {
            throw new JspException(e);
        } catch (ClassCastException e) {
            throw new JspException("This tag only works within a JSP page context", e);
        }
    }

    /**
     * Sets the service for which to render the GUI.
     * @param service  the service
     */
    public void setService(IFMEService service) {
       this.service = service;
    }

    /**
     * Sets the workspace for which to render the GUI.
     * @param workspace  the workspace
     */
    public void setWorkspace(IFMEWorkspace workspace) {
       this.workspace = workspace;
    }

    /**
     * Sets the prefix to use for all field names on the form
     * @param prefix  the prefix
     */
    public void setPrefix(String prefix) {
        // Prefix, required class and input width live on the formatter, so they must be set before
        // doTag renders.
        formatter.setNamePrefix(prefix);
    }

    /**
     * Sets the CSS class for all required fields
     * @param sCssClass   the class name
     */
    public void setRequiredClass(String sCssClass) {
        formatter.setRequiredClass(sCssClass);
    }
    
    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.DynamicAttributes#setDynamicAttribute(java.lang.String, java.lang.String, java.lang.Object)
     */
    public void setDynamicAttribute(String ns, String name, Object value) throws JspException {
    	// A null value becomes empty text, which then fails integer parsing for input-width with
    	// NumberFormatException.
    	if (value == null)
    		value = "";  //Treat null values as empty
    	// input-width is the only dynamic attribute accepted, matched ignoring case; any other
    	// name fails the page.
    	if (name.equalsIgnoreCase("input-width"))
            formatter.setInputWidth(Integer.parseInt(value.toString()));
    	else
    		throw new JspException("Unknown attribute '" + name + "'");
    }

}
