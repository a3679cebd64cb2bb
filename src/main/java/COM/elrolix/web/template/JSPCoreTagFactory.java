package COM.elrolix.web.template;

import java.util.Map;

/**
 * The tag factory for some of the JSP core tags; by default this resides in
 * the jsp: namespace.
 */
public class JSPCoreTagFactory extends AbstractTagFactory
	{
	// caching template factory, if one is to be used
	private final CachedTemplateFactory templfact;
	
	public JSPCoreTagFactory(Environment env)
		{
		super(env, "jsp");
		this.templfact = null;
		}
	
	public JSPCoreTagFactory(Environment env, String sNamespace)
		{
		super(env, sNamespace);
		this.templfact = null;
		}
	
	public JSPCoreTagFactory(Environment env,
			CachedTemplateFactory templfact)
		{
		super(env, "jsp");
		this.templfact = templfact;
		}
	
	public JSPCoreTagFactory(Environment env, String sNamespace, CachedTemplateFactory templfact)
		{
		super(env, sNamespace);
		this.templfact = templfact;
		}
	
	/**
	 * Creates the correct instance of a subclassed Tag for the local name part
	 * of the tag, or null if the name is unknown.
	 * 
	 * @param sTagName
	 *            the local name part of the tag
	 * @param hsAttribs
	 *            a Map from attribute name to original attribute value.
	 */
	public Tag createTag(String sTagName, Map<String, String> hsAttribs)
		throws TemplateException
		{
		// Only include is known here; null tells the caller that this factory cannot make the tag.
		if (sTagName.equals("include"))
			{
			// slash = tag has no body
			return new IncludeTag(templfact, environment, qualified(sTagName), hsAttribs);
			}
		return null;
		}
	
	public Tag createTag(String sTagName, Map<String, String> hsAttribs, Fragment body)
		throws TemplateException
		{
		if (sTagName.equals("include"))
			{
			return new IncludeTag(templfact, environment, qualified(sTagName), hsAttribs, body);
			}
		return null;
		}
	}
