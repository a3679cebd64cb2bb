/*
 * Builds a tree of response nodes, each with a type, a property map or a single value, and child
 * elements grouped by type. Callers fill in properties and children, then serialize walks the tree
 * depth-first, creating each node through the writer and passing the returned handle as the parent
 * of its children.
 */
package COM.elrolix.webservices.response;

import COM.elrolix.web.marshaling.writer.IServiceResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class RestResponseElement
{
	public static final String kTypeRequestURI = "requestURI";
	public static final String kTypeRequestToken = "token";
	
	public static final String kElementName = "name";
	public static final String kElementType = "type";
	public static final String kElementDescription = "description";
	public static final String kElementURI = "uri";
	
	private Map<String, Object> properties_;
	/**
	 * Keyed by child type in first-insertion order; each list keeps its children in the order they
	 * were added.
	 */
	private Map<String, ArrayList<RestResponseElement>> childrenMap_;
	private String type_ = null;
	private Object nodeValue_ = null;
	
	public RestResponseElement(String type)
	{
		properties_ = new LinkedHashMap<String, Object>();
		childrenMap_ = new LinkedHashMap<String, ArrayList<RestResponseElement>>();
		type_ = type;
	}

	public RestResponseElement(String type, String uri)
	{
		properties_ = new LinkedHashMap<String, Object>();
		childrenMap_ = new LinkedHashMap<String, ArrayList<RestResponseElement>>();

		type_ = type;
		// Same as the one-argument form, plus the URI stored under the "uri" property.
		properties_.put(RestResponseElement.kElementURI, uri);
	}
	
	
	public void setName(String name)
	{
		properties_.put(RestResponseElement.kElementName, name);
	}
	
	public void setURI(String uri)
	{
		properties_.put(RestResponseElement.kElementURI, uri);
	}
	
	public void setDescription(String description)
	{
		properties_.put(RestResponseElement.kElementDescription, description);
	}

	public void setProperty(String name, Object value)
	{
		properties_.put(name, value);
	}
	
	public void setValue(Object value)
	{
		nodeValue_ = value;
	}
	
	public void addChild(RestResponseElement element)
	{
		// Children are grouped by type, so adding types A, B, A serializes as A, A, B rather than
		// in call order.
		ArrayList<RestResponseElement> childrenList = childrenMap_.get(element.getType());

		if (childrenList == null)
		{
			childrenList = new ArrayList<RestResponseElement>();
			childrenMap_.put(element.getType(), childrenList);
		}
		
		childrenList.add(element);
	}

	public String getType()
	{
		return type_;
	}
	
	public String getName()
	{
		return (String) properties_.get(RestResponseElement.kElementName);
	}
	
	public String getDescription()
	{
		return (String) properties_.get(RestResponseElement.kElementDescription);
	}

	public String getURI()
	{
		return (String) properties_.get(RestResponseElement.kElementURI);
	}
	
	public Object getProperty(String name)
	{
		return properties_.get(name);
	}

	public void serialize(IServiceResponse response, Object parentNode) throws ServiceResponseException
	{
		Object propValue = null;

		// A set value replaces the whole property map in the output, so properties set alongside a
		// value are not written.
		if (nodeValue_ != null)
			propValue = nodeValue_;
		else
			propValue = properties_;
		
		Object thisNode = null;
		
		// A null parent marks a root, so addNode is used; otherwise addChild goes under the
		// parent's handle. The handle returned becomes the parent for this element's children.
		if (parentNode == null)
			thisNode = response.addNode(type_, propValue);
		else
			thisNode = response.addChild(parentNode, type_, propValue);

		
		if (childrenMap_.size() > 0)
		{
			
			for (String childrenType : childrenMap_.keySet())
			{
				ArrayList<RestResponseElement> children = childrenMap_.get(childrenType);

				for (int i = 0; i < children.size(); i++)
				{
					children.get(i).serialize(response, thisNode);
				}
			}
		}
	}
}
