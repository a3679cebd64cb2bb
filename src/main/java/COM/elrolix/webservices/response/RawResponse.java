/*
 * Collects a single transformation result from a marshaling writer and sends it as a plain-text
 * HTTP body. Callers pass the result to addNode under the name "fmeTransformationResult"; getNode
 * returns the stored object and send reads it, so addNode must come before send for any content to
 * appear. The other tree-building, reset and status calls of the interface have no effect here,
 * and getSerializer always throws.
 */
package COM.elrolix.webservices.response;

import COM.elrolix.fmeserver.api.IFMETransformationResult;
import COM.elrolix.web.marshaling.writer.IServiceResponse;
import COM.elrolix.web.marshaling.writer.IServiceTypeSerializer;

import java.io.BufferedOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class RawResponse implements IServiceResponse
{
	private static final String kPropResults = "results";
	
	// We expect the transformation result to be a particular class 
	private IFMETransformationResult result_ = null;
	
	@Override
	public void mergeProperties(Object properties)
	{
		
	}

	@Override
	public Object addChild(String parentID, String name, Object properties)
	{
		return properties;
	}

	@Override
	public Object addChild(Object parent, String name, Object properties)
	{
		return properties;
	}

	@Override
	public Object addNode(String name, Object properties)
	{
		// Any other node name is ignored and returns null; a later matching call replaces the
		// earlier result.
		if (name.equals("fmeTransformationResult"))
		{
			// A properties object of another type fails here with a ClassCastException.
			result_ = (IFMETransformationResult)properties;
			return result_;
		}
		else
			return null;
	}

	@Override
	public void reset() throws JSONException
	{
		
	}

	@Override
	public String getType()
	{
		return "raw";
	}

	@Override
	public IServiceTypeSerializer getSerializer()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void send(HttpServletResponse response)
	{
        String respContent = ""; 
        
        if (result_ != null)
        {
            respContent = result_.getFMEServerResponse();
        }
        
        StringBuilder respString = new StringBuilder();

        // Response format: "success", a NUL separator, then the content.
        respString.append("success");
        // For content "abc" the body becomes the bytes "success", NUL, "abc"; with no result it is
        // "success" followed by NUL alone.
        respString.append('\0');
        respString.append(respContent);
        
        response.setContentType("text/plain");
        
        try (BufferedOutputStream bos = new BufferedOutputStream(response.getOutputStream()))
        {
	        bos.write(respString.toString().getBytes());
        }
        catch(IOException e)
        {
        	// Write failures are ignored.
        }

	}

	@Override
	public void setStatus(int status)
	{
	}

	@Override
	public Object getNode(String name)
	{
		if (name.equals("fmeTransformationResult"))
		{
			return result_;
		}
		else
			return null;
	}

}
