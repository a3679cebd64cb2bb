/*
 * Dispatches GET requests to public methods of the servlet chosen by name: a regex from the
 * path-pattern init parameter captures parts of the servlet path, and a MessageFormat template
 * from method-template turns them into a method name. init parses both before any request. Paths
 * that don't match, or names with no method taking request and response, get 404.
 */
package COM.elrolix.web.servlet;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PageServer2 extends HttpServlet {

	/**
	 * Accepts a template plus at most one option after a comma, e.g. "fetch{0},cc"; "a,b,c" is
	 * rejected as malformed.
	 */
	private static final Pattern PTN_TemplateParser = Pattern.compile(
			"^([^,]+)(,\\w+)?$");
	
	private static final String PTN_DefaultPattern = "(\\w+)$";
	private static final String PTN_DefaultTemplate = "fetch{0},cc";
	
	private Pattern pattern_;
	private String template_;
	private boolean camelcase_ = false;
	
	
	@Override
	public void init() throws ServletException {		
		String sPattern = getInitParameter("path-pattern");
		String sTemplate = getInitParameter("method-template");		
		if (sPattern == null) sPattern = PTN_DefaultPattern;
		if (sTemplate == null) sTemplate = PTN_DefaultTemplate;
		pattern_ = Pattern.compile(sPattern);
		Matcher mTemplate = PTN_TemplateParser.matcher(sTemplate);
		if (!mTemplate.find())
			throw new IllegalArgumentException(
					MessageFormat.format("Template is malformed: {0}", sTemplate));
		template_ = mTemplate.group(1);
		String sOpts = mTemplate.group(2);
		if (sOpts != null) {
			// sOpts keeps its leading comma, so splitting ",cc" yields an empty first entry that
			// matches no option.
			for (String opt : sOpts.split(",")) {
				if (opt.equals("cc"))
					camelcase_ = true;
			}
		}
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		Matcher mPath = pattern_.matcher(req.getServletPath());
		if (mPath.find()) {		
			String[] sParts = new String[mPath.groupCount()];
			for (int c = 0; c < mPath.groupCount(); c++) {
				sParts[c] = mPath.group(c+1);
				// A group that did not take part in the match is null and fails here.
				if (camelcase_ && sParts[c].length() >= 1)
					sParts[c] = sParts[c].substring(0,1).toUpperCase() + sParts[c].substring(1);
			}
			// With the defaults, servlet path "/pages/report" yields group "report", capitalized
			// to "Report", so the method called is fetchReport.
			String sMethodName = MessageFormat.format(
					template_, sParts);						
			Class<?> clazz = getClass();
			try {
				// getMethod finds only public methods, inherited ones included; an
				// InvocationTargetException is unwrapped so the ServletException carries the
				// method's own error.
				Method meth = clazz.getMethod(sMethodName, 
						HttpServletRequest.class, HttpServletResponse.class);
				meth.invoke(this, req, resp);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new ServletException(e.getTargetException());
			} catch (NoSuchMethodException e) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		}
		else {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}	

}
