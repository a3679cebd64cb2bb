/*
 * Turns HTTP request parameters into property values for one class. The constructor indexes the
 * class's compiled property readers by the parameter name each uses in the given dialect.
 * properties() walks the request's names through that index back to Java property names, and
 * getValueAs maps a property name forward again and converts the text to the declared type. All
 * parameter access goes through IRequestContext.
 */
package COM.elrolix.web.marshaling.reader;

import COM.elrolix.utility.ds.EnumeratorIterationAdapter;
import COM.elrolix.utility.ds.FilteredCollection;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.webservices.SyntaxDialect;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the properties of an object from request parameters.
 * They are used to parse user input - but not interpret it.
 * The interpretation is performed by a marshaling implementation.
 */
class AbstractHttpParamObjectReader implements IObjectReader {
	
	protected final IRequestContext request;
	
	protected final SyntaxDialect dialect;
	protected final SerializationProps serprops;
	protected final Class<? extends Object> clazz;
	/**
	 * Keyed by the name seen in the request, which is the proxy name when its dialect matches;
	 * filled once, in the constructor.
	 */
	protected final Map<String, SerializationProps.AbstractPropertyReader> propcache = new Hashtable<String, SerializationProps.AbstractPropertyReader>();
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getValueAs(String sPropertyName, Class<T> subclass, SerializationProps.AbstractPropertyReader desc) {
		Class<?> cPropertyType = desc.getPropertyType();
		
		SerializationProps.ProxyProperty pprox = desc.getProxy();

		// a proxy for this dialect overrides the parameter name
		if(pprox != null && pprox.dialect == this.dialect) 
			sPropertyName = pprox.name;

		
		Object retval = null;
		// Object-typed properties get the raw string from getParameter, unconverted.
		if(cPropertyType == Object.class) {
			retval = request.getParameter(sPropertyName);
		} else if (cPropertyType.isArray()) {
			// Each repeated value becomes one element of the component type, so two ids values for
			// an int[] property give a two-element array; an absent name gives null, not an empty
			// array.
			String[] vals = request.getListParameters(sPropertyName);
			if(vals == null)
				return null;
			
			Object result = Array.newInstance(cPropertyType.getComponentType(), vals.length);
			for(int c = 0; c < vals.length; c ++) {
				final Object oPlaced = Utils.coercePrimitive(vals[c], cPropertyType.getComponentType());
				Array.set(result, c, oPlaced);
			}
			retval = result;
		} else if (cPropertyType.isAssignableFrom(List.class) || cPropertyType.isAssignableFrom(Set.class)) {
			// Reached when the declared type is List, Set or a supertype such as Collection; a
			// Collection property matches List first and gets a list.
			String[] vals = request.getListParameters(sPropertyName);
			if(vals == null)
				return null;
			
			final Type[] actual = desc.getGenericPropertyTypes();
			// One type argument drives element coercion; more than one is rejected with the
			// resolved parameter name as the message.
			if(actual.length == 1) {
				Class<?> cUnderlyingType = (Class)actual[0];
				// LinkedHashSet keeps request order and drops repeated values.
				Collection<Object> result = cPropertyType.isAssignableFrom(List.class) ? new ArrayList<Object>(vals.length) : new LinkedHashSet<Object>();
				for(String elem : vals) {
					final Object oPlaced = Utils.coercePrimitive(elem, cUnderlyingType);
					result.add(oPlaced);
				}
				// With no type arguments the values stay as strings in a fixed-size list, or a set
				// for a Set property.
				retval = result;
			} else if (actual.length > 1)
				throw new IllegalArgumentException(sPropertyName);
			else
				retval = cPropertyType.isAssignableFrom(List.class) ? Arrays.asList(vals) : new LinkedHashSet<Object>(Arrays.asList(vals));
		} else 
			retval = Utils.coercePrimitive(request.getParameter(sPropertyName), cPropertyType); 

		// The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller.
		return (T) retval;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getValueAs(String sPropertyName, Class<T> subclass) {
		// One value comes back as a String and repeated values as the whole String[]: a=x gives x,
		// a=x&a=y gives both; an absent name gives null.
		final String[] list = request.getListParameters(sPropertyName);
		final Serializable result = list == null ? null : (list.length == 1 ? list[0] : list);
		return (T) result; 
	}

	@Override
	public Iterator<String> properties() {
		// Request names with no matching property are skipped, and matches are reported under
		// their Java property names, which getValueAs then maps back through the proxy.
		return new FilteredCollection<String , String>(new EnumeratorIterationAdapter(request.getNames())) {
			@Override
			protected boolean meetsCriteria(String search) {
				return propcache.containsKey(search);
			}
			
			@Override
			protected String form(String object) {
				return propcache.get(object).getPropertyName();
			}
		}.iterator();
	}
	
	public AbstractHttpParamObjectReader(SerializationProps serprops, Class<? extends Object> clazz, IRequestContext request, SyntaxDialect enDialect) {
		this.request = request;
		this.clazz = clazz;
		this.serprops = serprops;
		this.dialect = enDialect;
		// Two properties resolving to the same parameter name leave only the later one in the map.
		for(SerializationProps.AbstractPropertyReader apr : serprops.getCompiledDescriptor(clazz).properties) {
			SerializationProps.ProxyProperty proxy = apr.getProxy();
			// a proxy for this dialect overrides the parameter name
			String sPropName = apr.getPropertyName(); 
			if(proxy != null && proxy.dialect == this.dialect) {
				sPropName = proxy.name;
			}
			propcache.put(sPropName, apr);
		}
	}
	
	@Override
	public <T extends IBaseTypeReader> T parentAs(Class<T> subclass) {
		// A request-parameter reader has no enclosing reader, so this returns null.
		return null;
	}
	
}
