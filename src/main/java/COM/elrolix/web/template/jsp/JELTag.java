package COM.elrolix.web.template.jsp;

import COM.elrolix.web.template.CachedTemplateFactory;
import COM.elrolix.web.template.PreparedTemplate;
import COM.elrolix.web.template.TemplateException;
import COM.elrolix.web.template.TemplateParser;

import java.io.IOException;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * This implements a JSP tag which compiles its body as a template and writes
 * it out as JavaScript, stored in <code>window.JELTemplates.&lt;name&gt;</code>.
 * The following are a list of attributes which are recognised by this tag
 * handler :-
 * <table border="0">
 * <tr><td width="20%"><code><b>name</b></code></td><td>The name of the
 * template.</td></tr>
 *
 * <tr><td><code><b>ns</b></code></td><td>An extra namespace for the default
 * tags.</td></tr>
 *
 * <tr><td><code><b>jspns</b></code></td><td>An extra namespace for the JSP
 * core tags.</td></tr>
 *
 * <tr><td><code><b>once</b></code></td><td>We should write the JavaScript code
 * only once, not over and over</td></tr>
 *
 * </table>
 */
public class JELTag extends SimpleTagSupport
{
	/**
	 * Shared by every tag that does not set its own factory, including JELRefTag, so templates
	 * defined by JELTag can be referenced by name.
	 */
	public final static CachedTemplateFactory defaultCache    = new CachedTemplateFactory();

	/**
	 * Built per tag instance, so namespaces added through setNs or setJspns apply only to this
	 * tag.
	 */
	private final JELEnvironment enviro_ = new JELEnvironment();
	private boolean once = false;
	private String name;
	/**
	 * Stored but not read by doTag.
	 */
	private Boolean revalidate = false;
	private static final Pattern DANGEROUS_WORDS = Pattern.compile("</?script", Pattern.CASE_INSENSITIVE);

	private CachedTemplateFactory cache = defaultCache;

	//-------------------------------------------------------------------------
	/**
	 * See the explanation in the main header for an explanation.
	 */
	@Override
	public void doTag() throws JspException
	{
		JspContext ctx = getJspContext();

		// The template is skipped only when once is set and the attribute keyed by class name, '@'
		// and the template name is already present in some scope; it is set in the request once
		// the script is written.
		if (!(ctx.findAttribute(getClass().getName() + "@" + name) == null || !once)) {
			return;
		}

		JspWriter out = ctx.getOut();
		try
		{
			StringWriter sw = new StringWriter();
			// The body is required here; a body-less tag makes getJspBody return null and this
			// call fails.
			getJspBody().invoke(sw);

			// compile the body into a prepared template
			TemplateParser parser = cache.acquireTemplateParser(name, sw.getBuffer(), enviro_);
			PreparedTemplate prepped = cache.acquirePreparedTemplate(parser);

			// Okay, now we can write out the Javascript that we will use
			StringBuffer sbOut = new StringBuffer();
			prepped.toJScript(sbOut);

			out.append("<script>\n");
			out.append("if (window.JELTemplates == undefined) window.JELTemplates = {};\n");
			// The name is written as a bare property name, so it must be a valid JavaScript
			// identifier for the output to run.
			out.append("window.JELTemplates." + name + " = ");

			// escape script tags so they can't end the surrounding script block
			Matcher m = DANGEROUS_WORDS.matcher(sbOut);
			int nLast = 0;
			while (m.find())
			{
				out.append(sbOut.subSequence(nLast, m.start()));
				out.append(m.group().replace("<", "\\x3C").replace(">", "\\x3E"));
				nLast = m.end();
			}
			// Writes the tail after the last match, or the whole buffer when nothing matched.
			out.append(sbOut.subSequence(nLast, sbOut.length()));
			out.append("\n</script>");
			ctx.setAttribute(getClass().getName() + "@" + name, Boolean.TRUE, PageContext.REQUEST_SCOPE);
		}
		catch (TemplateException ex)
		{
			Logger.getLogger(JELTag.class.getName()).log(Level.SEVERE, null, ex);
			throw new JspException(ex);
		} catch (IOException ex)
		{
			// Only the message is kept, so the IOException cause is not carried into the
			// JspException.
			throw new JspException(ex.getMessage());
		}
	}

	//-------------------------------------------------------------------------
	public void setName(String name)
	{
		this.name = name;
	}

	//-------------------------------------------------------------------------
	public void setRevalidate(Boolean revalidate)
	{
		this.revalidate = revalidate;
	}

	//-------------------------------------------------------------------------
	public void setNs(String ns)
	{
		enviro_.addNamespaceJSTL(ns);
	}

	//-------------------------------------------------------------------------
	public void setJspns(String ns)
	{
		enviro_.addNamespaceCore(ns);
	}

	//-------------------------------------------------------------------------
	public void setOnce(boolean bOnce)
	{
		once = bOnce;
	}
}
