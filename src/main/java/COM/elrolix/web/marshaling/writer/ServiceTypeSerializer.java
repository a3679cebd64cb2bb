/*
 * Converts an object graph into values the org.json library can emit: arrays and collections
 * become JSONArray, maps and exposed beans become JSONObject, scalars pass through and dates
 * become strings. The public serialize starts a recursive walk that counts depth against the
 * maximum in the serialization settings and yields null past it. An optional callback can replace
 * each property value, each accessor failure, each unsupported type and finally each node's
 * result. The access types in includes_ decide which bean properties are written, and the current
 * dialect decides proxy wrapping.
 */
package COM.elrolix.web.marshaling.writer;

import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.marshaling.def.AccessType;
import COM.elrolix.web.marshaling.def.DateFormats;
import COM.elrolix.webservices.SyntaxDialect;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceTypeSerializer implements IServiceTypeSerializer {

    /**
     * Supplies the depth limit, the exposed classes and their compiled property descriptors.
     */
    private SerializationProps traits_;
    private ISerializerCallback callback_;
    private SyntaxDialect dialect_ = SyntaxDialect.Default;
    // Each serializer formats with its own copy, since the shared SimpleDateFormat is not thread safe.
    private DateFormat dateformat_ = (DateFormat) DateFormats.standard.clone();

    /**
     * Access types whose bean properties are written; by default only readable ones are, and after
     * clearIncludes a bean yields an empty object.
     */
    private EnumSet<AccessType> includes_ = EnumSet.of(AccessType.Readable);

    public ServiceTypeSerializer() {
        this(new SerializationProps(), null);
    }

    public ServiceTypeSerializer(SerializationProps traits) {
        this(traits, null);
    }

    public ServiceTypeSerializer(ISerializerCallback callback) {
        this(new SerializationProps(), callback);
    }

    public ServiceTypeSerializer(SerializationProps traits, ISerializerCallback callback) {
        traits_ = traits;
        callback_ = callback;
    }

    /**
     * A null traits keeps the current settings, but callback and dialect are always replaced, so
     * passing null removes them.
     */
    public void init(SerializationProps traits, SyntaxDialect dialect, ISerializerCallback callback) {
        if (traits != null) {
            traits_ = traits;
        }
        callback_ = callback;
        dialect_ = dialect;
    }

    public void setSerializationProps(SerializationProps traits) {
        traits_ = traits;
    }

    public SerializationProps getSerializationProps() {
        return traits_;
    }

    public void setDialect(SyntaxDialect dialect) {
        dialect_ = dialect;
    }

    /**
     * Passing null makes dates serialize through Date.toString instead.
     */
    public void setDateFormat(DateFormat format) {
        dateformat_ = format;
    }

    public void addIncludes( AccessType... types ) {
        for( AccessType type : types ) {
            includes_.add(type);
        }
    }

    public void removeIncludes( AccessType... types ) {
        for( AccessType type : types ) {
            includes_.remove(type);
        }
    }

    public void clearIncludes() {
        includes_.clear();
    }

    /**
     * Uses the compiled descriptor's name when the class has one, otherwise the simple class name,
     * e.g. "Order" for a class Order.
     */
    public String elementName(Class<?> clazz) {
        SerializationProps.CompiledDescriptor descriptor = traits_.getCompiledDescriptor(clazz);
        if (descriptor != null) {
            return descriptor.name;
        } else {
            return clazz.getSimpleName();
        }
    }

    public void setCallback(ISerializerCallback callback) {
        callback_ = callback;
    }

    /**
     * Checked exceptions from reflection and JSON are all rethrown as SerializeException.
     */
    public Object serialize(Object node) throws SerializeException {
        try {
            return serialize(node, 0);
        } catch (IllegalArgumentException e) {
            throw new SerializeException(e);
        } catch (IllegalAccessException e) {
            throw new SerializeException(e);
        } catch (InvocationTargetException e) {
            throw new SerializeException(e);
        } catch (JSONException e) {
            throw new SerializeException(e);
        }
    }

    /**
     * Each call raises the depth by one before checking it, so with a maximum of 3 the top node is
     * level 1, its children level 2, and grandchildren reach 3 and come back as null, though they
     * still pass through handleType.
     */
    protected Object serialize(Object node, int nCurrentLevel) throws SerializeException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, JSONException {

        Object ret = null;
        nCurrentLevel++;
        if (nCurrentLevel < traits_.getMaxRecursiveDepth()) {
            if (node == null) { // NIL?
                ret = null;
            } else if (node.getClass().isArray()) {
                JSONArray arr = new JSONArray();
                // Array.get boxes primitive elements, so int[] and Object[] both serialize element
                // by element.
                for (int i = 0; i < Array.getLength(node); i++) {
                    arr.put(serialize(Array.get(node, i), nCurrentLevel));
                }
                ret = arr;
            } else if (node instanceof Collection<?>) {
                JSONArray arr = new JSONArray();
                for (Object o : (Collection<?>) node) {
                    arr.put(serialize(o, nCurrentLevel));
                }
                ret = arr;
            } else if (node instanceof Map<?, ?>) {
                JSONObject obj = new JSONObject();
                for (Object e : ((Map<?, ?>) node).entrySet()) {
                    Map.Entry<?,?> ent = (Map.Entry<?,?>) e;
                    // Keys become strings via toString, and a callback may replace each converted
                    // value before it is stored.
                    String sProp = ent.getKey().toString();
                    Object valnew = serialize(ent.getValue(), nCurrentLevel);
                    if (callback_ != null) {
                        valnew = callback_.handlePropertyMapping(node, sProp, ent.getValue(), valnew);
                    }
                    obj.put(sProp, valnew);
                }
                ret = obj;
            } else if ((node instanceof String) || (node instanceof Number) || (node instanceof Character) || (node instanceof Boolean) || (node.getClass().isEnum())) {
                ret = node;
            } else if (node instanceof Date) {
                ret = dateformat_ == null ? node.toString() : dateformat_.format(node);
            } else {
                Class<?> clazz = node.getClass();
                // Only classes the compiled settings expose are walked property by property;
                // anything else goes to handleUnsupportedType or is returned as is.
                if (traits_.isCompiled() && traits_.isExposed(clazz)) {
                    SerializationProps.CompiledDescriptor descriptor = traits_.getCompiledDescriptor(clazz);
                    JSONObject obj = new JSONObject();
                    boolean bReadable = includes_.contains(AccessType.Readable);
                    boolean bWritable = includes_.contains(AccessType.Writable);
                    for (SerializationProps.AbstractPropertyReader prop : descriptor.properties) {
                        if ((prop.isReadable() && bReadable) || (prop.isMutable() && bWritable)) {
                            String sProp = prop.getPropertyName();
                            Object valnew = null;
                            Object val = null;
                            // Only readable properties are read, so a mutable-only property
                            // included through Writable starts with a null value.
                            if (prop.isReadable()) {
                                // With a callback, accessor failures go to it and its return value
                                // stands in for the property; without one they propagate and the
                                // public serialize wraps them in SerializeException.
                                if (callback_ != null) {
                                    try {
                                        val = prop.getPropertyValue(node);
                                        valnew = serialize(val, nCurrentLevel);
                                    } catch (IllegalArgumentException e) {
                                        valnew = callback_.handleAccessorException(e, node, sProp);
                                    } catch (IllegalAccessException e) {
                                        valnew = callback_.handleAccessorException(e, node, sProp);
                                    } catch (InvocationTargetException e) {
                                        valnew = callback_.handleAccessorException(e, node, sProp);
                                    }
                                } else {
                                    valnew = serialize(prop.getPropertyValue(node), nCurrentLevel);
                                }
                            }
                            // The mapping callback runs for non-null values and, when Writable is
                            // included, for mutable properties even when null, letting it supply a
                            // value for them.
                            if (valnew != null || (bWritable && prop.isMutable())) {
                                // we have valid value or we are mutable and wish to bind ...
                                if (callback_ != null) {
                                    valnew = callback_.handlePropertyMapping(node, sProp, val, valnew);
                                }
                            }
                            // Null results are left out of the object rather than written as JSON
                            // null.
                            if (valnew != null) {
                                // Each property value, and then the whole object, is wrapped by
                                // processProxy when its proxy applies to the current dialect.
                                valnew = processProxy(valnew, prop);
                                obj.put(sProp, valnew);
                            }
                        }
                    }
                    ret = processProxy(obj, descriptor);
                } else {
                    if (callback_ != null) {
                        ret = callback_.handleUnsupportedType(node);
                    } else {
                        ret = node;
                    }
                }
            }
        }

        nCurrentLevel--;

        // handleType sees every node, including nulls and nodes past the depth limit, and its
        // result is the final value.
        if (callback_ != null) {
            return callback_.handleType(node, ret);
        } else {
            return ret;
        }
    }

    /**
     * Wraps the value as {proxyName: value} when the descriptor or property has a proxy for the
     * dialect in use, e.g. a proxy named "item" turns [1,2] into {"item":[1,2]}; otherwise returns
     * it unchanged.
     */
    private Object processProxy(Object in, SerializationProps.IProxiable proxiable) throws JSONException {
        SerializationProps.ProxyProperty proxy = proxiable.getProxy();
        if (proxy != null && proxy.dialect == dialect_) {
            JSONObject obj = new JSONObject();
            obj.put(proxy.name, in);
            return obj;
        } else {
            return in;
        }
    }

    /**
     * A top-level string result is quoted and escaped by JSONObject.quote so the output is a JSON
     * string literal; other results use toString, which for JSONArray and JSONObject gives their
     * JSON text.
     */
    public static String toJSON(Object o, ServiceTypeSerializer ser) throws SerializeException {
        Object obj = ser.serialize(o);
        if (obj instanceof String) {
            return JSONObject.quote((String) obj);
        } else {
            return obj.toString();
        }
    }

}
