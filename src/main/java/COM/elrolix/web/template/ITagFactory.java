package COM.elrolix.web.template;

import java.util.Map;

/**
 * This is the factory for creating tags, pretty much duh.
 */
public interface ITagFactory
	{
	/**
	 * Prefix under which this factory's tags are written in templates.
	 */
	public String namespace();
	
	/**
	 * Returns a tag object of the specified type with the given attributes
	 * map.
	 * 
	 * @param sTagName
	 *            the local name part of the tag
	 * @param hsAttribs
	 *            a Map from attribute name to original attribute value.
	 */
	public Tag createTag(String sTagName, Map<String, String> hsAttribs)
		throws TemplateException;
	
	/**
	 * Like the other signature, except there's a body to enable creation of
	 * tags with bodies
	 * 
	 * @param body
	 *            the body
	 */
	public Tag createTag(String sTagName, Map<String, String> hsAttribs, Fragment body)
		throws TemplateException;
	}
