package COM.elrolix.webservices.response;

import COM.elrolix.webservices.SyntaxDialect;

import org.json.JSONException;
import org.json.XML;

public class XMLResponse extends JSONResponse
{
	private static final String kXmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	public XMLResponse() throws ServiceResponseException
	{
		super();
		mimeType_ = "text/xml";
		getSerializer().setDialect(SyntaxDialect.CollectionWrapped);
	}

	public XMLResponse(String type) throws ServiceResponseException
	{
		super(type);
		mimeType_ = "text/xml";
		getSerializer().setDialect(SyntaxDialect.CollectionWrapped);
	}

	@Override
	public String toString()
	{
		StringBuffer xmlString = new StringBuffer();

		xmlString.append(XMLResponse.kXmlHeader);
		
		try {
			xmlString.append(XML.toString(masterObject_));
		} catch (JSONException ex) {
			xmlString.append("<Exception>");
			xmlString.append(ex.getMessage());
			xmlString.append("</Exception>");
		}

		return xmlString.toString();
	}

	@Override
	public String getType()
	{
		return "xml";
	}
	
	@Override
	protected String prettyUpStringValue (String input)
	{
		String output = input;
		
		if (output.contains("\u0000"))	
			output = output.replace("\u0000", "\\u0000");
		
		return output;
	}
}
