package COM.elrolix.web.template;

import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Pattern;

public class Environment
{
	/**
	 * Both patterns capture everything up to the first '}', so an expression body can never
	 * contain a closing brace.
	 */
	private static final Pattern ptnDollarInterpolate = Pattern.compile("\\$\\{([^}]+)\\}", Pattern.MULTILINE);
	private static final Pattern ptnPercentageInterpolate = Pattern.compile("\\%\\{([^}]+)\\}", Pattern.MULTILINE);
	
	/**
	 * Set of allowed namespaces in this environment (null means allow all)
	 */
	private String[] allowedNamespaces = null;
	
	/**
	 * Tag factories mapping
	 */
	private final Map<String, ITagFactory> tagFactories_ = new Hashtable<String, ITagFactory>();
	
	public enum InterpolateELType{ Dollar, Percent };
	
	/**
	 * Dollar syntax is the default until setELPattern is called.
	 */
	private Pattern m_ptnInterpolate = ptnDollarInterpolate;
	
	public Pattern getELPattern()
	{
		return m_ptnInterpolate;
	}
	
	/**
	 * Set the list of allowed namespaces (null for allow all)
	 * @param vsAllowedNS - array of allowed namespace prefixes
	 */
	public void setAllowedNS(String[] vsAllowedNS)
	{
		allowedNamespaces = vsAllowedNS;
	}
	
	/**
	 * Check to see if a namespace prefix is allowed in this environment
	 * @param ns - the namespace prefix
	 * @return - true if the namespace is allowed, false otherwise
	 */
	public boolean isNSAllowed(String ns)
	{
		// A null list allows every namespace, but an empty array allows none.
		if(allowedNamespaces == null)
		{
			return true;
		}
		else
		{
			for(int c = 0; c < allowedNamespaces.length; c++)
			{
				// The match is exact and case-sensitive.
				if(allowedNamespaces[c].equals(ns))
				{
					return true;
				}
			}
			
			return false;
		}
	}
	
	public void setELPattern(InterpolateELType type)
	{
		switch(type)
		{
			case Dollar:
				m_ptnInterpolate = ptnDollarInterpolate;
				break;
			case Percent:
				m_ptnInterpolate  = ptnPercentageInterpolate;
				break;
			default:
				throw new IllegalArgumentException("Not a valid EL pattern type: " + type);
		}
	}
	
	public void addTagFactory(ITagFactory fact)
	{
		// A second factory with the same namespace replaces the first, and Hashtable rejects a
		// null namespace.
		tagFactories_.put(fact.namespace(), fact);
	}
	
	public ITagFactory getTagFactory(String sNamespace) throws TemplateException
	{
		if(tagFactories_.containsKey(sNamespace))
		{
			return tagFactories_.get(sNamespace);
		}
		else
		{
			throw new TemplateException(
					"Invalid tag namespace: " + sNamespace + ", tag factory not found"
					);
		}
	}
}
