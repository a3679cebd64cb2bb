package COM.elrolix.web.servlet;

import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.marshaling.writer.SerializeException;
import COM.elrolix.web.util.JSONListIterator;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.JSONWriter;

/**
 * A specialisation of {@link HttpRESTModel} for implementing Sencha Ext.js
 * {@code JSONStore} endpoints. Most built-in Ext.js JsonStores should work
 * properly with no {@code Reader} overrides. There are a few low-level options
 * for fine-tuning the API to suit other needs. To interface with the Ext.js
 * widgets, you can use this:
 *
 * <p>
 *
 * {@code
 * var jsonStore = new Ext.data.JsonStore({
 *     autoDestroy: true,
 *     autoLoad: false,
 *     autoSave: false,
 *     fields: { name: "Garden Gnome", qty: 2},
 *     root: "payload",
 *     url: "path/to/endpoint"
 * });
 * }
 *
 * <p>
 *
 * Note: Ext.js JsonStore will use the next available integer as an id for
 * newly created objects. This might not always work so you might have to
 * implement your own base class instead and have the {@code selfCoordinate}
 * field be managed by the REST model implementation instead. You can even have
 * it set in the {@link #validate(org.json.JSONObject, javax.servlet.http.HttpServletRequest)}
 * if you feel like abusing it for whatever nefarious ends.
 *
 * @param <T> The POJO realisation of the endpoint
 */
public abstract class HttpExtJSONStoreModel<T> extends HttpRESTModel {

    /**
     * GET of the whole collection when no paging parameters are given.
     *
     * @param request HttpServletRequest context
     * @return All elements of the collection
     * @throws ServletException
     * @throws RESTException
     * @throws UnsupportedOperationException To signal that this is not
     * supported.
     */
    protected Collection<T> getRootCollection(HttpServletRequest request)
    throws ServletException, RESTException {
        throw new UnsupportedOperationException();
    }

    /**
     * Specialised GET that is triggered during paging operations.
     *
     * @param request HttpServletRequest context
     * @param nOffset The first element to send
     * @param nQuantity How many elements to send
     * @return A slice of the data to send
     * @throws ServletException
     * @throws RESTException
     * @throws UnsupportedOperationException To signal that this is not
     * supported. Not even pretending to do it.
     */
    protected Slice<T> getRootCollection(HttpServletRequest request, int nOffset, int nQuantity)
    throws ServletException, RESTException {
        throw new UnsupportedOperationException();
    }

    /**
     * Get the object denoted by {@code ident} in the store.
     *
     * @param request HTTP request context
     * @param ident The identifier path of the object
     * @return A POJO that corresponds to whatever is denoted by
     * {@code ident}.
     * @throws ServletException
     * @throws RESTException
     * @throws UnsupportedOperationException To signal that this is not
     * supported.
     */
    protected T getObject(HttpServletRequest request, Pather ident)
    throws ServletException, RESTException {
        throw new UnsupportedOperationException();
    }

    /**
     * Get the object denoted by {@code jsobj} in the store. It's highly
     * recommended to reimplement this method in sanely designed models for
     * simplifying our models.
     * 
     * @param request HTTP request context
     * @param jsobj The JSONObject to manipulate
     * @return A POJO that corresponds to whatever is denoted by
     * {@code jsobj}. May be null or be a newly created instance if it doesn't
     * exist.
     * @throws ServletException Any exception that occurs due to callbacks
     * @throws RESTException Any exception that occurs due to callbacks
     * @throws UnsupportedOperationException To signal that getObject with a
     * {@code Pather} as a parameter should be used. Does not throw when calls
     * for {@link HttpRESTModel#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, org.json.JSONWriter, COM.elrolix.utility.ds.Pather)}
     */
    protected T getObject(HttpServletRequest request, JSONObject jsobj)
    throws ServletException, RESTException {
        throw new UnsupportedOperationException();
    }

