package COM.elrolix.web.template.jsp;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Handles the param tag for parameter passing. This tag must be placed directly underneath a
 * JELRefTag. eg:-
 * <code>
 * <el:tag name="MyTest">
 * this is just some <el:var name="test"/> yeah!
 * </el:tag>
 *
 * <el:ref name="MyTest">
 * <el:param name="test" value="foo"/>
 * </el:ref>
 * </code>
 */
public class JELParamTag
	extends SimpleTagSupport
{
	//-------------------------------------------------------------------------
	private String name;
	/**
	 * Passed to the parent as it is, so a param without a value adds a null entry under its name.
	 */
	private Object value;

	//-------------------------------------------------------------------------
	@Override
	public void doTag()
		throws JspException
	{
		try
		{
			((JELRefTag)getParent()).addParam(name, value);
		} catch (ClassCastException ex)
		{
			// Any parent that is not a JELRefTag, including a null parent, ends here, because the
			// parent is cast before addParam is called.
			throw new IllegalStateException("This tag class must belong directly underneath a " + JELRefTag.class.getName() + " instance");
		}
	}

	//-------------------------------------------------------------------------
	/**
	 * @param name the name of the parameter being passed
	 */
	public void setName(String name)
	{
		// A null name is handed to TreeMap.put in the parent, which throws NullPointerException.
		this.name = name;
	}

	//-------------------------------------------------------------------------
	/**
	 * @param value the value to set
	 */
	public void setValue(Object value)
	{
		this.value = value;
	}
}
