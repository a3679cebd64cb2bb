/*
 * Contract for values resolved against a scope or written into generated script.
 */
package COM.elrolix.web.template;

public interface IELResolvable
	{
	public Object resolve(ScopeReader sr) throws TemplateException;
	
	public String toJString();
	}
