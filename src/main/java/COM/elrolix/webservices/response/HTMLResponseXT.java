package COM.elrolix.webservices.response;

import COM.elrolix.webservices.utility.FMEWebServiceException;

/**
 * An extension for XML service class that provides an XML to HTML service
 * response. This allows many of the advantages such as ease of use that exist
 * immediately for the XML service response available to exist for the HTML
 * response. In essence the XMLResponse is reused in its entirety.
 * <p>
 * The templater can be given at construction time or set afterwards; without
 * a templater an HTML error document is returned.
 * <p>
 * The template filter selects the template used for the conversion.
 */
public class HTMLResponseXT extends XMLResponse {
	
	private HTMLTemplater templater_ = null;
	private String filter_ = null;
	
    /**
     * Constructor for the HTMLResponse XT object.
     * @param templater A templater object to be used to process the XML string
     */
    public HTMLResponseXT(HTMLTemplater templater) throws ServiceResponseException {
        // Only the MIME type differs from XMLResponse; node building is inherited unchanged.
        mimeType_ = "text/html";

		templater_ = templater;
    }
	
    /**
     * Constructor for the HTMLResponse XT object with no templater.
     */
    public HTMLResponseXT() throws ServiceResponseException {
        mimeType_ = "text/html";
    }

    public void setTemplater(HTMLTemplater templater) {
		templater_ = templater;
    }

    public void setTemplateFilter(String filter) {
		filter_ = filter;
    }

    /**
     * If templater is not null, converts the masterObject_ to a XML string and
     * returns the HTML conversion of it.
     *
     * If templater is null, an error document is returned.
     *
     * Any exceptions thrown during the HTML generation will
     * result in an error content being output.
     *
     * @see COM.elrolix.webservices.response.XMLResponse#toString()
     */
    @Override
    public String toString() {
        // Never throws: every failure becomes an HTML error page, so the client always gets an
        // HTML document.
        String htmlString = null;

        try {
            // Without a templater the response cannot be rendered, so an error document is
            // produced instead of raw XML.
            if (templater_ == null) {
                throw new FMEWebServiceException(FMEWebServiceException.FMEWebServiceExceptionType.INTERNAL_ERROR,
                    "HTML response is not available for this type of request");
            }

            String xmlString = super.toString();

            String templateFile = templater_.getTemplateFile(filter_);
            // A null here covers an unknown filter and a configured template whose file exists in
            // neither the localized nor default form.
            if (templateFile == null) {
                throw new FMEWebServiceException(FMEWebServiceException.FMEWebServiceExceptionType.INTERNAL_ERROR,
                    "Undefined HTML template filter '" + filter_ + "'");
            }

            htmlString = templater_.convert(xmlString, templateFile);
        }
        catch (FMEWebServiceException e) {
            // Any error here is output as an HTML error document
            htmlString = showError(e.getMessage());
        }

        return htmlString;
    }

    /**
     * Simply display an error message.
     *
     * @param error The error string to display.
     * @return An HTML description of the error.
     */
    private String showError(String error) {
        StringBuilder output = new StringBuilder();

        output.append("<html>");
        output.append("<head>");
        output.append("<title>Service Exception</title>");
        output.append("</head>");
        output.append("<body bgcolor=\"white\">");
        // The message may contain the filter name or file paths, so it is escaped before going
        // into the page.
        output.append(escapeHtml(error));
        output.append("</body>");
        output.append("</html>");

        return output.toString();
    }

    /**
     * Escapes HTML special characters so the text is shown literally.
     *
     * @param text The text to escape, may be null.
     * @return The escaped text, or null when the input is null.
     */
    private static String escapeHtml(String text) {
        // A null message makes the builder append the text "null" into the page body.
        if (text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /* (non-Javadoc)
     * @see COM.elrolix.webservices.response.XMLResponse#getType()
     */
    @Override
    public String getType() {
        return ("html");
    }

}
