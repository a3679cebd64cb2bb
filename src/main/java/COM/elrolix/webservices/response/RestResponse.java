/*
 * Holds an ordered list of top-level response elements and writes them into a service response
 * writer. The URI constructor seeds the list with a request-URI element and, when the token is
 * non-empty, a token element; serialize then emits every element as a root node in list order.
 */
package COM.elrolix.webservices.response;

import COM.elrolix.web.marshaling.writer.IServiceResponse;

import java.util.ArrayList;

public class RestResponse
{
	ArrayList<RestResponseElement> elements_;

    public RestResponse(String requestURI, String token)
    {
    	elements_ = new ArrayList<RestResponseElement>();
        RestResponseElement reqURI = new RestResponseElement(RestResponseElement.kTypeRequestURI);
        reqURI.setValue(requestURI);
        elements_.add(reqURI);

        if (token != null && token.length() > 0)
        {
          RestResponseElement reqToken = new RestResponseElement(RestResponseElement.kTypeRequestToken);
          reqToken.setValue(token);
          elements_.add(reqToken);
        }
    }

    public RestResponse()
    {
    	elements_ = new ArrayList<RestResponseElement>();
    }
    
	public void addElement(RestResponseElement element)
	{
		// Null elements are skipped, so serialize never meets one.
		if (element != null)
			elements_.add(element);
	}
	
	public ArrayList<RestResponseElement> getAllElements()
	{
		return elements_;
	}
	
	public void serialize(IServiceResponse response) throws ServiceResponseException
	{
		for (RestResponseElement element : elements_)
			element.serialize(response, null);
    }

}
