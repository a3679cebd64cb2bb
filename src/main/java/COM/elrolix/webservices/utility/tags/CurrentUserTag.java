package COM.elrolix.webservices.utility.tags;

import COM.elrolix.webservices.security.FMEServerUser;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag to set current FME Server user object, and optionally only show body content if there is a user
 */
public class CurrentUserTag extends SimpleTagSupport {
    private String name;
    /**
     * Defaults to true, so the body is hidden when nobody is logged in unless skip is set to
     * false.
     */
    private boolean skip = true;

    @Override
    public void doTag() throws JspException {
        try {
            JspContext ctx = getJspContext();
            JspWriter out = ctx.getOut();
            
            // The cast fails outside a JSP page context and is reported as a JspException below.
            HttpServletRequest request = (HttpServletRequest) ((PageContext) ctx).getRequest();
            // Passing false means no session is created just to look for a user; a request without
            // one yields no user.
            FMEServerUser user = FMEServerUser.getCurrentUser(request.getSession(false));
            // The attribute is only set when a user exists, so a stale value under this name is
            // not cleared here.
            if (user != null)
                ctx.setAttribute(name, user);
            
            //Skip by default; a tag without a body only sets the attribute
            if ((user != null || !skip) && getJspBody() != null)
                getJspBody().invoke(out);
        } catch (IOException ex) {
            throw new JspException(ex);
        } catch (ClassCastException ex) {
            throw new JspException("This tag may only be used within JSP servlet pages", ex);
        }
    }

    public void setName(String sName) {
        name = sName;
    }
    
    /** Set whether or not to skip printing tag body when there is no logged in user */
    public void setSkip(boolean shouldSkip) {
        skip = shouldSkip;
    }
}
