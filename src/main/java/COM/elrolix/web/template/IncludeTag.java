package COM.elrolix.web.template;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Parses and replaces itself with the specified file, sub-parameters are set up
 * as variables in the child template, and the parent is inaccessible. The
 * <b>param</b> tag takes string value literals as well as expression-literals
 * (returned by the parentheses-optional <b>Expression</b> rule's parse()
 * method), the child template can reference these as parameters in the param
 * map.
 */
public class IncludeTag extends Tag implements ITagFactory
	{
	// a param tag
	public class ParamTag extends Tag
		{
		/**
		 * Initialize the param tag.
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
		private ParamTag(Environment env, QTagName name, Map<String, String> hsAttribs, Fragment body)
			throws TemplateException
			{
			super(env, name, hsAttribs, body);
			// A param with a body needs name and must not also give value.
			if (!(hsAttribs.containsKey("name") && !hsAttribs
				.containsKey("value")))
				throw new TemplateException("name is required attribute"
					+ " for the include.param tag, and value attribute must"
					+ " not be specified if there is a body");
			}
		
		public ParamTag(Environment env, QTagName name, Map<String, String> hsAttribs) throws TemplateException
			{
			super(env, name, hsAttribs);
			// A self-closing param needs both name and value.
			if (!(hsAttribs.containsKey("name") && hsAttribs
				.containsKey("value")))
				{
				throw new TemplateException("name and value are"
					+ " required attributes for the include.param tag");
				}
			}
		
		protected void process(StringBuffer sbOut, ScopeResolver resolver, Map<String, Object> attributes, ContextInfo ctx)
			throws TemplateException
			{
			if (attributes.containsKey("value"))
				{
				// Define the variable in the child scope
				(IncludeTag.this).params.put((String)attributes.get("name"), attributes.get("value"));
				} 
			else if (body != null)
				{
				// this isn't 100% great
				StringBuffer sbBody = new StringBuffer();
				// The body is rendered into a separate buffer and its text becomes the parameter
				// value.
				processBody(sbBody, resolver, ctx);
				(IncludeTag.this).params.put((String)attributes.get("name"), sbBody.toString());
				}
			}
		
		protected void toJScript(StringBuffer sbOut, ContextInfo ctx) throws TemplateException
			{
			// Output the variable assignment for it to fall into the template's initializer
			sbOut.append((metattributes.get("name")).toJString() + ':');
			if (body != null)
				{
				// a body param takes the text its body builds, as process does
				sbOut.append("(function () { var s = '';\n");
				toBodyJScript(sbOut, ctx);
				sbOut.append("return s; })()");
				}
			else
				sbOut.append((metattributes.get("value")).toJString());
			}
		}
	
	// the params collection
	protected final Hashtable<String, Object> params = new Hashtable<String, Object>();
	// the list of param tags we've parsed
	private final ArrayList<ParamTag> paramTags = new ArrayList<ParamTag>(0);
	// template template factory, if a caching solution should be employated
	private final CachedTemplateFactory templfact;
	
	/**
	 * Initialize the include tag without a caching template factory.
	 * 
	 * @param env
	 *            the parent environment
	 * @param name
	 *            the qualified name
	 * @param hsAttribs
	 *            a collection of attributes
	 */
	public IncludeTag(Environment env, QTagName name, Map<String, String> hsAttribs)
		throws TemplateException
		{
		this(null, env, name, hsAttribs, null);
		}
	
	/**
	 * @param env
	 *            the parent environment
	 * @param name
	 *            the qualified name
	 * @param hsAttribs
	 *            a collection of attributes
	 * @param body
	 *            the body
	 */
	public IncludeTag(Environment env, QTagName name, Map<String, String> hsAttribs, Fragment body)
		throws TemplateException
		{
		this(null, env, name, hsAttribs, body);
		}
	
	/**
	 * Initialize the include tag.
	 * 
	 * @param templfact
	 *            the template factory. use this for huge productions (this
	 *            parameter may be null), else it's a waste to have loaded it
	 *            initially
	 * @param env
	 *            the parent environment
	 * @param name
	 *            the qualified name
	 * @param hsAttribs
	 *            a collection of attributes
	 */
	public IncludeTag(CachedTemplateFactory templfact, Environment env, QTagName name, Map<String, String> hsAttribs)
		throws TemplateException
		{
		this(templfact, env, name, hsAttribs, null);
		}
	
	/**
	 * @param templfact
	 *            the template factory. use this for huge productions (this
	 *            parameter may be null), else it's a waste to have loaded it
	 *            initially
	 * @param env
	 *            the parent environment
	 * @param name
	 *            the qualified name
	 * @param hsAttribs
	 *            a collection of attributes
	 * @param body
	 *            the body
	 */
	public IncludeTag(CachedTemplateFactory templfact, Environment env, QTagName name, Map<String, String> hsAttribs, Fragment body)
		throws TemplateException
		{
		super(env, name, hsAttribs, body);
		this.templfact = templfact;
		if (!hsAttribs.containsKey("file"))
			throw new TemplateException("file is a required attribute"
				+ " for the include tag");
		}
	
	/**
	 * Resolves the best location for the file in the template - the base path
	 * is tried first, then the directory of the current file.
	 *
	 * @param ctx
	 *            the context from which the page is being run
	 * @param sFile
	 *            the string containing the filename value
	 */
	public static File resolveFile(ContextInfo ctx, String sFile)
		{
		// The base path is tried first; the directory of the current file is used only when that
		// file does not exist and ctx.file is set.
		File f = new File(ctx.basePath, sFile);
		if (!f.exists() && ctx.file != null)
			{
			return new File(new File(ctx.file).getParent(), sFile);
			}
		return f;
		}
	
	@Override
	protected void process(StringBuffer sbOut, ScopeResolver resolver, Map<String, Object> attributes, ContextInfo ctx)
		throws TemplateException
		{
		File f = resolveFile(ctx, (String)attributes.get("file"));
		// try processing the sub-template with our parameter variables
		try
			{
			// process the body
			if (super.hasBody())
					body.process(sbOut, resolver, ctx);
			
			PreparedTemplate preppedTemplate;
			// Without a factory, each call reads and parses the file again.
			if (templfact == null)
				{
				TemplateParser unparsedTemplate = new TemplateParser(f);
				preppedTemplate = unparsedTemplate.parse();
				}
			else
				{
				TemplateParser unparsedTemplate = templfact.acquireTemplateParser(f);
				preppedTemplate = templfact.acquirePreparedTemplate(unparsedTemplate);
				}
			// process the template in the current variable context
			TemplateProcessor tplproc = new TemplateProcessor(preppedTemplate);
			tplproc.setBasePath(ctx.basePath);
			tplproc.setSourceFile(f);
			tplproc.setParentElement(this);
			// Params are passed into the child template; the resolver given next is still used for
			// lookups.
			tplproc.include(params);
			tplproc.process(resolver);
			// The child's output is appended only after it has been fully processed, so a failure
			// adds nothing to sbOut.
			sbOut.append(tplproc.getOutputBuffer());
			
			}
		catch (FileNotFoundException ex)
			{
			throw new TemplateException(
				"File not found while processing include tag: " + f, ex);
			}
		catch(IOException ex)
			{
			throw new TemplateException(
				"Problems processing sub-template in include tag: " + f, ex);
			}
		}

	/**
	 * Creates the param tag.
	 * 
	 * @param sTagName
	 *            the local name part of the tag
	 * @param hsAttribs
	 *            a Map from attribute name to original attribute value.
	 */
	public Tag createTag(String sTagName, Map<String, String>  hsAttribs) throws TemplateException
		{
		// there's only one ever tag in which we are interested.
		QTagName qName = new QTagName(namespace(), sTagName);
		ParamTag tag;
		if (sTagName.equals("param"))
			{
			paramTags.add(tag = new ParamTag(environment, qName, hsAttribs));
			return tag;
			}
		else
			throw new TemplateException("Invalid tag, not allowed '"
				+ sTagName + "' directly beneath: " + getIdentificationPath());
		}

	public Tag createTag(String sTagName, Map<String, String> hsAttribs, Fragment body) throws TemplateException
		{
		// there's only one ever tag in which we are interested.
		QTagName qName = new QTagName(namespace(), sTagName);
		ParamTag tag;
		if (sTagName.equals("param"))
			{
			paramTags.add(tag = new ParamTag(environment, qName, hsAttribs, body));
			return tag;
			}
		else
			throw new TemplateException("Invalid tag, not allowed '"
				+ sTagName + "' directly beneath: " + getIdentificationPath());
		}
	
	/**
	 * The file name is taken as literal attribute text, so it cannot depend on runtime values
	 * here.
	 */
	protected void toJScript(StringBuffer sbOut, ContextInfo ctx) throws TemplateException
		{
		File f = resolveFile(ctx, metattributes.get("file").text());
		// try processing the sub-template with our parameter variables
		try
			{
			PreparedTemplate preppedTemplate;
			if (templfact == null)
				{
				TemplateParser unparsedTemplate = new TemplateParser(f);
				preppedTemplate = unparsedTemplate.parse();
				}
			else
				{
				TemplateParser unparsedTemplate = templfact.acquireTemplateParser(f);
				preppedTemplate = templfact.acquirePreparedTemplate(unparsedTemplate);
				}
			// Appends to s a call of the generated template with an object literal of name:value
			// pairs, e.g. s += (function (map) {...})({'a':1,'b':2});
			sbOut.append("s += (");
			preppedTemplate.toJScript(sbOut, ctx);
			sbOut.append(")({");
			boolean bFirst = true;
			// Only entries held in paramTags are emitted.
			for (ParamTag tag : paramTags)
				{
				if (!bFirst)
					sbOut.append(',');
				else
					bFirst = false;
				tag.toJScript(sbOut, ctx);
				}
			sbOut.append("});");
			}
		catch (FileNotFoundException ex)
			{
			throw new TemplateException(
				"File not found while processing include tag: " + f, ex);
			}
		catch(IOException ex)
			{
			throw new TemplateException(
				"Problems processing sub-template in include tag: " + f, ex);
			}
		}

	}
