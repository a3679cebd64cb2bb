package COM.elrolix.web.template.xmltags;

import COM.elrolix.web.template.ContextInfo;
import COM.elrolix.web.template.Environment;
import COM.elrolix.web.template.QTagName;
import COM.elrolix.web.template.ScopeResolver;
import COM.elrolix.web.template.Tag;
import COM.elrolix.web.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.HTMLWriter;
import org.dom4j.io.OutputFormat;

/**
 * Defines a tag which writes out the markup of a Document created by the 'define' tag. The 'doc'
 * attribute gives the Document; the optional 'path' attribute is an XPath, relative to the root
 * element, selecting the nodes to write. Without a path the whole content of the root element is
 * written. XML documents are written as XML, HTML documents through an HTMLWriter.
 */
public class OutTag extends Tag
{
	//-------------------------------------------------------------------------
	public OutTag(Environment env, QTagName qName, Map<String, String> hsAttribs)
		throws TemplateException
	{
		super(env, qName, hsAttribs);

		// This is an error
		if (!hsAttribs.containsKey("doc"))
			throw new TemplateException("'doc' is a required attribute for 'out' tag");
	}

	//-------------------------------------------------------------------------
	@Override
	protected void process(StringBuffer sbOut, ScopeResolver resolver, Map<String, Object> attributes, ContextInfo ctx)
		throws TemplateException
	{
		try
		{
			// Let's get the node in question
			Document doc = (Document)attributes.get("doc");
			List<?> nodes = null;
			if (attributes.containsKey("path"))
			{
				// The path is appended directly, so it should begin with '/'; for example "/div"
				// becomes "/HTML/div".
				nodes = doc.selectNodes("/" + doc.getRootElement().getName() + attributes.get("path"));
			}else
				nodes = doc.getRootElement().content();

			// Okay, now for any nodes found, lets dump their markup out
			switch (DefineTag.DocType.valueOf(doc.getRootElement().getName().toUpperCase()))
			{
				case XML:
					for (Object nd : nodes)
					{
						sbOut.append(((Node)nd).asXML());
					}
					break;
				case HTML:
					StringWriter w = new StringWriter();
					OutputFormat format = OutputFormat.createPrettyPrint();
					// Output is plain HTML, not XHTML, so empty elements are not self-closed.
					format.setXHTML(false);
					HTMLWriter htmlWriter = new HTMLWriter(w, format);
					for (Object nd : nodes)
						htmlWriter.write((Node)nd);
					// Flushed so the writer's buffered output reaches the StringWriter before the
					// buffer is copied.
					htmlWriter.flush();
					sbOut.append(w.getBuffer());
					break;
			}
		}
		catch (IOException ex)
		{
			throw new TemplateException("Problem writing document", ex);
		}
	}

	//-------------------------------------------------------------------------
	@Override
	protected void toJScript(StringBuffer sbOut, ContextInfo ctx) throws TemplateException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
