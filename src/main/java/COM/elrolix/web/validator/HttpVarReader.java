/*
 * Reads validator variables from HTTP request parameters. A name with several values becomes a
 * collection variable; otherwise the variable holds the single value from getParameter, which is
 * null when the parameter is absent.
 */
package COM.elrolix.web.validator;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

public class HttpVarReader implements IVarReader
{
	private final HttpServletRequest request_;

	public HttpVarReader(HttpServletRequest request)
	{
		request_ = request;
	}

	public XMLValidator.Variable readVariable(String sName)
	{
		String[] vs = request_.getParameterValues(sName);
		if (null != vs && vs.length > 1)
		{
			Collection<String> col = new ArrayList<String>();
			for (String s : vs)
			{
				col.add(s);
			}
			return new XMLValidator.Variable(sName, col);
		}
		return new XMLValidator.Variable(sName, request_.getParameter(sName));
	}

	public boolean isVariableDefined(String sName)
	{
		// Every name is reported as defined, so an absent parameter shows up as a null value
		// instead.
		return true;
	}
}
