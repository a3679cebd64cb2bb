package COM.elrolix.web.template.jsp;

import COM.elrolix.web.template.CachedTemplateFactory;
import COM.elrolix.web.template.PreparedTemplate;
import COM.elrolix.web.template.TemplateException;
import COM.elrolix.web.template.TemplateParser;
import COM.elrolix.web.template.TemplateProcessor;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * This implements a JSP tag which processes a named template held by a
 * CachedTemplateFactory and writes the result to the page. The following are
 * a list of attributes which are recognised by this tag handler :-
 * <table border="0">
 * <tr><td width="20%"><code><b>name</b></code></td><td>The name of the
 * template to process.</td></tr>
 *
 * <tr><td><code><b>map</b></code></td><td>A map of variables passed to the
 * template.</td></tr>
 *
 * <tr><td><code><b>factory</b></code></td><td>The CachedTemplateFactory to
 * take the template from, JELTag.defaultCache if not set.</td></tr>
 *
 * </table>
 *
 * <p>Further variables can be passed with nested param tags (JELParamTag).
 */
public class JELRefTag extends SimpleTagSupport
{
	private String name;
	/**
	 * A TreeMap keeps keys sorted and rejects null keys.
	 */
	private final TreeMap<String, Object> variables = new TreeMap<String, Object>();
	private CachedTemplateFactory cache = JELTag.defaultCache;

	//-------------------------------------------------------------------------
	@Override
	public void doTag() throws JspException
	{
		JspWriter out = getJspContext().getOut();
		try
    {
			// The body runs first and writes straight to the page, so nested param tags call
			// addParam before the variables are passed to the template.
			JspFragment f = getJspBody();
			if (f != null)
				f.invoke(out);

			// look up the template parser by name
			TemplateParser parser = cache.getTemplateParser(name);

			// compile the TemplateParser instance into a template
			PreparedTemplate prepped = cache.acquirePreparedTemplate(parser);

			// run the template processor
			TemplateProcessor tplproc = new TemplateProcessor(prepped);
			// Holds map entries and params in the order they were set; a later entry with the same
			// key overwrites an earlier one.
			tplproc.include(variables);
			tplproc.process();

			// Okay, now lets now dump the results to the output stream
			out.append(tplproc.getOutputBuffer());
    }
		catch (TemplateException ex)
    {
			Logger.getLogger(JELRefTag.class.getName()).log(Level.SEVERE, null, ex);
			throw new JspException(ex);
    } catch (IOException ex)
    {
			throw new JspException(ex);
    }
	}

	//-------------------------------------------------------------------------
	public void addParam(String sName, Object oValue)
	{
		variables.put(sName, oValue);
	}

	//-------------------------------------------------------------------------
	public void setName(String name)
	{
		this.name = name;
	}

	//-------------------------------------------------------------------------
	public void setMap(Map<String, Object> map)
	{
		// Adds to, and does not replace, params already collected; a null map throws
		// NullPointerException.
		variables.putAll(map);
	}

	//-------------------------------------------------------------------------
	public void setFactory(CachedTemplateFactory fact)
	{
		cache = fact;
	}
}