    /**
     * Specialised PUT versions of {@link #getObject(javax.servlet.http.HttpServletRequest, org.json.JSONObject)},
     * {@link #createObject(javax.servlet.http.HttpServletRequest, COM.elrolix.utility.ds.Pather)} and
     * {@link #addObject(javax.servlet.http.HttpServletRequest, COM.elrolix.utility.ds.Pather, java.lang.Object)},
     * but with no options to store modifications.
     * This overload is the recommended.
     *
     * @param request HTTP request context
     * @param ident The identifier path minus the {@link #payloadParam_}
     * @param pojo THe full POJO that has been modified in-place
     * @return A new POJO that refers to the updated object
     * @throws ServletException
     * @throws RESTException
     * @throws UnsupportedOperationException
     */
    protected T putObject(HttpServletRequest request, Pather ident, T pojo)
    throws ServletException, RESTException {
        throw new UnsupportedOperationException();
    }

    /**
     * Stores a POJO that has been modified in-place, without an identifier
     * path.
     *
     * @param request HTTP request context
     * @param pojo The full POJO that has been modified in-place
     * @return A POJO that refers to the updated object
     * @throws ServletException
     * @throws RESTException
     * @throws UnsupportedOperationException
     */
    protected T putObject(HttpServletRequest request, T pojo)
    throws ServletException, RESTException {
        throw new UnsupportedOperationException();
    }

    /**
     * Creates a new POJO for the given identifier path.
     *
     * @param request HTTP request context
     * @param ident The identifier path
     * @return A newly created POJO
     * @throws ServletException
     * @throws UnsupportedOperationException
     */
    protected T createObject(HttpServletRequest request, Pather ident)
    throws ServletException {
        throw new UnsupportedOperationException();
    }

    /**
     * Creates a new POJO from the incoming JSONObject. Defaults to
     * {@link #createObject(javax.servlet.http.HttpServletRequest, COM.elrolix.utility.ds.Pather)}.
     *
     * @param request HTTP request context
     * @param ident The identifier path
     * @param raw The JSONObject sent over the HTTP request
     * @return A newly created POJO
     * @throws ServletException
     * @throws JSONException
     * @throws RESTException
     */
    protected T createObject(HttpServletRequest request, Pather ident, JSONObject raw)
    throws ServletException, JSONException, RESTException {
        // Subclasses needing the raw body override this overload; by default the JSON is ignored.
        return createObject(request, ident);
    }

    /**
     * Adds a newly created POJO to the store.
     *
     * @param request HTTP request context
     * @param ident The identifier path
     * @param pojo The POJO to add
     * @return A POJO that refers to the added object
     * @throws ServletException
     * @throws RESTException
     * @throws UnsupportedOperationException
     */
    protected T addObject(HttpServletRequest request, Pather ident, T pojo)
    throws ServletException, RESTException {
        throw new UnsupportedOperationException();
    }

    /**
     * Deletes the object denoted by {@code path}.
     *
     * @param request HTTP request context
     * @param path The identifier path
     * @return true if the object was deleted
     * @throws ServletException
     * @throws RESTException
     * @throws UnsupportedOperationException
     */
    protected boolean deleteObject(HttpServletRequest request, Pather path)
    throws ServletException, RESTException {
        throw new UnsupportedOperationException();
    }

    /**
     * POST entry method that can deal with batches of JSONObjects coming in. Follows the Ext.js JsonStore convention.
     *
     * @param request HTTP request context
     * @param aIter Iterator that yields mutable JSONObjects created from the onboard JSONString in the HTTP request.
     * @return true if the objects were deleted
     * @throws ServletException
     */
    protected boolean deleteObjects(HttpServletRequest request, Iterator<?> aIter)
    throws ServletException {
        throw new UnsupportedOperationException();
    }

    /**
     * Sanity checks the incoming JSONObject for sanity checking BEFORE the
     * payload is committed to the object. Don't hesitate to cast
     * {@code root} and do your tests on {@code fields} if you're unsure of the
     * virtue of the client sending this. It's better to check the POJO instead
     * of committing it because it might revert anything.
     *
     * @param root The JSONObject that corresponds to the payload sent over the
     * HTTP request
     * @param request HTTP request context
     * @return true if the sanity checks are ok.
     */
    protected boolean validate(JSONObject root, HttpServletRequest request) {
        // The default accepts everything, so create and update requests go straight through to
        // propagate.
        return true;
    }

