package COM.elrolix.web.template;

import java.util.Map;

/**
 * Tests an attribute and displays its body if it's true/non-zero.
 * Usage: <tt>&lt;t:if test="${$X == 1}"&gt;<br />Equals 1!
 * <br />&lt;/t:if&gt;</tt>
 */
public class IfTag extends Tag
	{
	
	/**
	 * Initialize the if tag.
	 * 
	 * @param env
	 *            the parent environment
	 * @param name
	 *            the qualified name
	 * @param hsAttribs
	 *            a collection of attributes
	 * @param body
	 *            the body
	 */
	public IfTag(Environment env, QTagName name, Map<String, String> hsAttribs, Fragment body)
		throws TemplateException
		{
		super(env, name, hsAttribs, body);
		if (!hsAttribs.containsKey("test"))
			throw new TemplateException("test is a required attribute"
				+ " for the if tag");
		}
	
	protected void process(StringBuffer sbOut, ScopeResolver scr, Map<String, Object> attributes, ContextInfo ctx) throws TemplateException
		{
		// The constructor already requires test; this check covers evaluated attributes that lack
		// the key.
		if (attributes.containsKey("test"))
			if (Expression.coerceBoolean(attributes.get("test")))
				body.process(sbOut, scr, ctx);
		}

	protected void toJScript(StringBuffer sbOut, ContextInfo ctx) throws TemplateException
		{
		// Truthiness in the generated script goes through $Test, which keeps it the same as
		// coerceBoolean here.
		sbOut.append("if ($Test(" + metattributes.get("test").toJString() + ")) {\r\n");
		body.toJScript(sbOut, ctx);
		sbOut.append("}");
		}

	}
