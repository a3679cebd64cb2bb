/*
 * A servlet filter that maps public request paths to internal ones, using rules read from the
 * "mappings" init parameter. Each rule pairs a path pattern with a target template and an
 * operator. For each request the filter strips the context path and tries the rules in order. The
 * first match has its target filled from the match's tags and glob, and the original and mapped
 * URIs are stored as a request attribute. The request is then redirected within the context
 * ("=>"), forwarded as-is ("~>"), or forwarded wrapped in RewrittenRequest ("->"). Unmatched
 * requests continue down the chain or get a 404, depending on "servlet-fallback", and init must
 * run before doFilter.
 */
package COM.elrolix.web.servlet;

import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.paths.DefaultPatternSet;
import COM.elrolix.web.paths.PathPattern;

import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class URLRewriteFilter implements Filter {

	/**
	 * Shared by every PathPattern built in init, so all mappings are parsed with the same pair of
	 * delimiter types.
	 */
	private static final DefaultPatternSet kPatternSet = new DefaultPatternSet(DefaultPatternSet.DelimiterType.CurlyBrackets, DefaultPatternSet.DelimiterType.SquareBrackets);

	/**
	 * The constructor snapshots the URL, URI and servlet path, so these getters keep returning the
	 * values the request had when it was wrapped, whatever the wrapped request reports later.
	 */
	public static class RewrittenRequest extends HttpServletRequestWrapper {
		private final StringBuffer url;
		private final String uri;
		private final String servletPath;

		public RewrittenRequest(HttpServletRequest request) {
			super(request);
			this.url = copy(request.getRequestURL());
			this.uri = copy(request.getRequestURI());
			this.servletPath = copy(request.getServletPath());
		}

		private static String copy(String original) {
			return original == null ? null : new String(original);
		}

		private static StringBuffer copy(StringBuffer original) {
			return original == null ? null : new StringBuffer(original);
		}

		@Override
		public StringBuffer getRequestURL() {
			return url;
		}

		@Override
		public String getRequestURI() {
			return uri;
		}

		@Override
		public String getServletPath() {
			return servletPath;
		}

		/**
		 * Path info as the container gives it, already URL-decoded; a null path info stays null.
		 */
		@Override
		public String getPathInfo() {
			// Decoding it once more would turn a '+' into a space and fail on a decoded '%'.
			return super.getPathInfo();
		}
	}
	
	/**
	 * Appends each element followed by the delimiter, then drops the trailing one: {a, b} with '/'
	 * gives "a/b", and an empty array gives "".
	 */
	private static String join(Object[] objects, char cDelim) {
		StringBuffer sb = new StringBuffer();
		for (Object object : objects) {
			sb.append(object);
			sb.append(cDelim);
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Names accepted after '@' in a target template; only "@{GLOB}" is handled by interpolatePath.
	 */
	private static enum MacroTypes { GLOB, }

	/**
	 * Used with matches(), so the whole parameter must fit: optional #(...)# blocks, then zero or
	 * more entries such as "/a/{id}" -> "/show/${id}", each ending in ';' or at the end of a line.
	 */
	private static final Pattern RGXV_MappingsParamValidator = Pattern.compile(
			"^\\s*(?:#\\(.*?\\)#\\s*)*(?:\\\".*?\\\"\\s*[\\-\\=~]>\\s*\\\".*?\\\"\\s*(?:;\\s*|$))*",
				Pattern.MULTILINE | Pattern.DOTALL
			);
	
	/**
	 * Applied with find(), one entry per match: group 1 is the public pattern, group 2 the
	 * operator character and group 3 the target, and any #(...)# blocks before an entry are
	 * skipped.
	 */
	private static final Pattern RGX_MappingsParamExtractor = Pattern.compile(
				"\\s*(?:#\\(.*?\\)#\\s*)*\\\"(.*?)\\\"\\s*([\\-\\=~])>\\s*\\\"(.*?)\\\"\\s*(?:;\\s*|$)",
				Pattern.MULTILINE | Pattern.DOTALL
			);

	/**
	 * Matches ${name}, which becomes a pattern tag, and @{NAME}, which becomes a macro; group 1 is
	 * the prefix and group 2 the identifier.
	 */
	private static final Pattern RGX_Interpolator = Pattern.compile("(\\$|\\@)\\{(\\w+)\\}");

	/**
	 * With rewrite true ("->") the forwarded request is wrapped in RewrittenRequest; with false
	 * ("~>") the original request is forwarded.
	 */
	private static class Mapping {
		
		public final PathPattern pattern;
		public final Pather internal;
		public final boolean rewrite;

		public Mapping(PathPattern pattern, Pather internal) { this(pattern, internal, true); }
		public Mapping(PathPattern pattern, Pather internal, boolean bRewriteURL) {
			this.pattern = pattern;
			this.internal = internal;
			this.rewrite = bRewriteURL;
		}
		
		@Override
		public String toString() {
			return "\"" + pattern + "\" " + (rewrite ? '-' : '~') + "> \"" + internal + '\"';
		}
	}
	
	/**
	 * Told apart in doFilter only by instanceof; its inherited rewrite flag is never consulted.
	 */
	private static class Redirect extends Mapping {
		public Redirect(PathPattern pattern, Pather internal) {
			super(pattern, internal);
		}
		@Override
		public String toString() {
			return "\"" + pattern + "\" => \"" + internal + '\"';
		}
	}
	
	/**
	 * Lets servlet-fallback take exactly "yes" or "no"; any other text falls back to Boolean
	 * parsing in init.
	 */
	enum YesNoType { 
		yes(true),
		no(false);
		boolean bool;
		YesNoType(boolean b) { this.bool = b; }
	};

	/**
	 * Stored on the request under this class's name; once present, doFilter treats the request as
	 * already mapped.
	 */
	public static class MappedRequestInfo implements Serializable {
		public final String requestURI;
		public final String mappedURI;
		public MappedRequestInfo(String sRequestURI, String sMappedURI) {
			this.requestURI = sRequestURI;
			this.mappedURI = sMappedURI;
		}
	};
	
	/**
	 * Kept in parameter order, because doFilter uses the first mapping that matches.
	 */
	private final List<Mapping> mappings = new LinkedList<Mapping>();
	private boolean fallback = true;
	private ServletContext context;
	
	@Override
	public void init(FilterConfig cfg) throws ServletException {
		this.context = cfg.getServletContext();

		String sMappings = cfg.getInitParameter("mappings");
		if (sMappings == null)
			throw new NullPointerException("Mappings cannot be null");

		// The whole parameter is checked before any mapping is built, so one malformed entry
		// rejects them all.
		if (!RGXV_MappingsParamValidator.matcher(sMappings).matches())
			throw new IllegalArgumentException(MessageFormat.format(
					"Mappings ''{0}'' not valid, must conform to pattern \\\"/public/facing/path/[ { pattern } ]\\\" -> \\\"/internal/path\\\"", sMappings));
		
		String sServletFallback = cfg.getInitParameter("servlet-fallback");
		// "yes" gives true; "True" fails valueOf, gives true through Boolean.valueOf and logs a
		// warning; "YES" gives false with a warning.
		if (sServletFallback != null) try {
			this.fallback = YesNoType.valueOf(sServletFallback).bool;
		}
		catch (IllegalArgumentException e) {
			this.fallback = Boolean.valueOf(sServletFallback); //true only for 'true', ignoring case
			Logger.getLogger(URLRewriteFilter.class.getName()).warning(MessageFormat.format(
							"Could not understand servlet-fallback parameter value ''{0}'', assuming ''{1}''", sServletFallback, this.fallback));
		}

		Matcher m = RGX_MappingsParamExtractor.matcher(sMappings);
		// Each entry is built on its own: a bad pattern or path is logged and skipped while the
		// others still load.
		while (m.find()) {
			String sPattern = m.group(1);
			String sType = m.group(2);
			String sPath = m.group(3);
			try {
				PathPattern pattern = new PathPattern(sPattern, kPatternSet); 
				Pather path = Pather.of(sPath);
				
				char cType = sType.charAt(0);
				Mapping mapping;
				switch (cType) {
				case '-': 
				case '~':
					mapping = new Mapping(pattern, path, cType == '-');
					break;
					
				case '=':
					mapping = new Redirect(pattern, path);
					break;

				default:
					throw new IllegalArgumentException("Unknown mapping operator '" + sType + ">'");
				}
				
				mappings.add(mapping);
			}
			catch (IllegalArgumentException e) {
				Logger.getLogger(URLRewriteFilter.class.getName()).severe(MessageFormat.format(
						"Invalid mapping ''{0}'' for path ''{1}'', mapping disabled, message: {2}", sPattern, sPath, e.getLocalizedMessage()));
			}
		}
	}
	
	/**
	 * Returns null until this filter has matched the request.
	 */
	public static MappedRequestInfo getInfo(HttpServletRequest request) {
		return (MappedRequestInfo)request.getAttribute(MappedRequestInfo.class.getName());
	}

	private void setInfo(HttpServletRequest request, MappedRequestInfo info) {
		request.setAttribute(MappedRequestInfo.class.getName(), info);
	}

	@Override
	public void doFilter(ServletRequest srequest, ServletResponse sresponse, FilterChain chain) throws IOException, ServletException {
		
		final HttpServletRequest request = (HttpServletRequest)srequest;
		final HttpServletResponse response = (HttpServletResponse)sresponse;
	
		// The attribute set on a match stays with the request, so if a forwarded request reaches
		// this filter again it goes straight down the chain instead of being remapped.
		if (getInfo(request) == null) { //not yet processed
			String sMappedURI = null;
			
			Pather pathContext = Pather.of(request.getContextPath());
			
			//  we want to match patterns in an application prepent context like:
			//  /print-client/Kpk/print.pl
			//  instead of the actual request.getRequestURI() like:
			//  /myapplication/print-client/Kpk/print.pl
			String sRequestURI = Pather.of(request.getRequestURI()).from(pathContext.count).toString();
			// The first matching mapping wins.
			for (Mapping mapping : mappings) {
				// Patterns are matched against the context-relative path, so rules need not know
				// where the application is deployed.
				PathPattern.MatchResult result = mapping.pattern.matchPathPattern(Pather.of(sRequestURI));
				if (result != null) {
					sMappedURI = interpolatePath(mapping.internal, result.tags, result.glob);
					// Set before the redirect or forward, so the target resource can read both
					// URIs through getInfo.
					setInfo(request, new MappedRequestInfo(request.getRequestURI(), sMappedURI));

					if (mapping instanceof Redirect) {
						// redirect to the mapped path within the context
						response.sendRedirect(pathContext.plus(sMappedURI).toString());
					}
					else
						this.context.getRequestDispatcher(sMappedURI).forward(
								mapping.rewrite ? new RewrittenRequest(request) : request, 
								response
								);
					// Stops after the first match; a non-null sMappedURI also keeps the fallback
					// branch below from running.
					break;
				}
			}
			
			// Still null only when no mapping matched.
			if (sMappedURI == null) {
				if (this.fallback)
					chain.doFilter(request, response);
				else
					response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getRequestURI());
			}
		}
		else
			chain.doFilter(request, response);
	}

	/**
	 * Walks each ${...} or @{...} in the template, copying the literal text between them.
	 * "${name}" looks up the tag under the lowercased name, and "@{GLOB}" inserts the glob. For
	 * example "/item/${ID}/show" with tags {id=42} becomes "/item/42/show" before being passed
	 * through Pather.
	 */
	private static String interpolatePath(Pather pathTemplate, Map<String,String> tags, Pather glob) {
		String sPathTemplate = pathTemplate.toString();
		Matcher m = RGX_Interpolator.matcher(sPathTemplate);
		StringBuffer sb = new StringBuffer();
		int nLast = 0;
		while (m.find()) {
			char cType = m.group(1).charAt(0);
			String sIdent = m.group(2);
			String sReplacement = null;
			switch (cType) {
			case '$':
				sReplacement = tags.get(sIdent.toLowerCase());
				break;
				
			case '@':
				// valueOf throws IllegalArgumentException for any identifier other than "GLOB",
				// and nothing in doFilter catches it.
				MacroTypes enMacroType = MacroTypes.valueOf(sIdent);
				switch (enMacroType) {
				case GLOB:
					if (glob != null) 
						sReplacement = glob.toString(); 
					break;
					
				default:
					throw new IllegalArgumentException(MessageFormat.format("Bad interpolation macro ''{0}''", sIdent));
				}
				break;
				
			default:
				throw new IllegalArgumentException(MessageFormat.format("Bad interpolation character prefix ''{0}''", cType));
			}
			
			// A missing tag, or a glob of null, leaves an empty gap rather than failing.
			if (sReplacement == null) sReplacement = "";
			sb.append(sPathTemplate.subSequence(nLast, m.start()));
			sb.append(sReplacement);
			nLast = m.end();
		}
		// Copies the literal text after the last placeholder, or the whole template when it has
		// none.
		sb.append(sPathTemplate.substring(nLast));
		
		return Pather.of(sb.toString()).toString();
	}

	@Override
	public void destroy() {
		
	}

}
