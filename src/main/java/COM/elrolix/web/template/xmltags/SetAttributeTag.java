package COM.elrolix.web.template.xmltags;

import COM.elrolix.web.template.ContextInfo;
import COM.elrolix.web.template.Environment;
import COM.elrolix.web.template.QTagName;
import COM.elrolix.web.template.ScopeResolver;
import COM.elrolix.web.template.Tag;
import COM.elrolix.web.template.TemplateException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Sets or removes an attribute of an element in a Document created by the 'define' tag. The 'doc'
 * attribute gives the Document and 'path' an XPath, relative to the root element, which resolves
 * either to an element (then 'attribute' names the attribute to change) or to an attribute. If a
 * 'value' is given the attribute is set to it, being added if missing; otherwise it is removed.
 */
public class SetAttributeTag extends Tag
{
	//-------------------------------------------------------------------------
	public SetAttributeTag(Environment env, QTagName qName, Map<String, String> hsAttribs)
		throws TemplateException
	{
		super(env, qName, hsAttribs);

		// These are errors to throw
		if (!hsAttribs.containsKey("doc") || !hsAttribs.containsKey("path"))
			throw new TemplateException("The 'doc' and 'path' attributes are required for 'set-attribute'");
	}

	//-------------------------------------------------------------------------
	@Override
	protected void process(StringBuffer sbOut, ScopeResolver resolver, Map<String, Object> attributes, ContextInfo ctx)
		throws TemplateException
	{
		Document doc = (Document)attributes.get("doc");
		String sPath = (String)attributes.get("path");

		// okay, get our object to write too and then put it out;
		Object obj = doc.selectObject("/" + doc.getRootElement().getName() + sPath);
		// A path that selects nothing gives an empty list.
		if (obj == null || (obj instanceof List && ((List<?>)obj).isEmpty()))
			throw new TemplateException("Invalid XPath '" + sPath + "', document node not found");

		// if its a node set, we do each node
		if (obj instanceof Node)
			setNodeAttribute(sPath, (Node)obj, true, attributes);
		else if (obj instanceof List)
		{
			for (Iterator<?> it = ((List<?>)obj).iterator() ; it.hasNext() ; )
				setNodeAttribute(sPath, (Node)it.next(), false, attributes);
		}
	}

	//-------------------------------------------------------------------------
	@Override
	protected void toJScript(StringBuffer sbOut, ContextInfo ctx) throws TemplateException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	//-------------------------------------------------------------------------
	private void setNodeAttribute(String sPath, Node node, boolean bThrowExceptions, Map<String, Object> attributes)
		throws TemplateException
	{
		Element elemParent;
		Attribute attr;
		switch (node.getNodeType())
		{
			case Node.ELEMENT_NODE:
				elemParent = (Element)node;
				if (attributes.containsKey("attribute"))
					attr = ((Element)node).attribute((String)attributes.get("attribute"));
				else
				{
					if (bThrowExceptions)
						throw new TemplateException("XPath '" + sPath + "' resolves to an 'element' and there was no 'attribute' attribute specified for 'set-attribute' tag");
					return;
				}
				break;
			case Node.ATTRIBUTE_NODE:
				attr = (Attribute)node;
				elemParent = attr.getParent();
				break;
			default:
				if (bThrowExceptions)
					throw new TemplateException("Invalid XPath '" + sPath + "', does not resolve to an 'element' or an 'attribute' of an element");
				return;
		}

		// set, add or remove the attribute
		if (attributes.containsKey("value"))
		{
			// Adding a missing attribute takes its name from 'attribute', so an attribute path
			// does not reach this branch with a null attr.
			if (attr == null)
				elemParent.add(DocumentHelper.createAttribute(elemParent, (String)attributes.get("attribute"), (String)attributes.get("value")));
			else
				attr.setValue((String)attributes.get("value"));
		}else
			elemParent.remove(attr);
	}
}
