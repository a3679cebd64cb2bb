/*
 * Maps tag names in the XML tag namespace to the XML tag classes: 'out' and 'set-attribute' as
 * empty tags, 'define' as a tag with a body. Both createTag overloads return null for any name
 * they do not recognise.
 */
package COM.elrolix.web.template.xmltags;

import COM.elrolix.web.template.AbstractTagFactory;
import COM.elrolix.web.template.Environment;
import COM.elrolix.web.template.Fragment;
import COM.elrolix.web.template.Tag;
import COM.elrolix.web.template.TemplateException;

import java.util.Map;

/**
 * Tag factory for the XML tags: 'out' and 'set-attribute' as empty tags and 'define' as a tag with
 * a body. The namespace defaults to 'xml'.
 */
public class XMLTagFactory extends AbstractTagFactory
{
	//-------------------------------------------------------------------------
	public XMLTagFactory(Environment env)
	{
		super(env, "xml");
	}

	//-------------------------------------------------------------------------
	public XMLTagFactory(Environment env, String sNamespace)
	{
		super(env, sNamespace);
	}

	//-------------------------------------------------------------------------
	@Override
	public Tag createTag(String sTagName, Map<String, String> hsAttribs)
		throws TemplateException
	{
		// Names are compared exactly and case-sensitively; each tag's constructor checks its own
		// required attributes and may throw TemplateException.
		if (sTagName.equals("out"))
			return new OutTag(environment, qualified(sTagName), hsAttribs);
		else if (sTagName.equals("set-attribute"))
			return new SetAttributeTag(environment, qualified(sTagName), hsAttribs);
		// Null is returned for any other empty-tag name, including 'define'.
		return null;
	}

	//-------------------------------------------------------------------------
	@Override
	public Tag createTag(String sTagName, Map<String, String> hsAttribs, Fragment body)
		throws TemplateException
	{
		// Only 'define' takes a body here, so 'out' or 'set-attribute' written with a body give
		// null.
		if (sTagName.equals("define"))
			return new DefineTag(environment, qualified(sTagName), hsAttribs, body);
		return null;
	}
}
