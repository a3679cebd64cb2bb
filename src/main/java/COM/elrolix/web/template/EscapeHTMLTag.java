package COM.elrolix.web.template;

import COM.elrolix.web.util.MetaChars;

import java.util.Map;

public class EscapeHTMLTag extends Tag
{
	/**
	 * Create a new escape HTML tag
	 * @param env - the environment for this tag
	 * @param name - the name of the tag
	 * @param hsAttribs - all attributes listed in the begin tag
	 * @throws TemplateException - when structures are malformed
	 */
	public EscapeHTMLTag(
			Environment env, 
			QTagName name,
			Map<String, String> hsAttribs
		) throws TemplateException
	{
		// Validation runs only after the base constructor has handled the attributes.
		super(env, name, hsAttribs);
		
		if(!hsAttribs.containsKey("value"))
		{
			throw new TemplateException(
					"The 'value' attribute is required for the escape HTML tag"
					);
		}
	}
	
	/**
	 * Implementation of abstract base class method to evaluate a Tag object at
	 * run-time
	 * @param sbOut - the buffer being written to
	 * @param scr - the scope resolver
	 * @param attributes - the processed attributes
	 * @param ctx - the context information
	 * @throws TemplateException on runtime error
	 */
	protected void process(
			StringBuffer 			sbOut, 
			ScopeResolver 			scr,
			Map<String, Object> 	attributes,
			ContextInfo 			ctx
		) throws TemplateException
	{
		Object val = attributes.get("value");
		
		// A null value writes nothing rather than the text "null".
		if(val != null)
		{
			sbOut.append(
				MetaChars.escapeHTMLEnt
				(
						val.toString()
				)
			);
		}
	}
	
	/**
	 * Implementation of abstract base class method to evaluate a Tag object at
	 * run-time using javascript only
	 * @param sbOut - the buffer being written to
	 * @param ctx - the context information
	 * @throws TemplateException on runtime error
	 */
	protected void toJScript(
			StringBuffer 	sbOut, 
			ContextInfo 	ctx
		) throws TemplateException
	{
		// The generated script appends to the variable s.
		sbOut.append("s += ");
		
		sbOut.append
			(
					"$EscapeHTML(" +
					metattributes.get("value").toJString() +
					')'
			);
	}
}