    /**
     * Specifies whether we're dealing with ExtJS 3 or not. If so, some
     * differences to our normal structure can be dealt with.
     *
     * @param bExtJS3 true if we're talking to something compatible with ExtJS
     * @deprecated Here for completeness
     */
    @Deprecated
    protected final void setExtJS3(boolean bExtJS3) {
        extjs3_ = bExtJS3;
    }
    /**
     * Only read by the PUT and POST handlers to unwrap or expect the payload key.
     */
    private boolean extjs3_ = false;

    /**
     * Specifies whether batch operations are allowed or not
     *
     * @param bBatch true if batch operations are allowed
     */
    protected final void setBatch(boolean bBatch) {
        batch_ = bBatch;
    }
    /**
     * When set, and ExtJS 3 mode is off, POSTs with a body are treated as batch updates and never
     * as creates.
     */
    private boolean batch_ = false;

    /**
     *
     * @param sRootNodeName The base server path
     */
    protected HttpExtJSONStoreModel(String sRootNodeName) {
        super(sRootNodeName);
        // The root node name serves both as the server path and as the JSON key that wraps records
        // in requests and responses.
        payloadParam_ = sRootNodeName;
    }

    /**
     * The base name for our root object in JSON commands. Cannot be updated
     * once the servlet has been initialised.
     *
     * @serial
     */
    private final String payloadParam_;

    protected static final String kParamXAction = "xaction";

