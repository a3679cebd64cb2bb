/*
 * Base servlet for JSON REST services. It turns each GET, DELETE, PUT and POST into a call to a
 * protected hook that receives a JSON writer and the resolved target path. Subclasses override
 * only the hooks they support, and the others answer 405 or 400. init must run first, because it
 * builds the single ServiceTypeSerializer that serialize, propagate and the append helpers all
 * share, with this class as its callback. Hook output is buffered and flushed only after the hook
 * returns; on failure, handleException discards pending output, picks a status from the
 * RESTException code and writes the serialized exception instead.
 */
package COM.elrolix.web.servlet;

import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.FileHttpRequest;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.marshaling.reader.WebFormatReader;
import COM.elrolix.web.marshaling.writer.ISerializerCallback;
import COM.elrolix.web.marshaling.writer.SerializeException;
import COM.elrolix.web.marshaling.writer.ServiceTypeSerializer;
import COM.elrolix.web.util.JSONWriterExt;
import COM.elrolix.web.validator.XMLValidator;
import COM.elrolix.webservices.SyntaxDialect;

import java.beans.IntrospectionException;
import java.io.BufferedWriter;
import java.io.FilterWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.JSONWriter;

/**
 * Generic model for RESTful services
 * 
 */
public abstract class HttpRESTModel extends HttpServlet
		implements ISerializerCallback {

	private static final long serialVersionUID = 2132848667678492138L;

	/**
	 * Names the verb given to handleException for its log line; doBodyRequest switches on it and
	 * accepts only PUT and POST.
	 */
	protected enum RequestMethod {
		GET, PUT, POST, DELETE
	}

	protected static final String kPrimaryResponseContentType = "application/json";
	protected static final String kIFrameResponseContentType = "text/html";

	/**
	 * Matches "application/json" optionally followed by parameters, e.g. "application/json;
	 * charset=UTF-8"; the word boundary rejects "application/jsonp", since there is no boundary
	 * between "n" and "p".
	 */
	protected static final Pattern kPattJSONContentType = Pattern
			.compile("^application/json\\b.*");

	/**
	 * Same shape for form posts, whose JSON payload comes from a request parameter rather than
	 * from the body.
	 */
	protected static final Pattern kPattFormPostContentType = Pattern
			.compile("^application/x-www-form-urlencoded\\b.*");

	/**
	 * Finds application/json as one entry of an Accept-style list: in "text/html,
	 * application/json;q=0.9" it matches because a comma and a space precede it and a semicolon
	 * follows; MULTILINE lets ^ and $ also match at line breaks.
	 */
	protected static final Pattern kPattAcceptPrimaryContentType = Pattern
			.compile("(^|[;,])\\s*" + Pattern.quote(kPrimaryResponseContentType)
					+ "\\s*([;,]|$)", Pattern.MULTILINE);

	/**
	 * One page of results plus the full count, so appendRows can report a total larger than the
	 * page, e.g. 20 rows with total 135.
	 */
	public static class Slice<T> {
		public final Collection<T> collection;
		public final long total;

		public Slice(Collection<T> collection, long total) {
			this.collection = collection;
			this.total = total;
		}
	}

	/**
	 * Subclass hook called once from init after the built-in exception settings are registered;
	 * the returned object, not necessarily the one passed in, is compiled and used for all
	 * serialization.
	 */
	protected abstract SerializationProps applySerializationProps(
			SerializationProps props);

	/**
	 * Body-carrying PUT hook, called by doBodyRequest when a tokener could be built; the default
	 * answers 405.
	 */
	protected void doPut(HttpServletRequest request,
			HttpServletResponse response, JSONWriter out, JSONTokener jstok,
			Pather path)
			throws ServletException, IOException, IllegalArgumentException,
			IntrospectionException, IllegalAccessException,
			InvocationTargetException, SerializeException, JSONException,
			RESTException {

		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response, JSONWriter out, JSONTokener jstok,
			Pather path)
			throws ServletException, IOException, IllegalArgumentException,
			IntrospectionException, IllegalAccessException,
			InvocationTargetException, SerializeException, JSONException,
			RESTException {

		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	/**
	 * GET hook called from the container-facing doGet; what it writes to out reaches the client
	 * only if it returns normally.
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response, JSONWriter out, Pather path)
			throws ServletException, IOException, SerializeException,
			JSONException, RESTException {

		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	protected void doDelete(HttpServletRequest request,
			HttpServletResponse response, JSONWriter out, Pather path)
			throws ServletException, IOException, SerializeException,
			JSONException, RESTException {

		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	/**
	 * POST hook used when no tokener exists, e.g. a content type matching neither pattern or a
	 * form post without the payload parameter; the default answers 400.
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response, JSONWriter jsonout, Pather path)
			throws IOException, ServletException, RESTException,
			IllegalArgumentException, IllegalAccessException,
			InvocationTargetException, IntrospectionException, JSONException,
			SerializeException {

		response.sendError(HttpServletResponse.SC_BAD_REQUEST);
	}

	protected void doPut(HttpServletRequest request,
			HttpServletResponse response, JSONWriter jsonout, Pather path)
			throws IOException, ServletException {

		response.sendError(HttpServletResponse.SC_BAD_REQUEST);
	}

	/**
	 * Unwraps the exception, logs it and replaces the pending body with the serialized exception;
	 * a SerializeException during that serialization comes back as JSONException, which every
	 * caller turns into ServletException.
	 */
	protected void handleException(HttpServletRequest request,
			HttpServletResponse response, RequestMethod meth, Pather path,
			Exception e) throws JSONException, ServletException, IOException {
		try {
			Throwable eActual = e;

			// Reflection and servlet wrappers are peeled one level so the log and the status
			// reflect the underlying error; a SerializeException is unwrapped only when it wraps
			// an InvocationTargetException.
			if (e instanceof InvocationTargetException)
				eActual = ((InvocationTargetException) e).getTargetException();
			else if (e instanceof ServletException && e.getCause() != null)
				eActual = e.getCause();
			else if (e instanceof SerializeException
					&& e.getCause() instanceof InvocationTargetException)
				eActual = ((InvocationTargetException) e.getCause())
						.getTargetException();

			// The message joins the verb and the servlet path extended by the resolved path with a
			// colon.
			Logger.getLogger(HttpRESTModel.class.getName()).log(Level.SEVERE,
					meth + ":"
							+ Pather.of(request.getServletPath()).plus(path),
					eActual);

			// Drops body output not yet committed so the error JSON is not appended to
			// half-written hook output; headers and status are kept.
			response.resetBuffer();

			// Only a RESTException sets a status here; any other exception leaves the status the
			// response already had.
			if (eActual instanceof RESTException) {

				RESTException eREST = (RESTException)eActual;
								
				// EExist and ENull share 404; ESuccess and EMulti map to 200 and 207, so throwing
				// them ends a hook early while still sending the serialized exception as body.
				switch (eREST.getCode()) {
				case EAuth:
					// 401 - unauthorized
					response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					break;

				case EDep:
					// 409 -- conflict
					response.setStatus(HttpServletResponse.SC_CONFLICT);
					break;

				case ENull:
				case EExist:
					// 404 - not found
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
					break;

				case EInvalid:
					// 422 - invalid entity
					response.setStatus(422);
					break;

				case EFail:
					response.setStatus(
							HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					break;

				case ESuccess:
					// 200 - OK
					response.setStatus(HttpServletResponse.SC_OK);
					break;

				case EMulti:
					// 207 - multiple results
					response.setStatus(207);
					break;
				}
			}

			// Writes to the container writer directly, not through a BufferedWriter, and the
			// flushBuffer that follows in the request methods sends it.
			response.getWriter().append(serialize(eActual).toString());

		} catch (SerializeException eser) {
			throw new JSONException(eser);
		}
	}

	/**
	 * Request parameter naming the target path when the URL has no path info; null disables that
	 * fallback.
	 */
	private final String pathParam_;

	/**
	 * Request parameter holding the JSON payload of form posts; the no-argument constructor uses
	 * "data".
	 */
	private final String payloadQueryParam_;

	/**
	 * Built by init and used by every serialization and by propagate; null until init has run.
	 */
	private ServiceTypeSerializer jsonser_;

	protected HttpRESTModel() {
		this("data", null);
	}

	protected HttpRESTModel(String sPayloadQueryParam) {
		this(sPayloadQueryParam, null);
	}

	protected HttpRESTModel(String sPayloadQueryParam, String sPathParameter) {
		payloadQueryParam_ = sPayloadQueryParam;
		pathParam_ = sPathParameter;
	}

	public String getPathParamName() {
		return pathParam_;
	}

	public String getPayloadQueryStringParamName() {
		return payloadQueryParam_;
	}

	/**
	 * Registers how exceptions serialize before the subclass adds its settings: RESTException
	 * exposes its code, its subclasses add args, param, results or failures, and every Throwable
	 * gets its localized message as "message" plus a fixed success value of false, so error bodies
	 * resemble failed responses.
	 */
	public void init() throws ServletException {

		SerializationProps props = new SerializationProps();
		props.tagProps(RESTException.class, "code");
		props.hideProps(RESTException.class, "message", "localizedMessage");

		props.tagProps(RESTArgException.class, "args");
		props.tagProps(ParamException.class, "param");

		props.tagProps(RESTMultiStatusException.class, "results");
		props.tagClass(RESTMultiStatusException.StatusNode.class);

		props.tagProps(RESTFormValidationException.class, "failures");
		props.hideProps(XMLValidator.Failure.class, "unprocessedMessage", "class");

		props.tagProps(Throwable.class, "localizedMessage");
		props.renameProperty(Throwable.class, "localizedMessage", "message");
		props.addValue(Throwable.class, "success", false);

		// compile runs after the hook so subclass settings take part; an IntrospectionException
		// fails servlet start-up as a ServletException.
		props = applySerializationProps(props);
		try {
			props.compile();
			jsonser_ = new ServiceTypeSerializer(props, this);
		} catch (IntrospectionException e) {
			throw new ServletException(e);
		}
	}

	protected SerializationProps getSerializationProperties() {
		return jsonser_.getSerializationProps();
	}

	/**
	 * Fixed-size list backed by the argument array: adding or removing throws.
	 */
	protected static Collection<Object> collection(Object... objs) {
		return Arrays.asList(objs);
	}

	/**
	 * Builds a mutable HashMap from pair entries; a repeated key keeps its last value, and no
	 * entries give an empty map.
	 */
	protected static Map<String, Object> hash(
			Map.Entry<String, Object>... ents) {
		Map<String, Object> hash = new HashMap<String, Object>();
		for (Map.Entry<String, Object> ent : ents)
			hash.put(ent.getKey(), ent.getValue());
		return hash;
	}

	/**
	 * Read-only entry for hash; setValue throws, and since equals and hashCode are not overridden,
	 * two entries are equal only if they are the same object.
	 */
	protected static Map.Entry<String, Object> pair(
			final String sKey, final Object oVal) {
		return new Map.Entry<String, Object>() {

			@Override
			public Object setValue(Object value) {
				throw new UnsupportedOperationException();
			}

			@Override
			public Object getValue() {
				return oVal;
			}

			@Override
			public String getKey() {
				return sKey;
			}

		};
	}

	protected Object serialize(Object node) throws SerializeException {
		return jsonser_.serialize(node);
	}

	/**
	 * Reads with the serializer's own settings and the default dialect, so input and output share
	 * one property configuration.
	 */
	protected void propagate(HttpServletRequest request, JSONObject jsobj,
			Object bean)
			throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException, IntrospectionException {
		WebFormatReader fmr = new WebFormatReader(
				jsonser_.getSerializationProps(), SyntaxDialect.Default);
		fmr.transform(jsobj, bean);
	}

	/**
	 * Same as above, but fills the object from the request itself rather than from parsed JSON.
	 */
	protected void propagate(HttpServletRequest request, Object pojo)
			throws IntrospectionException, InvocationTargetException,
			IllegalAccessException {
		WebFormatReader fmr = new WebFormatReader(
				jsonser_.getSerializationProps(), SyntaxDialect.Default);
		fmr.transform(request, pojo);
	}

	/**
	 * Writes keys only, so the caller must already have opened a JSON object; the message key is
	 * left out when null.
	 */
	private void appendStatus(JSONWriter writer, boolean bStatus, String sMessage)
			throws JSONException {
		writer.key("success");
		writer.value(bStatus);
		if (sMessage != null) {
			writer.key("message");
			writer.value(sMessage);
		}
	}

	protected final void appendSuccess(JSONWriter writer) throws JSONException {
		appendStatus(writer, true, null);
	}

	/**
	 * Each value passes through serialize, so beans and dates are converted the same way as in row
	 * output.
	 */
	protected final void append(JSONWriter writer, Map<String, ?> map)
			throws JSONException, SerializeException {
		for (Map.Entry<String, ?> ent : map.entrySet()) {
			writer.key(ent.getKey());
			writer.value(serialize(ent.getValue()));
		}
	}
	
	/**
	 * Wraps one object in a one-element array under the payload key, the shape appendRows produces
	 * but without a total.
	 */
	protected final void appendSingleObject(JSONWriter writer, Object pojo, String sPayloadParam)
			throws JSONException, SerializeException {
		writer.key("success");
		writer.value(true);
		writer.key(sPayloadParam);
		writer.array();
		writer.value(serialize(pojo));
		writer.endArray();
	}

	/**
	 * Like appendSingleObject, but writes the serialized object bare instead of inside an array.
	 */
	protected final void appendObject(
			JSONWriter writer, Object pojo, String sPayloadParam)
			throws JSONException, SerializeException {
		writer.key("success");
		writer.value(true);
		writer.key(sPayloadParam);
		writer.value(serialize(pojo));
	}

	/**
	 * The total is written as given and may differ from the number of rows that follow.
	 */
	protected final void appendRows(
			JSONWriter writer, Collection<?> col, long total, String sPayloadParam)
			throws JSONException, SerializeException {
		writer.key("success");
		writer.value(true);
		writer.key("total");
		writer.value(total);
		writer.key(sPayloadParam);
		writer.array();
		for (Object o : col)
			writer.value(serialize(o));
		writer.endArray();
	}

	/**
	 * Whole-collection form: the total is the collection's size.
	 */
	protected final void appendRows(
			JSONWriter writer, Collection<?> col, String sPayloadParam)
			throws JSONException, SerializeException {
		appendRows(writer, col, col.size(), sPayloadParam);
	}

	protected final void appendRows(
			JSONWriter writer, Slice<?> slice, String sPayloadParam)
			throws JSONException, SerializeException {
		appendRows(writer, slice.collection, slice.total, sPayloadParam);
	}

	/**
	 * Access the path that this request targeted: the request's path info,
	 * or, if there is none, the request parameter with name given by
	 * {@linkplain #getPathParamName()}.
	 */
	protected Pather resolvePath(HttpServletRequest request) {
		// Path info wins whenever present; the parameter is read only when path info is absent and
		// a parameter name was configured.
		String sPathInfo = request.getPathInfo();
		Pather path = Pather.of(sPathInfo);
		if (sPathInfo == null && pathParam_ != null)
			return Pather.of(request.getParameter(pathParam_));
		return path;
	}

	/**
	 * Called before any hook writes, since the writer's encoding is fixed once getWriter has been
	 * called.
	 */
	protected final void configureResponse(
			HttpServletRequest request, HttpServletResponse response) {
		response.setContentType(kPrimaryResponseContentType);
		response.setCharacterEncoding("UTF-8");
	}

	/**
	 * Exceptions thrown by the hook go to handleException; a JSONException from the writer or from
	 * handleException becomes a ServletException.
	 */
	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException, IOException {
		configureResponse(request, response);
		try {
			
			Pather ident = resolvePath(request);
			try {
				JSONWriterExt jsonout = createWriter(response);
				doGet(request, response, jsonout, ident);
				jsonout.flush();
			} catch (IllegalArgumentException e) {
				handleException(request, response, RequestMethod.GET, ident, e);
			} catch (ServletException e) {
				handleException(request, response, RequestMethod.GET, ident, e);
			} catch (SerializeException e) {
				handleException(request, response, RequestMethod.GET, ident, e);
			} catch (IOException e) {
				handleException(request, response, RequestMethod.GET, ident, e);
			} catch (RESTException e) {
				handleException(request, response, RequestMethod.GET, ident, e);
			}
		} catch (JSONException e) {
			throw new ServletException(e);
		}
		// Commits whatever is buffered, whether hook output or the error body, because the writer
		// from createWriter never flushes the container writer.
		response.flushBuffer();
	}

	/**
	 * Same flow as doGet; being final, it leaves the four-argument hook as the only way to change
	 * DELETE handling.
	 */
	protected final void doDelete(HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException, IOException {
		configureResponse(request, response);
		try {
			Pather ident = resolvePath(request);
			try {
				JSONWriterExt jsonout = createWriter(response);
				doDelete(request, response, jsonout, ident);
				jsonout.flush();
			} catch (IllegalArgumentException e) {
				handleException(request, response, RequestMethod.DELETE, ident,
						e);
			} catch (ServletException e) {
				handleException(request, response, RequestMethod.DELETE, ident,
						e);
			} catch (SerializeException e) {
				handleException(request, response, RequestMethod.DELETE, ident,
						e);
			} catch (IOException e) {
				handleException(request, response, RequestMethod.DELETE, ident,
						e);
			} catch (RESTException e) {
				handleException(request, response, RequestMethod.DELETE, ident,
						e);
			}
		} catch (JSONException e) {
			throw new ServletException(e);
		}

		response.flushBuffer();
	}

	/**
	 * PUT always goes through doBodyRequest; unlike POST there is no multipart branch.
	 */
	protected final void doPut(HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException, IOException {
		configureResponse(request, response);
		doBodyRequest(RequestMethod.PUT, request, response);
		response.flushBuffer();
	}

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException, IOException {
		configureResponse(request, response);

		// Multipart bodies skip JSON parsing and go to doFileUploadRequest, whose errors bypass
		// handleException and become ServletException.
		if (FileHttpRequest.isMultipartContent(request)) {
			try {
				doFileUploadRequest(request, response);
			} catch (JSONException e) {
				throw new ServletException(e);
			} catch (SerializeException e) {
				throw new ServletException(e);
			}
		} else
			doBodyRequest(RequestMethod.POST, request, response);
		response.flushBuffer();
	}

	/**
	 * Handles a multipart encoded file upload request.
	 */
	protected void doFileUploadRequest(HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException, IOException, JSONException, SerializeException {
		// The default only sets 400, with an empty body.
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
	}

	/**
	 * A non-null tokener selects the five-argument hook and null the four-argument one; any verb
	 * other than PUT or POST raises IllegalArgumentException, which handleException then reports.
	 */
	protected void doBodyRequest(RequestMethod meth,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		try {
			Pather path = resolvePath(request);
			// For a form post the JSON text comes from the payload parameter, e.g.
			// data={"name":"x"} when the parameter name is "data".
			JSONTokener jstok = createTokener(request,
					request.getContentType(),
					request.getParameter(payloadQueryParam_));
			try {
				JSONWriterExt jsonout = createWriter(response);
				if (jstok != null) {
					switch (meth) {

					case PUT:
						doPut(request, response, jsonout, jstok, path);
						break;

					case POST:
						doPost(request, response, jsonout, jstok, path);
						break;

					default:
						throw new IllegalArgumentException(meth.name());
					}
				} else {
					switch (meth) {

					case PUT:
						doPut(request, response, jsonout, path);
						break;

					case POST:
						doPost(request, response, jsonout, path);
						break;

					default:
						throw new IllegalArgumentException(meth.name());
					}
				}

				// Reached only on success, so output of a failed hook stays in the BufferedWriter
				// and is never sent.
				jsonout.flush();

			} catch (IllegalArgumentException e) {
				handleException(request, response, meth, path, e);
			} catch (IntrospectionException e) {
				handleException(request, response, meth, path, e);
			} catch (IllegalAccessException e) {
				handleException(request, response, meth, path, e);
			} catch (InvocationTargetException e) {
				handleException(request, response, meth, path, e);
			} catch (SerializeException e) {
				handleException(request, response, meth, path, e);
			} catch (ServletException e) {
				handleException(request, response, meth, path, e);
			} catch (IOException e) {
				handleException(request, response, meth, path, e);
			} catch (RESTException e) {
				handleException(request, response, meth, path, e);
			}
		} catch (JSONException e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Returns a tokener over the body for JSON content types, over the parameter text for form
	 * posts, and null when the type is missing, matches neither pattern, or the form parameter is
	 * absent.
	 */
	protected JSONTokener createTokener(
			HttpServletRequest request, String sContentType, String sRootParam)
			throws IOException {
		if (sContentType != null) {
			if (kPattJSONContentType.matcher(sContentType).matches())
				return new JSONTokener(request.getReader());
			else if (kPattFormPostContentType.matcher(sContentType).matches())
				return sRootParam == null ? null : new JSONTokener(sRootParam);
		}
		return null;
	}

	/**
	 * Characters held before the BufferedWriter writes through; output beyond this reaches the
	 * container buffer before the hook finishes.
	 */
	private static final int BUFFERED_WRITER_SIZE = 65536;

	protected JSONWriterExt createWriter(HttpServletResponse response)
			throws IOException {
		// The container's writer is not flushed here but by response.flushBuffer(), which, unlike
		// a writer flush, leaves an answer sent with sendError whole.
		return new JSONWriterExt(new BufferedWriter(new FilterWriter(response.getWriter()) {
			@Override
			public void flush() {}
		}, BUFFERED_WRITER_SIZE));
	}

	/**
	 * Rethrows rather than returning a value, as the two overloads below also do.
	 */
	@Override
	public Object handleAccessorException(
			IllegalAccessException e, Object object, String propertyName)
			throws IllegalAccessException {
		throw e;
	}

	@Override
	public Object handleAccessorException(
			IllegalArgumentException e, Object object, String propertyName)
			throws IllegalArgumentException {
		throw e;
	}

	@Override
	public Object handleAccessorException(
			InvocationTargetException e, Object object, String propertyName)
			throws InvocationTargetException {
		throw e;
	}

	/**
	 * Returns the object unchanged instead of failing on a type the serializer does not handle.
	 */
	@Override
	public Object handleUnsupportedType(Object object)
			throws IllegalArgumentException {
		return object;
	}

	/**
	 * Dates become milliseconds since the epoch, e.g. new Date(0) serializes as 0; every other
	 * value keeps the serializer's result.
	 */
	@Override
	public Object handleType(Object original, Object ret)
			throws JSONException, SerializeException {
		if (original instanceof Date)
			return ((Date) original).getTime();
		return ret;
	}

	@Override
	public Object handlePropertyMapping(Object node, String sKey,
			Object original, Object retval) throws JSONException, SerializeException {
		return retval;
	}
	
	/**
	 * Merges a partial JSON update with pojo's current state: keys in jsobj win, and keys found
	 * only in the serialized pojo are added unless null or JSONObject.NULL. With jsobj
	 * {"name":"b"} and pojo serializing to {"name":"a","id":7,"note":null}, the result is
	 * {"name":"b","id":7}. pojo must serialize to a JSONObject or the cast fails.
	 */
	protected JSONObject fillInJSONObject(JSONObject jsobj, Object pojo) throws SerializeException, JSONException {
		JSONObject jsOld = (JSONObject)serialize(pojo);
		JSONObject jsNew = new JSONObject();
		for (Iterator<String> it = jsobj.keys(); it.hasNext();) {
			String sKey = it.next();
			jsNew.put(sKey, jsobj.get(sKey));
		}
		for (Iterator<String> it = jsOld.keys(); it.hasNext();) {
			String sKey = it.next();
			Object oValue = jsOld.get(sKey);
			if (jsobj.has(sKey))
				jsNew.put(sKey, jsobj.get(sKey));
			else if (oValue != null && !oValue.equals(JSONObject.NULL))
				jsNew.put(sKey, oValue);
		}
		return jsNew; 
	}
}
