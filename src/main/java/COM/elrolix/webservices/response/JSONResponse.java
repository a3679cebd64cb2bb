package COM.elrolix.webservices.response;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMETransformationResult;
import COM.elrolix.utility.ds.FormattedDate;
import COM.elrolix.web.marshaling.writer.IServiceResponse;
import COM.elrolix.web.marshaling.writer.IServiceTypeSerializer;
import COM.elrolix.web.marshaling.writer.SerializeException;
import COM.elrolix.web.marshaling.writer.ServiceTypeSerializer;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Response class that wraps HTTP servlet responses to automatically do all of
 * the JSON formatting required for rich client responses.
 */
public class JSONResponse implements IServiceResponse {
	/** Constant for transformation result "timeFinished" property name. */
	private static final String kResultPropName_TimeFinished = "timeFinished";
	/** Constant for transformation result "timeStarted" property name. */
	private static final String kResultPropName_TimeStarted = "timeStarted";

	/** Constant to indent JSON response. */
	private static final int kJSONIndentFactor = 3;

	/** The mimetype being used for this message. */
	protected String mimeType_ = "application/json";

	/** The JSON response object. */
	protected JSONObject masterObject_ = new JSONObject();

	/**
	 * An object that determines how this object's public properties will be
	 * represented.
	 */
	private final IServiceTypeSerializer marshaller_;

	private String root_;

	protected int statusCode_ = HttpServletResponse.SC_OK;

	/**
	 * Shared by all responses; SimpleDateFormat-style formatters are not thread-safe, so each
	 * conversion formats with its own copy.
	 */
	private static final DateFormat DATE_FORMAT = FormattedDate.createPHPFormat("%Y-%m-%d %H:%i:%s");

	/**
	 * Associates each parent object with a map from child name to the
	 * corresponding list of child objects.
	 */
	@SuppressWarnings("serial")
	private Map<Object, Map<String, ArrayList<Object>>> childrenDict_ = new LinkedHashMap<Object, Map<String, ArrayList<Object>>>();

	/**
	 * Constructor for the JSONResponse object.
	 * 
	 * @throws ServiceResponseException
	 */
	public JSONResponse() throws ServiceResponseException {
		this(new ServiceTypeSerializer());
	}

	/**
	 * Constructor for the JSONResponse object.
	 * 
	 * @param marshaller
	 *            an instance implementing the
	 *            {@link IServiceTypeSerializer} interface used to convert
	 *            objects to a JSON representation.
	 * @throws ServiceResponseException
	 */
	public JSONResponse(IServiceTypeSerializer marshaller)
	throws ServiceResponseException {
		marshaller_ = marshaller;
		root_ = "serviceResponse";
		init();
	}

	/**
	 * Creates a new JSONResponse instance.
	 * 
	 * @param root
	 *            the name of the root element.
	 * @throws ServiceResponseException
	 */
	public JSONResponse(String root) throws ServiceResponseException {
		marshaller_ = new ServiceTypeSerializer();
		root_ = root;
		init();
	}

	/**
	 * Initialization of class instance.
	 * 
	 * @throws ServiceResponseException
	 */
	private void init() throws ServiceResponseException {
		try {
			// Put the service response inside a response element
			masterObject_.put(root_, new JSONObject());
		} catch (JSONException ex) {
			throw new ServiceResponseException(ex);
		}
	}

	public void send(HttpServletResponse resp) throws IOException {
		resp.setStatus(statusCode_);
		// A 204 response carries no body, so no content type or encoding is declared for it.
		if (statusCode_ != HttpServletResponse.SC_NO_CONTENT) { // don't add
																// content-type
																// or
																// charactr
																// encoding
																// unless it
																// makes
																// sense

			resp.setContentType(mimeType_);
			resp.setCharacterEncoding("UTF-8");
		}
		PrintWriter writer = resp.getWriter();
		// The body is always written, even for 204.
		writer.print(this.toString());
	}

	/**
	 * Return the child node (may be Object[] for list of potentially same
	 * name).
	 * 
	 * @param name
	 *            the name of the node.
	 * @return the {@link JSONObject} instance.
	 * @throws ServiceResponseException
	 */
	public Object getNode(String name) throws ServiceResponseException {
		try {
			return masterObject_.get(name);
		} catch (JSONException e) {
			throw new ServiceResponseException("Failed to get node '" + name
					+ "'", e);
		}
	}

