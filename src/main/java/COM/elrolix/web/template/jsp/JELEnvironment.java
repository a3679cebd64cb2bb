/*
 * Configures a template environment with percent-style EL interpolation and three tag factories:
 * default, JSP core and XML. Both constructors set the optional cached template factory before
 * calling setup, so the JSP core factory is built with or without it. The addNamespace methods
 * register further factories under extra namespaces after construction.
 */
package COM.elrolix.web.template.jsp;

import COM.elrolix.web.template.CachedTemplateFactory;
import COM.elrolix.web.template.DefaultTagFactory;
import COM.elrolix.web.template.Environment;
import COM.elrolix.web.template.JSPCoreTagFactory;
import COM.elrolix.web.template.xmltags.XMLTagFactory;

/**
 * Template environment used by the JSP tags. It uses percent style EL interpolation and registers the
 * default, JSP core and XML tag factories.
 */
public class JELEnvironment extends Environment
{
	//-------------------------------------------------------------------------
	private final CachedTemplateFactory templfact;

	//-------------------------------------------------------------------------
	public JELEnvironment()
	{
		// A null cache makes setup and addNamespaceCore use the JSP core factory constructors that
		// take no cache.
		templfact = null;
		setup();
	}

	//-------------------------------------------------------------------------
	public JELEnvironment(CachedTemplateFactory templfact)
	{
		// The field is assigned before setup runs because setup reads it to choose the JSP core
		// factory constructor.
		this.templfact = templfact;
		setup();
	}

	//-------------------------------------------------------------------------
	public void addNamespaceJSTL(String ns)
	{
		addTagFactory(new DefaultTagFactory(this, ns));
	}

	//-------------------------------------------------------------------------
	public void addNamespaceCore(String ns)
	{
		addTagFactory(templfact == null ? new JSPCoreTagFactory(this, ns) : new JSPCoreTagFactory(this, ns, templfact));
	}

	//-------------------------------------------------------------------------
	private void setup()
	{
		setELPattern(InterpolateELType.Percent);

		addTagFactory(new DefaultTagFactory(this));
		addTagFactory(templfact == null ? new JSPCoreTagFactory(this) : new JSPCoreTagFactory(this, templfact));
		addTagFactory(new XMLTagFactory(this));
	}
}
