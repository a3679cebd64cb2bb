package COM.elrolix.web.template;

import COM.elrolix.utility.ds.ArrayListExt;
import COM.elrolix.utility.ds.IteratorEnumerationAdapter;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Variable resolver for a Map (which is implicit in scoped statements)
 *
 */
public class MapScopeResolver extends ScopeResolver
	{
	private Map<String, Object> m_map;
	private final HttpServletRequest request;
	
	/**
	 * Create the scope resolver with a backing map - the map should NOT have
	 * case insensitive semantics. (Here, it doesn't matter.)
	 *  
	 * @param map Backing map to read values from in scoped lookup.
	 */
	public MapScopeResolver(Map<String, Object> map)
		{
		m_map = map;
		this.request = null;
		}

	public MapScopeResolver(Map<String, Object> map, HttpServletRequest req)
		{
		m_map = map;
		this.request = req;
		}
	
	@Override
	public void storeVal(String sKey, ScopeReader.Scope scope, Object oVal)
		{
		// An existing request attribute takes the new value; otherwise the value goes into the
		// map. The scope argument is ignored.
		if (request != null && request.getAttribute(sKey) != null) {
			request.setAttribute(sKey, oVal);
			return;
		}
		
		m_map.put(sKey, oVal);
		}
	
	@Override
	public void removeVal(String sKey, ScopeReader.Scope scope)
		{
		// The key is removed from both the request attributes and the map.
		if (request != null && request.getAttribute(sKey) != null)
			request.removeAttribute(sKey);
		
		m_map.remove(sKey);
		}

	public Enumeration<String> names(ScopeReader.Scope scope)
		{
		if (scope == null) scope = ScopeReader.Scope.Immediate;
		switch (scope)
			{
			case Immediate:
				return new IteratorEnumerationAdapter(m_map.keySet().iterator());
			case Root:
				// Root and Parent read from the request, so they throw NullPointerException when
				// no request was given.
				return request.getAttributeNames();
			case Parent:
				return request.getParameterNames();
			case Find:
				// combine the parent/root and current-frame levels and shoot that back
				{
				Vector<String> v = new Vector<String>();
				v.addAll(m_map.keySet());
				if (request != null)
					{
					v.addAll(new ArrayListExt(request.getAttributeNames()));
					v.addAll(new ArrayListExt(request.getParameterNames()));
					}
				return v.elements();
				}
			}
		throw new IllegalArgumentException("Invalid scope specified: " + scope);
		}
	
	/**
	 * Scope-aware map resolving - this part is wicked critical.
	 */
	@Override
	public Object scopeResolve(String sKey, ScopeReader.Scope scope) throws TemplateException
		{
		try {
			if (request != null)
				{
				// Lookup order: request attribute, request parameter, then the map; the scope
				// argument is ignored.
				if (request.getAttribute(sKey) != null)
					return request.getAttribute(sKey);
				else if (request.getParameter(sKey) != null)
					return request.getParameter(sKey);
				else if (!m_map.containsKey(sKey))
					// we black box all potential exceptions
					return new ObjectInspector(request).resolve(new String[] { null, sKey });
				}
			return m_map.get(sKey);
		}
		catch (TemplateException ex) {
			// unresolvable keys resolve to null
			return null;
		}
		}
	}
