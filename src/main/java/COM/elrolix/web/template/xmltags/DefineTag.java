package COM.elrolix.web.template.xmltags;

import COM.elrolix.web.html.HTMLReader;
import COM.elrolix.web.template.ContextInfo;
import COM.elrolix.web.template.Environment;
import COM.elrolix.web.template.Fragment;
import COM.elrolix.web.template.QTagName;
import COM.elrolix.web.template.ScopeReader;
import COM.elrolix.web.template.ScopeResolver;
import COM.elrolix.web.template.Tag;
import COM.elrolix.web.template.TemplateException;

import java.io.StringReader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Defines an XML structure with the content being processed as markup. The content being defined
 * will default to using an XML parser unless the type is set to 'html' in which case it will be
 * parsed using an HTMLReader. The Document will be stored in the root scope in the variable
 * specified with the 'var' attribute. The processed body is wrapped in a root element named after
 * the type ('XML' or 'HTML'), and XPaths given to the other xml tags are resolved relative to it.
 */
public class DefineTag extends Tag
{
	//-------------------------------------------------------------------------
	enum DocType
	{
		XML, HTML
	}

	//-------------------------------------------------------------------------
	public DefineTag(Environment env, QTagName qName, Map<String, String> hsAttribs, Fragment frgBody)
		throws TemplateException
	{
		super(env, qName, hsAttribs, frgBody);

		// This is an error
		if (!hsAttribs.containsKey("var"))
			throw new TemplateException("The 'var' attribute is required for 'define'");

		// check we have a valid type
		if (hsAttribs.containsKey("type"))
		{
			try
			{
				// Checked only when the raw attribute is present; process parses the type again
				// from the evaluated attributes.
				DocType.valueOf(hsAttribs.get("type").toUpperCase());
			} catch (IllegalArgumentException ex)
			{
				throw new TemplateException("Invalid document type '" + hsAttribs.get("type") + "' specified for 'define'");
			}
		}
	}

	//-------------------------------------------------------------------------
	@Override
	protected void process(StringBuffer sbOut, ScopeResolver resolver, Map<String, Object> attributes, ContextInfo ctx)
		throws TemplateException
	{
		try
		{
			// Just check what type of doc we're dealing with
			DocType doctype = attributes.containsKey("type") ? DocType.valueOf(((String)attributes.get("type")).toUpperCase()) : DocType.XML;

			// dump the body of the define into the buffer and then parse the document based on the
			// type we've been told.
			StringBuffer sbXML = new StringBuffer();
			// The root element is named after the enum constant, "XML" or "HTML"; OutTag and
			// SetAttributeTag put this name in front of their paths and read the type back from
			// it.
			sbXML.append("<" + doctype + ">");
			super.processBody(sbXML, resolver, ctx);
			sbXML.append("</" + doctype + ">");

			// now read in the document using the parser for its type
			Document doc = null;
			switch (doctype)
			{
				case XML:
					doc = DocumentHelper.parseText(sbXML.toString());
					break;
				case HTML:
					HTMLReader r = new HTMLReader();
					doc = r.read(new InputSource(new StringReader(sbXML.toString())));
					break;
				default:
					throw new TemplateException("Unknown document type '" + doctype + "'");
			}

			// Now write back the object
			resolver.storeVal((String)attributes.get("var"), ScopeReader.Scope.Root, doc);
		}
		catch (SAXException ex)
		{
			Logger.getLogger(DefineTag.class.getName()).log(Level.SEVERE, null, ex);
			throw new TemplateException("Could not parse content", ex);
		} catch (DocumentException ex)
		{
			Logger.getLogger(DefineTag.class.getName()).log(Level.SEVERE, null, ex);
			throw new TemplateException("Could not parse content", ex);
		}
	}

	//-------------------------------------------------------------------------
	@Override
	protected void toJScript(StringBuffer sbOut, ContextInfo ctx) throws TemplateException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
