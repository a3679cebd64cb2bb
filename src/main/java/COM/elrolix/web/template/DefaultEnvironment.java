package COM.elrolix.web.template;

import COM.elrolix.web.template.xmltags.XMLTagFactory;

/**
 * The DefaultEnvironment is the environment to be used
 * for most typical scenarios.
 */
public class DefaultEnvironment extends Environment {
	
	private final CachedTemplateFactory templfact;
	
	public DefaultEnvironment() { 
		this.templfact = null;
		setup(); 
	}

	public DefaultEnvironment(CachedTemplateFactory templfact) { 
		this.templfact = templfact;
		setup(); 
	}
	
	/**
	 * Registration order is kept; the JSP core factory shares the template cache only when one was
	 * given.
	 */
	private void setup() {
		addTagFactory(new DefaultTagFactory(this));
		// use the template cache when one was given
		addTagFactory(templfact == null ? new JSPCoreTagFactory(this) : new JSPCoreTagFactory(this, templfact));
		addTagFactory(new XMLTagFactory(this));
	}
}
