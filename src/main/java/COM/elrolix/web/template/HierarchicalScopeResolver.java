package COM.elrolix.web.template;

import COM.elrolix.utility.ds.IteratorEnumerationAdapter;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * A basic variable resolver mapping values to keys; variables can be resolved
 * to children maps of something else.
 *
 */
// package-protected for use within template processing
class HierarchicalScopeResolver extends ScopeResolver
	{

	private final Map<String, Object> m_map = new HashMap<String, Object>();
	private final ScopeResolver parent;

	/**
	 * New scope resolver without a parent; scoped auto-lookup is a no-op.
	 */
	HierarchicalScopeResolver()
		{
		this.parent = null;
		}
	
	/**
	 * New scope resolver with a parent; scoped auto-lookup will lookup in
	 * this resolver first, then all resolvers up the ancestry chain until
	 * the var is found.
	 * 
	 * @param parent The scope resolver from which this one originated
	 */
	HierarchicalScopeResolver(ScopeResolver parent)
		{
		this.parent = parent;
		}
	
	/**
	 * Non-hierarchical resolvers count as having no parent, so they end every chain walk.
	 */
	private ScopeResolver parent(ScopeResolver scr)
		{
		if (scr instanceof HierarchicalScopeResolver)
			return ((HierarchicalScopeResolver)scr).parent;
		return null;
		}

	/**
	 * @see COM.elrolix.web.template.ScopeReader#scopeResolve(java.lang.String, ScopeReader$Scope)
	 */
	public Object scopeResolve(String sKey, ScopeReader.Scope scope) throws TemplateException
		{
		if (scope == null)
			{
			scope = ScopeReader.Scope.Find;
			}
		switch (scope)
			{
			case Immediate:
				return m_map.get(sKey);
			case Parent:
				if (parent != null)
					return parent.scopeResolve(sKey, ScopeReader.Scope.Immediate);
				break;
			case Root:
				{
				ScopeResolver scr;
				// Walks to the topmost ancestor; a standalone resolver is its own root.
				for (scr = this; parent(scr) != null; scr = parent(scr))
					;
				return scr.scopeResolve(sKey, ScopeReader.Scope.Immediate);
				}
			case Find:
				{
				// we want to find the match and then do a local scope resolve. the reason we do
				// this is that we may have key->null values in some contexts and key->not null
				// values in others. so if we return as soon as we encounter the first
				// key->null, that would be bad!
				ScopeResolver scr;
				for (scr = this; scr != null;)
					{
					// A key mapped to null counts as missing, so lookup goes on to outer frames.
					if (scr.scopeResolve(sKey, ScopeReader.Scope.Immediate) != null)
						break;
					scr = parent(scr);
					}
				if (scr != null)
					{
					return scr.scopeResolve(sKey, ScopeReader.Scope.Immediate);
					}
				break;
				}
			default:
				throw new IllegalArgumentException("Bad scope specified");
			}
		return null;
		}
	
	public void storeVal(String sKey, ScopeReader.Scope scope, Object oVal)
		{
		if (scope == null)
			{
			storeVal(sKey, ScopeReader.Scope.Immediate, oVal);
			}
		else
			{
			switch (scope)
				{
				case Immediate:
					m_map.put(sKey, oVal);
					break;
				case Parent:
					if (parent != null)
						parent.storeVal(sKey, ScopeReader.Scope.Immediate, oVal);
					else
						storeVal(sKey, ScopeReader.Scope.Immediate, oVal);
					break;
				case Root:
					{
					ScopeResolver scr;
					for (scr = this; parent(scr) != null; scr = parent(scr))
						;
					scr.storeVal(sKey, ScopeReader.Scope.Immediate, oVal);
					break;
					}
				case Find:
					{
					ScopeResolver scr = this;
					do
						{
						try {
							// Writes to every frame that already holds the key, and always to the
							// root, so a new key lands in the root.
							if (parent(scr) == null || scr.scopeResolve(sKey, ScopeReader.Scope.Immediate) != null)
								scr.storeVal(sKey, ScopeReader.Scope.Immediate, oVal);
						} catch (TemplateException e) {
							// lookup failures are ignored; continue with the parent
						}
						scr = parent(scr);
						}
					while (scr != null);
					break;
					}
				}
			}
		}

	public void removeVal(String sKey, ScopeReader.Scope scope)
		{
		if (scope == null)
			{
			scope = ScopeReader.Scope.Find;
			}
		switch (scope)
			{
			case Immediate:
				if (m_map != null)
					m_map.remove(sKey);
				break;
			case Parent:
				if (parent != null)
					parent.removeVal(sKey, ScopeReader.Scope.Immediate);
				break;
			case Root:
				{
				ScopeResolver scr;
				for (scr = this; parent(scr) != null; scr = parent(scr))
					;
				scr.removeVal(sKey, ScopeReader.Scope.Immediate);
				break;
				}
			case Find:
				{
				ScopeResolver scr = this;
				do
					{
					// Removes the key from every frame in the chain, not only the nearest one.
					scr.removeVal(sKey, ScopeReader.Scope.Immediate);
					scr = parent(scr);
					}
				while (scr != null);
				break;
				}
			default:
				throw new IllegalArgumentException("Bad scope specified");
			}
		}

	/**
	 * HierarchicalScopeResolver.names does not allow the Find scope to
	 * be specified; throws IllegalArgumentException if it is.
	 * 
	 * @see COM.elrolix.web.template.ScopeReader#names(ScopeReader.Scope)
	 */
	public Enumeration<String> names(ScopeReader.Scope scope)
		{
		if (scope == null)
			{
			scope = ScopeReader.Scope.Immediate;
			}
		// Find is not handled here and falls to the exception.
		switch (scope)
			{
			case Immediate:
				// This makes me sad and angry for the multiproc internally
				// multithreaded environment I work in...
				return m_map != null ? new IteratorEnumerationAdapter(m_map
					.keySet().iterator()) : null;
			case Parent:
				if (parent != null)
					return parent.names(ScopeReader.Scope.Immediate);
				break;
			case Root:
				{
				ScopeResolver scr;
				for (scr = this; parent(scr) != null; scr = parent(scr))
					;
				return scr.names(ScopeReader.Scope.Immediate);
				}
			default:
				throw new IllegalArgumentException("Bad scope specified");
			}
		return null;
		}
	
	public void importMap(Map<String, Object> map)
		{
		// Entries replace existing keys; null values are kept as key->null mappings.
		m_map.putAll(map);
		}
	}
