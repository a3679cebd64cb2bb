/*
 * Shared base for the readers that copy parsed JSON into Java beans, maps and collections. Each
 * reader holds the serialization properties, the syntax dialect, an optional factory registry and
 * a resource context. Child readers copy these settings from the reader that created them, so one
 * configuration governs a whole nested read. The propagate methods look up the compiled descriptor
 * of the target's runtime class and tell the reader which value types to apply. toNativeType
 * converts each raw JSON value to the declared type, and uses descendPOJO and spawnPOJO when a
 * nested object must become a new bean, which runs propagate again on that bean.
 */
package COM.elrolix.web.marshaling.reader;

import COM.elrolix.utility.ds.ArrayListExt;
import COM.elrolix.utility.ds.FilteredCollection;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.marshaling.def.DateFormats;
import COM.elrolix.web.marshaling.except.TypeMismatchException;
import COM.elrolix.web.util.JSONListIterator;
import COM.elrolix.webservices.SyntaxDialect;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class JSONEntReader {
  /**
   * Factory that accepts every request and builds objects and arrays through the no-argument
   * constructor of the given class, so it fails with InstantiationException or
   * IllegalAccessException when the class has no accessible one.
   */
  private static final class DefaultObjectFactory implements IObjectFactory {
    @Override
    public boolean isInstantiable(Class<?> type, Object container, IObjectReader objr) {
      return true; // unconditionally
    }

    @Override
    public Object createObject(Class<?> type, Object container, IObjectReader objr)
        throws InstantiationException, IllegalAccessException {
      return type.newInstance();
    }

    @Override
    public boolean isInstantiable(Class<?> type, Object container, IArrayReader arrr) {
      return true; // unconditionally
    }

    @Override
    public Object createArray(Class<?> type, Object container, IArrayReader arrr)
        throws InstantiationException, IllegalAccessException {
      return type.newInstance();
    }
  }

  /**
   * Resource context that instantiates the requested factory class afresh on each call and returns
   * null instead of throwing when that fails; ObjectFactoryRegistry.instantiate skips null
   * factories, so a factory class that cannot be built is passed over.
   */
  private static final class DefaultResourceContext implements IResourceContext {
    @Override
    public IObjectFactory acquireObjectFactory(Class<IObjectFactory> cFactory) {
      try {
        return cFactory.newInstance();
      } catch (InstantiationException e) {
        return null;
      } catch (IllegalAccessException e) {
        return null;
      }
    }
  }

  private final SerializationProps serprops_;
  /**
   * Null when no factories are used; spawnPOJO then falls back to plain no-argument construction.
   */
  private final ObjectFactoryRegistry registry;
  private final IBaseTypeReader parent;
  /**
   * Handed to the registry so it can obtain factory instances; only read when registry is
   * non-null.
   */
  private final IResourceContext context;
  /**
   * Compared with a proxy property's dialect to decide whether a JSON object wraps an array that
   * must be unwrapped.
   */
  protected final SyntaxDialect dialect;

  JSONEntReader(IBaseTypeReader parent, SerializationProps serprops, SyntaxDialect enDialect) {
    this(parent, serprops, enDialect, null, null);
  }

  /**
   * Child constructor: the new reader shares every setting of the one that created it, and keeps
   * that reader as parent only when it is also an IBaseTypeReader, otherwise parent is null.
   */
  JSONEntReader(JSONEntReader parent) {
    this.parent = parent instanceof IBaseTypeReader ? (IBaseTypeReader) parent : null;
    this.serprops_ = parent.serprops_;
    this.dialect = parent.dialect;
    this.registry = parent.registry;
    this.context = parent.context;
  }

  JSONEntReader(IBaseTypeReader parent, SerializationProps props, SyntaxDialect enDialect,
      ObjectFactoryRegistry registry, IResourceContext context) {
    this.parent = parent;
    this.serprops_ = props;
    this.dialect = enDialect;
    this.registry = registry;
    this.context = context;
  }

  protected SerializationProps getSerializationProperties() {
    return serprops_;
  }

  /**
   * Object the values are being read into; passed to factories and to TypeMismatchException so
   * errors say where the bad value sat. May be null.
   */
  protected abstract Object container();

  public <T extends IBaseTypeReader> T parentAs(Class<T> subclass) {
    try {
      return (T) parent;
    } catch (ClassCastException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Picks the element type for filling a collection from the descriptor of its runtime class. A
   * generic container descriptor supplies the value type and its type arguments. Any other
   * descriptor, or none, gives Object with no arguments, and since Object accepts Map and List,
   * nested JSON objects and arrays then become maps and lists.
   */
  protected void propagate(IArrayReader reader, Collection<?> col) {
    Class<? extends Collection> clsCol = col.getClass();
    final SerializationProps.CompiledDescriptor descriptor =
        serprops_.getCompiledDescriptor(clsCol);
    if (descriptor instanceof SerializationProps.GenericContainerCompiledDescriptor) {
      SerializationProps.GenericContainerCompiledDescriptor genericDesc =
          (SerializationProps.GenericContainerCompiledDescriptor) descriptor;
      // try spec container
      reader.applyTo(col, genericDesc.valuetype, genericDesc.valuetypespecializedtypeargs);
    } else {
      reader.applyTo(col, Object.class, null); // try basic container
    }
  }

  /**
   * Same choice as for collections, applied to the values of a string-keyed map.
   */
  protected void propagate(IMapReader reader, Map<String, ?> map) {
    Class<? extends Map> clsMap = map.getClass();
    final SerializationProps.CompiledDescriptor descriptor =
        serprops_.getCompiledDescriptor(clsMap);
    if (descriptor instanceof SerializationProps.GenericContainerCompiledDescriptor) {
      SerializationProps.GenericContainerCompiledDescriptor genericDesc =
          (SerializationProps.GenericContainerCompiledDescriptor) descriptor;
      // try spec container
      reader.applyTo(map, genericDesc.valuetype, genericDesc.valuetypespecializedtypeargs);
    } else {
      reader.applyTo(map, Object.class, null); // try basic container
    }
  }

  /**
   * Copies each property named in the stream into the bean. The runtime class must have a compiled
   * descriptor, otherwise IntrospectionException is thrown before anything is read. Names are
   * matched by a linear scan of the descriptor's properties, so cost grows with names times
   * properties. A name with no match, a match that is not an AbstractProperty, or one that is not
   * mutable is skipped without error.
   */
  protected void propagate(IObjectReader reader, Object bean) throws IllegalArgumentException,
      IllegalAccessException, InvocationTargetException, IntrospectionException {
    final Class<?> clsBean = bean.getClass();
    final SerializationProps.CompiledDescriptor descriptor =
        serprops_.getCompiledDescriptor(clsBean);
    if (descriptor == null) {
      throw new IntrospectionException("No exposed properties");
    }
    Iterator<String> itNames = reader.properties();
    while (itNames.hasNext()) { // for each property in stream
      String sName = itNames.next();
      SerializationProps.AbstractPropertyReader desc = null;
      for (SerializationProps.AbstractPropertyReader spd : descriptor.properties) {
        if (spd.getPropertyName().equals(sName)) {
          desc = spd;
          break;
        }
      }

      if (desc instanceof SerializationProps.AbstractProperty) {
        SerializationProps.AbstractProperty abstractProperty =
            (SerializationProps.AbstractProperty) desc;
        // The value is converted with the property's own type, generic arguments and proxy hint,
        // not with the Object.class argument.
        if (abstractProperty.isMutable()) {
          // extended hint
          abstractProperty.setPropertyValue(bean, reader.getValueAs(sName, Object.class, desc));
        }
      }
    }
  }

  /**
   * Lets empty containers and empty strings map to empty or null values instead of raising a type
   * mismatch.
   */
  private boolean isEmpty(Object val) { // empty object, array or string
    return ((val instanceof JSONObject) && (((JSONObject) val).length() == 0)
        || (val instanceof JSONArray) && (((JSONArray) val).length() == 0)
        || (val instanceof String) && (((String) val).isEmpty()));
  }

  /**
   * Converts one raw JSON value to cType, using generics for element or component types, proxy for
   * the wrapped-array hint, and index (a key or property name) only for error reports. A null
   * cType means untyped: the value is returned as is, except that a JSON object with a single
   * generic argument still becomes a bean. Lists and maps built here convert their members with no
   * target type, so only generics guide nested conversion.
   */
  protected final Object toNativeType(Object val, Class<?> cType, final Type[] generics,
      SerializationProps.ProxyProperty proxy, Object index) { // generics[0] is underlying type of
                                                              // collection
    if (val == null || JSONObject.NULL.getClass().isInstance(val))
      return null;

    // A JSON array becomes an ArrayListExt only when cType accepts a List (List, Collection,
    // Object and the like); for any other target it falls through to the typed checks below.
    if (val instanceof JSONArray) {
      if ((cType != null) && cType.isAssignableFrom(List.class)) {
        return new ArrayListExt(new FilteredCollection<Object, Object>(new JSONListIterator(val)) {
          @Override
          protected Object form(Object obj) {
            return toNativeType(obj, null, generics, null, null);
          }
        }.iterator());
      }
    } else if (val instanceof JSONObject) {
      if (cType != null) {
        // Any target a Map satisfies, Object included, gets a HashMap whose values are converted
        // recursively with their key as the index.
        if (cType.isAssignableFrom(Map.class)) {
          Map<String, Object> map = new HashMap<String, Object>();
          JSONObject jsobj = (JSONObject) val;
          for (Iterator<?> it = jsobj.keys(); it.hasNext();) {
            String key = (String) it.next();
            map.put(key, toNativeType(jsobj.opt(key), null, generics, null, key));
          }
          return map;
        } else if ((cType.isAssignableFrom(List.class) || cType.isArray()) && proxy != null // RPC
                                                                                            // Wrap
                                                                                            // Hint
            && proxy.dialect == dialect) { // unwrap the RPC wrapped content
          try {
            JSONObject jsobj = (JSONObject) val;
            // The wrapped array is read from the member named by the proxy; an empty object gives
            // an empty list, and a missing member makes get throw JSONException, reported as
            // IllegalArgumentException.
            if (jsobj.length() > 0)
              return new ArrayListExt(new FilteredCollection<Object, Object>(
                  new JSONListIterator(jsobj.get(proxy.name))) {
                @Override
                protected Object form(Object obj) {
                  return toNativeType(obj, null, generics, null, null);
                }
              }.iterator());
            else
              return Collections.emptyList();
          } catch (JSONException e) {
            throw new IllegalArgumentException(e);
          }
        }
      }
      // With exactly one generic argument and a target that is not list-like, the object is built
      // as a bean of that argument's class. For example, the elements of a JSON array read for a
      // List<Foo> property arrive here with cType null and generics {Foo}, so each becomes a Foo.
      if ((generics != null) && (generics.length == 1)
          && ((cType == null) || !cType.isAssignableFrom(List.class))) {
        final Class<?> cUnderlyingType = (Class<?>) generics[0];
        // try to descend into component
        try {
          return descendPOJO((JSONObject) val, cUnderlyingType);
        } catch (InstantiationException e) {
          throw new IllegalArgumentException(e);
        }
      }
    }

    if (cType != null) {
      if (val != null) {
        // Computed once because emptiness decides both the default containers below and whether a
        // failed conversion yields null or an exception.
        final boolean bValEmpty = isEmpty(val);
        Class<?> cVal = val.getClass();
        // Covers pass-through cases such as a String into a String or Object property; a primitive
        // cType never matches here, since wrapper classes are not assignable to primitive classes.
        if (cType.isAssignableFrom(cVal)) {// must be objects
          return val; // no conversion is necessary
        } else if (cType.isEnum() && (val instanceof String)) {
          String sVal = (String) val;
          if (sVal.isEmpty())
            return null; // bad enum
          // Enum.valueOf throws IllegalArgumentException when the text names no constant; names
          // are case-sensitive.
          return Enum.valueOf((Class) cType, sVal);
        } else if (cType.isAssignableFrom(Date.class)) {
          // Numbers are read as milliseconds since the epoch.
          if (val instanceof Number)
            return new Date(((Number) val).longValue());
          else if (val instanceof String) {
            String sVal = (String) val;
            // Formats are tried in list order and the first that parses wins; if none parses,
            // control falls through to the mismatch check below. Each is copied, since the shared
            // SimpleDateFormats are not thread safe.
            for (DateFormat df : DateFormats.list)
              try {
                return ((DateFormat) df.clone()).parse(sVal);
              } catch (ParseException e) {
              }
          }
        } else if (cType.isAssignableFrom(java.lang.Boolean.class) || cType == boolean.class) {
          // Any non-zero number is true after truncation to int, so 0.5 gives false; a string is
          // true only for "true" in any letter case.
          if (val instanceof Number)
            return new java.lang.Boolean(((Number) val).intValue() != 0);
          else if (val instanceof String)
            return Boolean.parseBoolean((String) val);
          else if (val instanceof Boolean)
            return val;
        } else {
          // Strings, and wrappers detected through primitiveForm, are rendered with toString, so
          // an Integer 5 read into a String property gives "5".
          if (cType.isAssignableFrom(java.lang.String.class)
              && ((val instanceof String) || (cVal.isPrimitive()) || (primitiveForm(cVal) != null)))
            return val.toString();
          if ((cType.isAssignableFrom(Character.class) || cType.isAssignableFrom(char.class))
              && (val instanceof String) && (((String) val).length() == 1)) {
            return ((String) val).charAt(0);
          }
          // TypeCompat allows only widening between numeric kinds, so an Integer value for an int
          // property is returned unchanged, while a Double for an int is refused here.
          if ((cVal.isPrimitive() || cType.isPrimitive())
              && TypeCompat.isAssignableFrom(cType, cVal)) {
            return val; // assign...won't convert explicit beans
          }
          // A Long narrows to Integer only when its value fits. For example, 300L has narrowing
          // class Short, which widens to Integer, so 300 is returned; 3000000000L stays Long and
          // is refused.
          if (cType.isAssignableFrom(Integer.class) && cVal.isAssignableFrom(Long.class)
              && TypeCompat.isAssignableFromLong(cType, (Long) val)) {
            return ((Long) val).intValue();
          }
          if (cType.isAssignableFrom(Long.class) && cVal.isAssignableFrom(Integer.class)) {
            return ((Integer) val).longValue();
          }
          // Any Number converts for a Double target; doubles hold integers exactly only up to
          // 2^53.
          if (cType.isAssignableFrom(Double.class) && (val instanceof Number)) {
            return ((Number) val).doubleValue();
          }
          // Applies only to bean and container targets. An InstantiationException while building
          // one falls through to the mismatch check below, while access errors are rethrown.
          if (!(cType.isPrimitive() || String.class.isAssignableFrom(cType)))
            try {
              // An empty value gives an empty container of the requested shape, or a bean built
              // from an empty JSON object.
              if (bValEmpty) {
                if (cType.isAssignableFrom(Map.class))
                  return new HashMap<Object, Object>();
                if (cType.isAssignableFrom(List.class))
                  return new ArrayList<Object>();
                if (cType.isArray())
                  return Array.newInstance(cType.getComponentType(), 0);
                return spawnPOJO(cType, new JSONObject()); // assign key group...won't convert
                                                           // explicit beans
              }
              if (val instanceof JSONObject)
                return descendPOJO((JSONObject) val, cType); // try resolve sub-JSON to an explicit
                                                             // bean
            } catch (InstantiationException e) {
            } catch (IllegalAccessException e) {
              throw new IllegalArgumentException(e);
            }
        }
        // Whatever no rule converted ends here: empty values become null, and anything else is a
        // TypeMismatchException naming the container, the index and the value.
        if (bValEmpty) {
          return null;
        } else
          throw new TypeMismatchException(container(), index, val, cType); // invalid
                                                                           // assignment...failed to
                                                                           // match/meet criteria
      }
    }

    return val; // untyped value is passed through unchanged
  }

  /**
   * Builds a new bean of the given class and fills it from the JSON object through a child
   * JSONObjectReader, which converts each property through toNativeType. Reflection and
   * introspection failures come back as IllegalArgumentException; InstantiationException is left
   * to the caller.
   */
  private Object descendPOJO(JSONObject jsobj, final Class<?> cUnderlyingType)
      throws InstantiationException {
    try {
      Object newObj = spawnPOJO(cUnderlyingType, jsobj);
      propagate(new JSONObjectReader(this, jsobj, newObj), newObj);
      return newObj;
    } catch (IllegalAccessException e) {
      throw new IllegalArgumentException(e);
    } catch (InvocationTargetException e) {
      throw new IllegalArgumentException(e);
    } catch (IntrospectionException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Without a registry the class needs an accessible no-argument constructor. With a registry,
   * factories see the container and a reader over the JSON, so they can choose from the data
   * before the object exists.
   */
  private Object spawnPOJO(Class<?> cUnderlyingType, JSONObject jsobj)
      throws InstantiationException, IllegalAccessException {
    return registry == null ? cUnderlyingType.newInstance()
        : registry.instantiate(cUnderlyingType, container(),
            new JSONObjectReader(this, jsobj, null), // reader stub without a target object
            context);
  }

  /**
   * Maps a wrapper class to its primitive and anything else to null; here only a non-null result
   * matters, marking values that may be rendered as strings.
   */
  private static final Class<?> primitiveForm(Class<?> cVal) {
    if (java.lang.Boolean.class.isAssignableFrom(cVal)) return boolean.class;
    if (Character.class.isAssignableFrom(cVal)) return char.class;
    if (java.lang.Byte.class.isAssignableFrom(cVal)) return byte.class;
    if (java.lang.Short.class.isAssignableFrom(cVal)) return short.class;
    if (java.lang.Integer.class.isAssignableFrom(cVal)) return int.class;
    if (java.lang.Long.class.isAssignableFrom(cVal)) return long.class;
    if (java.lang.Float.class.isAssignableFrom(cVal)) return float.class;
    if (java.lang.Double.class.isAssignableFrom(cVal)) return double.class;
    return null;
  }
}
