package COM.elrolix.web;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps another HttpServletRequest, with its parameters constructed by adding
 * name/value pairs. Allows this to essentially look like another HTTP request,
 * used to decorate the servlet request object on a JSP page. Primarily intended
 * for mocking up a request object from an HTTP POST (multipart/formdata)
 * encoded request in a JSP page, but could also be used in the development of
 * tests.
 */
public class ArtificialHttpRequest extends HttpServletRequestWrapper {

	/**
	 * Constructor, wraps the given request.
	 */
	public ArtificialHttpRequest(HttpServletRequest request) {
		super(request);
	}

	/**
	 * Keys are parameter names and each array holds that name's values in the order add was
	 * called; arrays are never empty, because add always stores at least one value.
	 */
	private final HashMap<String, String[]> params_ = new HashMap<String, String[]>();

	/**
	 * Essentially returns the first value in the string array.
	 *
	 * @see javax.servlet.ServletRequest#getParameter(java.lang.String)
	 */
	@Override
	public String getParameter(String name) {
		// Only the first value is returned, so if "a" was added twice with "1" then "2", this
		// gives "1".
		return params_.containsKey(name) ? params_.get(name)[0] : null;
	}

	/**
	 * @see javax.servlet.ServletRequest#getParameterMap()
	 */
	@Override
	public Map<String, String[]> getParameterMap() {
		// This is the live internal map, so changes made by a caller show up in later lookups on
		// this request.
		return params_;
	}

	/**
	 * @see javax.servlet.ServletRequest#getParameterNames()
	 */
	@Override
	public Enumeration<String> getParameterNames() {
		return new Vector<String>(params_.keySet()).elements();
	}

	/**
	 * @see javax.servlet.ServletRequest#getParameterValues(java.lang.String)
	 */
	@Override
	public String[] getParameterValues(String name) {
		return params_.get(name);
	}

	/**
	 * Summary add method.
	 *
	 * @param sKey
	 *            key
	 * @param sValue
	 *            value
	 */
	public final void add(String sKey, String sValue) {
		if (params_.containsKey(sKey)) {
			// multi-value HashMap
			String[] vs = params_.get(sKey);
			// Each repeated add allocates an array one longer and copies the old one, so three
			// adds of "x" give {v1, v2, v3}.
			String[] vsNew = new String[vs.length + 1];
			System.arraycopy(vs, 0, vsNew, 0, vs.length);
			vsNew[vs.length] = sValue;
			params_.put(sKey, vsNew);
		} else {
			params_.put(sKey, new String[] { sValue });
		}
	}
}