    /**
     *
     * @param request HTTP request context
     * @param response Where the JSONObject is to be sent back
     * @param out JSON writer that's already initialised by an inherited method
     * @param path Vector of items denoting the object. The null item denotes
     * the beginning of the list
     * @throws ServletException
     * @throws IOException
     * @throws SerializeException
     * @throws JSONException
     * @throws RESTException
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response, JSONWriter out, Pather path)
    throws ServletException, IOException, SerializeException, JSONException, RESTException {
        try {
            // This writer wraps the response writer directly rather than using the supplied out,
            // so output from both would interleave on the same stream.
            JSONWriter jsonout = new JSONWriter(response.getWriter());
            String sStart = request.getParameter("start");
            String sLimit = request.getParameter("limit");
            T object = null;
            Collection<T> col = null;
            Slice<T> slice = null;
            // With an empty path, start and limit must both be present to get a paged Slice; if
            // either is missing the whole collection is fetched instead. A non-numeric value makes
            // parseInt throw NumberFormatException, which is answered with 400 below.
            if (path.count == 0) {
                if ((sLimit != null) && (sStart != null)) {
                    slice = getRootCollection(request, Integer.parseInt(sStart), Integer.parseInt(sLimit));
                } else {
                    col = getRootCollection(request);
                }
            } else {
                object = getObject(request, path);
            }
            // The envelope object is opened only after every lookup has returned, so an
            // UnsupportedOperationException or NumberFormatException from the lookups occurs
            // before any JSON has been written and sendError can still be used.
            jsonout.object();
            if (slice != null) {
                appendRows(jsonout, slice, payloadParam_);
            } else if (col != null) {
                appendRows(jsonout, col, payloadParam_);
            } else {
                // Reached both for a path lookup and when getRootCollection returned null; in the
                // second case a null object is what gets serialised.
                appendSingleObject(jsonout, object, payloadParam_);
            }
            jsonout.endObject();
        } catch (UnsupportedOperationException excpt) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            Logger.getLogger(HttpExtJSONStoreModel.class.getName()).log(Level.WARNING, null, excpt);
        } catch (NumberFormatException excpt) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            Logger.getLogger(HttpExtJSONStoreModel.class.getName()).log(Level.WARNING, null, excpt);
        }
    }

    /**
     * {@inheritDoc}.
     *
     * @param request {@inheritDoc}.
     * @param response {@inheritDoc}.
     * @param out {@inheritDoc}.
     * @param jstok {@inheritDoc}.
     * @param path {@inheritDoc}.
     * @throws ServletException {@inheritDoc}.
     * @throws IOException {@inheritDoc}.
     * @throws IllegalArgumentException {@inheritDoc}.
     * @throws IntrospectionException {@inheritDoc}.
     * @throws IllegalAccessException {@inheritDoc}.
     * @throws InvocationTargetException {@inheritDoc}.
     * @throws SerializeException {@inheritDoc}.
     * @throws JSONException {@inheritDoc}.
     * @throws RESTException {@inheritDoc}.
     */
    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response, JSONWriter out, JSONTokener jstok, Pather path)
    throws ServletException, IOException, IllegalArgumentException, IntrospectionException, IllegalAccessException, InvocationTargetException, SerializeException, JSONException, RESTException {
        try {
            // An empty path means the collection root, which cannot be replaced as a whole, so the
            // request is answered with 400.
            if (path.count > 0) {
                Object jsobj = jstok.nextValue();
                if (jsobj instanceof JSONObject) {
                    // The envelope is opened before the lookup, so a RESTException thrown below
                    // leaves a half-written object on out.
                    out.object();
                    T pojo = getObject(request, path);
                    if (pojo == null) {
                        throw new RESTException(RESTException.ErrorCodes.ENull);
                    } else {
                        // In ExtJS 3 mode the record arrives wrapped under the payload name, for
                        // example {"payload": {...}} when the root node name is "payload";
                        // otherwise the body is the record itself. getJSONObject throws
                        // JSONException if that key is missing.
                        JSONObject jsobjObj = extjs3_
                            ? ((JSONObject) jsobj).getJSONObject(payloadParam_)
                            : (JSONObject) jsobj;
                        // Validation runs against the incoming JSON filled in with the POJO's
                        // current values, and propagate is called only after it passes, so a
                        // rejected request never modifies the POJO.
                        if (validate(fillInJSONObject(jsobjObj, pojo), request)) {
                            propagate(request, jsobjObj, pojo);
                        } else {
                            throw new RESTException(RESTException.ErrorCodes.EInvalid);
                        }
                        // putObject may return a different instance, and that returned instance is
                        // what gets serialised back to the client.
                        pojo = putObject(request, path, pojo);
                        appendSingleObject(out, pojo, payloadParam_);
                        out.endObject();
                    }
                } else {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                }
            } else {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
        } catch (UnsupportedOperationException excpt) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
    }

    /**
     * {@inheritDoc}.
     *
     * @param request {@inheritDoc}.
     * @param response {@inheritDoc}.
     * @param out {@inheritDoc}.
     * @param path {@inheritDoc}.
     * @throws ServletException {@inheritDoc}.
     * @throws IOException {@inheritDoc}.
     * @throws SerializeException {@inheritDoc}.
     * @throws JSONException {@inheritDoc}.
     * @throws RESTException {@inheritDoc}.
     */
    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response, JSONWriter out, Pather path)
    throws ServletException, IOException, SerializeException, JSONException, RESTException {
        try {
            if (path.count > 0) {
                out.object();
                // A false result from deleteObject is reported as ENull rather than as success.
                if (deleteObject(request, path)) {
                    appendSuccess(out);
                    out.endObject();
                } else {
                    throw new RESTException(RESTException.ErrorCodes.ENull);
                }
            } else {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
        } catch (UnsupportedOperationException excpt) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
    }

    /**
     * Used to provide read and create functionality for the dataset
     *
     * @param request {@inheritDoc}
     * @param response {@inheritDoc}
     * @param out {@inheritDoc}
     * @param path {@inheritDoc}
     * @throws IOException {@inheritDoc}
     * @throws ServletException {@inheritDoc}
     * @throws RESTException {@inheritDoc}
     * @throws IllegalArgumentException {@inheritDoc}
     * @throws IllegalAccessException {@inheritDoc}
     * @throws InvocationTargetException {@inheritDoc}
     * @throws IntrospectionException {@inheritDoc}
     * @throws JSONException {@inheritDoc}
     * @throws SerializeException {@inheritDoc}
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response, JSONWriter out, Pather path)
    throws IOException, ServletException, RESTException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, IntrospectionException, JSONException, SerializeException {
        // An xaction parameter on a POST without a body selects the Ext.js command style; only
        // "read" is accepted here, and any other value gets 400. Without the parameter the request
        // is passed to the parent class.
        String sXAction = request.getParameter(kParamXAction);
        if (sXAction != null) {
            try {
                if (sXAction.equals("read")) {
                    // Read
                    String sStart = request.getParameter("start");
                    String sLimit = request.getParameter("limit");
                    Collection<T> col = null;
                    Slice<T> slice = null;
                    // The same paging rule applies as in doGet: both start and limit are required,
                    // and a non-numeric value is answered with 400 below.
                    if ((sLimit != null) && (sStart != null)) {
                        slice = getRootCollection(request, Integer.parseInt(sStart), Integer.parseInt(sLimit));
                    } else {
                        col = getRootCollection(request);
                    }
                    out.object();
                    if (slice != null) {
                        appendRows(out, slice, payloadParam_);
                    } else {
                        // If getRootCollection returns null, appendRows receives null here,
                        // because unlike doGet this branch has no single-object fallback.
                        appendRows(out, col, payloadParam_);
                    }
                    out.endObject();
                } else {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                }
            } catch (UnsupportedOperationException excpt) {
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            } catch (NumberFormatException excpt) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
        } else {
            super.doPost(request, response, out, path);
        }
    }

    /**
     *
     * @param request HTTP request context
     * @param response Where the JSONObject is to be sent back
     * @param out JSON writer that's already initialised by an inherited method
     * @param jstok JSON tokenizer that's already carrying the data
     * @param path Vector of items denoting the object. The null item denotes
     * the beginning of the list
     * @throws ServletException
     * @throws IOException
     * @throws SerializeException
     * @throws JSONException
     * @throws RESTException
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response, JSONWriter out, JSONTokener jstok, Pather path)
    throws ServletException, IOException, IllegalArgumentException, IntrospectionException, IllegalAccessException, InvocationTargetException, SerializeException, JSONException, RESTException {
        try {
            // The paths are checked in a fixed order. ExtJS 3 commands come first, then batch
            // updates, then the single-create fallback. In ExtJS 3 mode a request without xaction
            // falls through to the create path.
            if (extjs3_) {
                String sXAction = request.getParameter(kParamXAction);
                if (sXAction != null) {
                    if (sXAction.equals("destroy")) {
                        // Destroy
                        out.object();
                        try {
                            // deleteObjects receives an iterator over whatever sits under the
                            // payload key. An IllegalArgumentException caused by JSON parsing is
                            // unwrapped so callers see a JSONException. A false result is
                            // reported as ENull rather than as success.
                            if (!deleteObjects(request, new JSONListIterator(
                                ((JSONObject) jstok.nextValue()).get(payloadParam_)
                            ))) {
                                throw new RESTException(RESTException.ErrorCodes.ENull);
                            }
                        } catch (IllegalArgumentException excpt) {
                            if (excpt.getCause() instanceof JSONException) {
                                throw (JSONException) excpt.getCause();
                            } else {
                                throw excpt;
                            }
                        }
                        appendSuccess(out);
                        out.endObject();
                    } else if (sXAction.equals("update")) {
                        // Update
                        Object root = jstok.nextValue();
                        if (root instanceof JSONArray) {
                            JSONArray jsarr = (JSONArray) root;
                            Collection<T> results = new ArrayList<>(jsarr.length());
                            // Records are stored one at a time as they are read, so a
                            // RESTException or a non-object element part way through leaves the
                            // earlier records already written.
                            for (int i = 0; i < jsarr.length(); i++) {
                                Object next = jsarr.get(i);
                                // FIXME atm we don't transport data according to standards
                                //    so a JSONObject is required and processed here
                                if (next instanceof JSONObject) {
                                    JSONObject jsobj = (JSONObject) next;
                                    T pojo = getObject(request, jsobj);
                                    if (pojo == null) {
                                        throw new RESTException(RESTException.ErrorCodes.ENull);
                                    }

                                    if (validate(fillInJSONObject(jsobj, pojo), request)) {
                                        propagate(request, jsobj, pojo);
                                    } else {
                                        throw new RESTException(RESTException.ErrorCodes.EInvalid);
                                    }

                                    putObject(request, pojo);
                                    results.add(pojo);
                                } else {
                                    // After a non-object element, 400 is sent and nothing more
                                    // is written.
                                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                                    return;
                                }
                            }

                            out.object();
                            appendRows(out, results, payloadParam_);
                            out.endObject();
                        } else if (root instanceof JSONObject) {
                            JSONObject jsobj = (JSONObject) root;
                            // For a single object the envelope is opened before validation, so a
                            // failure leaves it unterminated.
                            out.object();
                            T pojo = getObject(request, jsobj);

                            if (pojo == null) {
                                throw new RESTException(RESTException.ErrorCodes.ENull);
                            }

                            if (validate(fillInJSONObject(jsobj, pojo), request)) {
                                propagate(request, jsobj, pojo);
                                putObject(request, pojo);
                                appendSingleObject(out, pojo, payloadParam_);
                                out.endObject();
                            } else {
                                throw new RESTException(RESTException.ErrorCodes.EInvalid);
                            }
                        } else {
                            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                        }
                    } else {
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    }
                    return;
                }
            } else if (batch_) {
                Object root = jstok.nextValue();
                // In batch mode the body must be an object holding the payload key. A lone object
                // under that key is wrapped into a one-element array so both shapes share the loop
                // below. Any other body shape fails its cast with ClassCastException.
                Object oRootContent = ((JSONObject) root).get(payloadParam_);
                JSONArray jsarr;
                if (oRootContent instanceof JSONObject) {
                    // If we are given only one item to deal with
                    jsarr = new JSONArray(new Object[]{oRootContent});
                } else {
                    // Array of JSONObjects to process
                    jsarr = (JSONArray) oRootContent;
                }
                Collection<T> results = new ArrayList<>(jsarr.length());
                for (int i = 0; i < jsarr.length(); i++) {
                    Object next = jsarr.get(i);
                    if (next instanceof JSONObject) {
                        JSONObject jsobj = (JSONObject) next;
                        T pojo = getObject(request, jsobj);
                        if (pojo == null) {
                            throw new RESTException(RESTException.ErrorCodes.ENull);
                        }

                        if (validate(fillInJSONObject(jsobj, pojo), request)) {
                            propagate(request, jsobj, pojo);
                        } else {
                            throw new RESTException(RESTException.ErrorCodes.EInvalid);
                        }

                        // The return value of putObject is ignored here, so the results list holds
                        // the POJOs as they were modified in place.
                        putObject(request, pojo);
                        results.add(pojo);
                    } else {
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                        return;
                    }
                }

                out.object();
                appendRows(out, results, payloadParam_);
                out.endObject();
                // Batch mode always returns here; a create is never reached when batch is enabled.
                return;
            }

            Object jsobj = jstok.nextValue();

            if (jsobj instanceof JSONObject) {
                jsobj = (extjs3_
                    ? ((JSONObject) jsobj).getJSONObject(payloadParam_)
                    : (JSONObject) jsobj);
                // For a create, validation sees only the raw JSON because there is no POJO yet to
                // fill in from.
                if (!validate((JSONObject) jsobj, request)) {
                    throw new RESTException(RESTException.ErrorCodes.EInvalid);
                }
                // createObject defaults to the Pather-only overload, which throws unless
                // overridden, and that exception is reported as 405.
                T pojo = createObject(request, path, (JSONObject) jsobj);
                propagate(request, (JSONObject) jsobj, pojo);

                // addObject may return a different instance, and that returned instance is the one
                // serialised back to the client.
                pojo = addObject(request, path, pojo);
                out.object();
                appendSingleObject(out, pojo, payloadParam_);
                out.endObject();
            } else {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
        } catch (UnsupportedOperationException excpt) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
    }
}
