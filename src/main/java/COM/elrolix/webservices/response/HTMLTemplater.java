package COM.elrolix.webservices.response;

import COM.elrolix.webservices.utility.FMEWebServiceException;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Maps template filter names to XSL files listed in an XML configuration and applies them to XML
 * response strings.
 */
public class HTMLTemplater {

	private Map<String, String> templates_ = new HashMap<String, String>();
	private String templatesDir_ = null;
	private Locale locale_;

	public HTMLTemplater(Locale locale) {
		locale_ = locale;
	}

	/**
	 * Clearing comes first, so a failed load leaves no templates rather than the previous set.
	 */
	public void loadConfig(String configFilePath) throws FMEWebServiceException {
		// Clear previous configuration (if any)
		templates_.clear();

		// Check if the configuration file exists or not
		File configFile = new File(configFilePath);
		if (!configFile.exists()) {
			throw new FMEWebServiceException(FMEWebServiceException.FMEWebServiceExceptionType.INTERNAL_ERROR,
					"HTML templates configuration file is not found.");
		}

		// Assumes the template files directory is the same as the config's 
		templatesDir_ = configFile.getAbsoluteFile().getParent();

		// Try to parse the configuration file
		try {
			// Entity expansion is turned off so the configuration file cannot pull in outside
			// content while it is parsed.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder(); 

			Document doc = builder.parse(configFile);

			// Get all templates
			NodeList allTemplates = doc.getElementsByTagName("template");

			// Loop on each template in the XML and add it to the templates map
			for (int i = 0; i < allTemplates.getLength(); ++i) {
				// Get template element
				Element template = (Element)allTemplates.item(i);

				// Get filter and path strings
				templates_.put(template.getAttribute("filter"), template.getAttribute("path"));
			}

		}
		catch (Exception e) {
			throw new FMEWebServiceException(FMEWebServiceException.FMEWebServiceExceptionType.INTERNAL_ERROR,
					"Failed to load HTML templates configuration file: " + e.getMessage());
		}
	}

	public String getTemplateFile(String filterName) throws FMEWebServiceException {
		if ((filterName == null) || (filterName.length() == 0)) {
			throw new FMEWebServiceException(FMEWebServiceException.FMEWebServiceExceptionType.INTERNAL_ERROR,
					"HTML template filter must be a non-empty string");
		}

		// The map is created with the object and never set to null, so an unloaded templater
		// reaches the lookup and returns null instead of this error.
		if (templates_ == null) {
			throw new FMEWebServiceException(FMEWebServiceException.FMEWebServiceExceptionType.INTERNAL_ERROR,
					"HTML templates configuration file is not loaded yet");
		}

		// Get template xsl file for this filter
		String templName = templates_.get(filterName);
		if (templName == null) {
			return null;
		}

		// The template name is resolved relative to the configuration file's directory
		String templFile = templatesDir_ + System.getProperty("file.separator") + templName;

		// Assume template may have localized sub variations (using a simple suffix <name>_<locale>.xsl). We try to find 
		// this file first. If it does not exist, we ensure the default template exists and return it.
		String locale = locale_.toString();

		// Try using the locale of the templater
		int lastDot = templFile.lastIndexOf(".");
		// For example "dir/list.xsl" with locale "fr_CA" becomes "dir/list_fr_CA.xsl"; a file
		// name without a dot takes the suffix at its end.
		if (lastDot <= templFile.lastIndexOf(System.getProperty("file.separator"))) lastDot = templFile.length();
		String templFile_locale = templFile.substring(0, lastDot) + "_" + locale + templFile.substring(lastDot);
		File tFile = new File(templFile_locale);
		if (tFile.exists()) {
			return templFile_locale;
		}

		// Not found but the default template exists
		tFile = new File(templFile);
		if (!tFile.exists()) {
			// Neither variation exists, return a null string
			return null;
		}

		// Default template exists, return it
		return templFile;
	}

	public String convert(String xmlString, String templateFile) throws FMEWebServiceException {
		// Prepare output writer
		StringWriter outputWriter = new StringWriter();

		try {
			// Use the factory to create a template containing the xsl file
			TransformerFactory tFactory = TransformerFactory.newInstance();
			// The XSL file is compiled again on every call; nothing is cached.
			Transformer transformer = tFactory.newTransformer(new StreamSource(new File(templateFile)));

			// Only the output encoding is fixed; the output method comes from the stylesheet, so
			// the result may be HTML or text.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

			transformer.transform(
					new StreamSource(new StringReader(xmlString)), // Feed xml content as string
					new StreamResult(outputWriter)); // Write into string
		}
		catch (Exception e) {
			// Any error here is thrown further and will be displayed as an error format
			throw new FMEWebServiceException(FMEWebServiceException.FMEWebServiceExceptionType.INTERNAL_ERROR, 
					"Failed to generate HTML using template '" + templateFile + "': " + e.getMessage());
		}

		// Return the converted xml content (may be HTML or text depending on xslt)
		return outputWriter.toString();
	}		
}
