/*
 * A response with no body: the node, serializer and type methods return null and do nothing. Only
 * status codes reach the wrapped servlet response.
 */
package COM.elrolix.webservices.response;

import COM.elrolix.web.marshaling.writer.IServiceResponse;
import COM.elrolix.web.marshaling.writer.IServiceTypeSerializer;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class EmptyResponse implements IServiceResponse {

    public EmptyResponse(HttpServletResponse response) {
        this.response = response;
    }

    public IServiceTypeSerializer getSerializer() {
        return null;
    }

    /**
     * Writes nothing, and the argument is ignored; the status is already on the response given to
     * the constructor.
     */
    public void send(HttpServletResponse resp) throws IOException {
    }

    public Object addNode(String name, Object node) throws ServiceResponseException {
        return null;
    }

    public Object addChild(String parentName, String name, Object node) throws ServiceResponseException {
        return null;
    }

    public Object addChild(Object parent, String name, Object node) throws ServiceResponseException {
        return null;
    }

    public void mergeProperties(Object propertyList) throws ServiceResponseException {
    }

    public Object getNode(String name) throws ServiceResponseException {
        return null;
    }

    public String getType() {
        return null;
    }

    /**
     * The code is written to the wrapped response at once, not held until send.
     */
    public void setStatus(int nStatusCode) {
        response.setStatus(nStatusCode);
    }

    public void reset() throws JSONException {
        response.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Reference to a response object.
     */
    private final HttpServletResponse response;
}