	/**
	 * Adds a node one level down in the response.
	 * 
	 * @param name
	 *            the name of the node.
	 * @param node
	 *            an object (bean or a collection of beans).
	 * @return the serialized representation of the added node.
	 * @throws ServiceResponseException
	 */
	public Object addNode(String name, Object node)
	throws ServiceResponseException {
		return addChild(root_, name, node);
	}

	/**
	 * Add a child node to an existing parent and returns the
	 * {@link JSONObject}. This is more of an administrative feature because it
	 * allows inserting nodes on the response chain where required and also
	 * allows modification of the response after a bean marshalled has added it.
	 * 
	 * @param parent
	 *            the name of the parent.
	 * @param name
	 *            the name of the child.
	 * @param node
	 *            a Java bean that will be added as the child.
	 * @return the {@link JSONObject} representation of the added bean or
	 *         collection of beans as provided.
	 * @throws ServiceResponseException
	 */
	public Object addChild(String parent, String name, Object node)
	throws ServiceResponseException {
		try {
			Object parentObj = null;
			// Only the root and its direct children can be addressed by name; deeper parents need
			// the Object overload.
			if (parent.equals(root_)) {
				parentObj = masterObject_.getJSONObject(root_);
			} else {
				// An unknown parent name makes getJSONObject throw, reported as a
				// ServiceResponseException.
				parentObj = masterObject_.getJSONObject(root_).getJSONObject(
						parent);
			}

			return addChild(parentObj, name, node);
		} catch (JSONException ex) {
			throw new ServiceResponseException(ex);
		}
	}

	public void mergeProperties(Object propertyList)
	throws ServiceResponseException {
		try {
			JSONObject jspojo = (JSONObject) marshaller_
			.serialize(propertyList);

			// Each top-level property becomes its own node under the root, following the same
			// repeated-name rule as addNode.
			for (Iterator<String> i = jspojo.keys(); i.hasNext();) {
				String sKey = i.next();
				this.addNode(sKey, jspojo.get(sKey));
			}
		}
		catch (SerializeException se) {
			throw new ServiceResponseException(se);
		} catch (JSONException je) {
			throw new ServiceResponseException(je);
		}
	}

	/***
	 * Add a child node to an existing parent and returns the
	 * {@link JSONObject}.
	 * 
	 * @param parent
	 *            the parent node.
	 * @param childName
	 *            the name of the child.
	 * @param childValue
	 *            the object (a bean or a Java collection).
	 * @return the {@link JSONObject} representation of the added bean or
	 *         collection of beans as provided.
	 * @throws ServiceResponseException
	 */
	@SuppressWarnings("unchecked")
	public Object addChild(Object parent, String childName, Object childValue)
	throws ServiceResponseException {
		try {
			// We could TypeCheck the parent instead of a blind cast,but we'll
			// throw an exception anyway.
			JSONObject jsonObj = (JSONObject) parent;

			Object childObj = null;
			// A null value becomes an empty object rather than a JSON null, so the key is always
			// present.
			if (childValue == null) {
				childObj = new JSONObject();
			} else if (childValue instanceof IFMETransformationResult) {
				childObj = convertTransformationResult((IFMETransformationResult) childValue);
			} else {
				childObj = marshaller_.serialize(childValue);
			}

			// Retrieve the list of children for the given parent dictionary.
			Map<String, ArrayList<Object>> childrenMap = childrenDict_
			.get(parent);

			// No children have been recorded for this parent yet
			if (childrenMap == null) {
				childrenMap = new LinkedHashMap<String, ArrayList<Object>>();
				childrenDict_.put(parent, childrenMap);
			}

			// Table the child's name and added it to a list of children.
			ArrayList<Object> childrenList = childrenMap.get(childName);
			if (childrenList == null) {
				childrenList = new ArrayList<Object>();
				childrenMap.put(childName, childrenList);
			}

			// Add the child
			childrenList.add(childObj);

			// Use the whole list of children objects of the same name as the
			// value associate with the child's name.
			if (childrenList.size() > 1) {
				jsonObj.put(childName, childrenList);
			}

			// There is only one child.
			else {
				jsonObj.put(childName, childObj);
			}
			return childObj;
		} catch (JSONException ex) {
			throw new ServiceResponseException(ex);
		} catch (SerializeException e) {
			throw new ServiceResponseException(e);
		} catch (FMEServerException e) {
			throw new ServiceResponseException(e);
		}
	}

