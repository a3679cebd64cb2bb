package COM.elrolix.web.marshaling.writer;

import COM.elrolix.webservices.response.ServiceResponseException;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public interface IServiceResponse {

    /**
     * Name of the root node every response is built under.
     */
    public final static String kServiceResponse = "serviceResponse";

    // service-response fields    
    public final static String kStatusInfo = "statusInfo";
    public final static String kStatus = "status";
    public final static String kMessage = "message";
    public final static String kServiceSuccess = "success";
    public final static String kServiceFailure = "failure";
    
    // FME result field
    public final static String kFMETransResult = "fmeTransformationResult";
    public final static String kFMEEngineResponse = "fmeEngineResponse";
    public final static String kFMEServerResponse = "fmeServerResponse";
    public final static String kStatusMessage = "statusMessage";
    public final static String kStatusNumber = "statusNumber";
    public final static String kStatusSession = "session";
    
    // response formats    
    public final static String kJSONFormat = "json";
    public final static String kHTMLFormat = "html";
    public final static String kXMLFormat = "xml";
    public final static String kRAWFormat = "raw";
    /**
     * A NUL character, so it cannot clash with ordinary message text.
     */
    public final static String kMsgDelimiter = "\0";
    
	/**
	 * Serializer used to turn node bodies into the response's own representation.
	 */
	public abstract IServiceTypeSerializer getSerializer();

	/**
	 * Responds to a service request normally.
	 *
	 * @param response  A HttpServletResponse instance
	 * @throws java.io.IOException e
	 */
    public void send(HttpServletResponse response) throws IOException;

	/**
	 * Add a node to the root 'serviceResponse'.
	 *
	 * @param nodeName the nodeName to create and add
	 * @param nodeBody, must be a material type in order to be added.
	 */
    public abstract Object addNode(String nodeName, Object nodeBody) throws ServiceResponseException;
    
	/**
	 * Add a node under the specified 'parent'. If parent is null, then it will
	 * be added to the root-node 'serviceResponse'.
	 * 
	 * @param parentName is the 'parentName:parent'. parent name eg.
	 *            'statusInfo:status'
	 *            'statusInfo:status:session'
	 *            'fmeTransformationResult:fmeEngineResponse'
	 * @param nodeName is the target childNode to add
	 * @param nodeBody is the body value in target childNode
	 * @return this or null if nodeName is already defined
	 */
	public abstract Object addChild(String parentName, String nodeName, Object nodeBody) throws ServiceResponseException;

    
	/**
	 * Add a child node of a parent node.
     * @param parent the parent element name.  "/" means root level.
     * @param nodeName the node name to create.
     * @param nodeBody the node object.
     * @return null if could not add; the last added node, if successful.
	 */
	public abstract Object addChild(Object parent, String nodeName, Object nodeBody) throws ServiceResponseException;
	
	/**
	 * Copies the properties of the given object into the response.
	 */
	public abstract void mergeProperties(Object o) throws ServiceResponseException;

	/**
	 * Looks up a node previously added by name.
	 */
	public abstract Object getNode(String nodeName) throws ServiceResponseException;
	
	public abstract String toString();
	
	/**
	 * Response format, expected to be one of the format constants above.
	 */
	public abstract String getType();
	
	public abstract void setStatus(int nStatus);

	/**
	 * Clears the built response so the instance can be filled again.
	 */
	public abstract void reset() throws JSONException;
	    
}