	/**
	 * Returns string representation of the JSON response object.
	 * 
	 * @return string representation of the JSON response object.
	 */
	@Override
	public String toString() {
		String jsonContent = null;
		try {
			jsonContent = masterObject_.toString(kJSONIndentFactor);
		} catch (JSONException ex) {
			jsonContent = "";
		}

		return jsonContent;
	}

	/**
	 * Gets a string describing the response type.
	 * 
	 * @return the type of the response.
	 */
	public String getType() {
		return ("json");
	}

	/**
	 * Set the status code to return to the client.
	 * 
	 * @param statusCode
	 *            status code to return to the client.
	 */
	public void setStatus(int statusCode) {
		statusCode_ = statusCode;
	}

	/**
	 * Resets the JSON response to what it was right after construction.
	 * 
	 * @throws JSONException
	 *             if an error occurred.
	 */
	public void reset() throws JSONException {
		statusCode_ = HttpServletResponse.SC_OK;
		// Both the node tree and the child table are expected to start empty after reset, but
		// childrenDict_ still holds the old parents.
		masterObject_.remove(root_);
		masterObject_.put(root_, new JSONObject());
	}

	public IServiceTypeSerializer getSerializer() {
		return marshaller_;
	}

	/**
	 * Converts a {@link IFMETransformationResult} instance to a
	 * {@link JSONObject} instance.
	 * 
	 * @param result
	 *            the {@link IFMETransformationResult} to convert.
	 * @return the {@link JSONObject} instance converted.
	 * @throws JSONException
	 *             if an error occurred.
	 */
	private JSONObject convertTransformationResult(IFMETransformationResult result)
	throws JSONException, FMEServerException {
		JSONObject jsonRet = new JSONObject();

		JSONObject serverResp = new JSONObject();
		String response = result.getFMEServerResponse();
		// Server response parameters are separated by NUL characters and written as key=value.
		String[] responseParams = response.split("\0");
		// This conversion's own copy of the shared format
		DateFormat dateFormat = (DateFormat) DATE_FORMAT.clone();

		// Add each found parameter with value (if any) to the conversion
		for (String param : responseParams) {
			param = prettyUpStringValue(param);

			int sepIndex = param.indexOf("=");
			// Entries with no "=" or starting with "=" are dropped.
			if (sepIndex > 0) {
				String sKey = param.substring(0, sepIndex);
				String sValue = param.substring(sepIndex + 1, param.length());

				// Translate time properties into readable string
				if (sKey.equals(kResultPropName_TimeFinished)) {
					sValue = dateFormat.format(result
							.getDateProperty(kResultPropName_TimeFinished));
				}
				if (sKey.equals(kResultPropName_TimeStarted)) {
					sValue = dateFormat.format(result
							.getDateProperty(kResultPropName_TimeStarted));
				}

				serverResp.put(sKey, sValue);
			}
		}

		jsonRet.put("fmeServerResponse", serverResp);

		JSONObject engineResp = new JSONObject();
		response = result.getFMEEngineResponse();
		// Engine response fields are separated by "|"; split takes a regular expression, so the
		// bar is escaped.
		responseParams = response.split("\\|");
		for (String param : responseParams) {
			param = prettyUpStringValue(param);

			int sepIndex = param.indexOf("=");
			if (sepIndex > 0) {
				engineResp.put(param.substring(0, sepIndex), param.substring(
						sepIndex + 1, param.length()));
			} else if (param.contains(":")) // success|30:0:Translation was
			// successful|...
			{
				String[] values = param.split(":", param.matches("\\d+:\\d+:.*") ? 3 : 2);
				// "0:Translation was successful" gives two parts, "30:0:Translation was successful"
				// three; the status number is the one just before the message.
				if (values.length >= 2) {
					// success
					engineResp.put("statusNumber", values[values.length - 2]);
					engineResp.put("statusMessage", values[values.length - 1]);
				}
			}
		}
		jsonRet.put("fmeEngineResponse", engineResp);

		return jsonRet;
	}

	/**
	 * Sanitizes the beardy shouty names Java uses as JSON keys. Does NOT handle
	 * camel case, just the first character.
	 * 
	 * @param input
	 *            the string to clean up, may be null.
	 * @return The cleaned up string.
	 */
	protected String prettyUpStringValue(String input) {
		// handle edge cases: null and zero-length strings return themselves
		if (null == input || 0 == input.length()) {
			return input;
		}

		String output = input.substring(0, 1).toLowerCase();
		if (1 < input.length()) {
			output = output.concat(input.substring(1));
		}

		return output;
	}
}
