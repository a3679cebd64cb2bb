/*
 * Finds the actual type that a class or parameterized type supplies for one type parameter of a
 * sought generic class. It walks superclasses before interfaces, and translates type variables
 * back through each parameterized supertype on the way. The public probe returns that argument, a
 * type variable when it stays unresolved, or null when it cannot be found.
 */
package COM.elrolix.web.marshaling;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Allows to fetch the value of generic types' parameter declarations.
 */
public class GenericsReflection {

	private final int typeArgIndex; 
	private final Class<?> soughtClass;

	public GenericsReflection(Class<?> soughtType, int typeArgIndex) {
		super();
		this.soughtClass = soughtType;
		this.typeArgIndex = typeArgIndex;
	}
	
	private Type probe(final ParameterizedType parameterized) {
		if ( parameterized.getRawType() == soughtClass ) {
			return parameterized.getActualTypeArguments()[typeArgIndex];
		}
		final Class<?> rawClass = (Class<?>)parameterized.getRawType();
		final Type found = probe(rawClass);
		// Example: a class extends ArrayList<String>, and List is sought at index 0. List<E>
		// yields AbstractList's E, which maps to ArrayList's E, which maps to String, one mapping
		// per level.
		if ( found instanceof TypeVariable ) {
			final Type[] actuals = parameterized.getActualTypeArguments();
			final TypeVariable<? extends Class<?>>[] formals = rawClass.getTypeParameters();
			for ( int c=0; c<formals.length && c<actuals.length; c++ ) {
				if ( formals[c].equals(found) ) {
					return actuals[c];
				}
			}
			return null;
		}
		return found;
	}

	private Type probe(Class<?> clazz) {
		Type result = null;
		final Type genericSuper = clazz.getGenericSuperclass();
		if ( genericSuper != null ) {
			result = probe(genericSuper);
		}
		if ( result != null ) {
			return result;
		}
		for ( Type type : clazz.getGenericInterfaces() ) {
			result = probe(type);
			if ( result != null ) {
				return result;
			}
		}
		return result ;
	}
	
	public Type probe(Type type) {
		if ( type instanceof ParameterizedType ) {
			return probe((ParameterizedType)type);
		}
		if ( type.equals(soughtClass) ) {
			return soughtClass.getTypeParameters()[typeArgIndex];
		}
		if ( type instanceof Class && soughtClass.isAssignableFrom((Class<?>)type) ) {
			return probe((Class<?>)type);
		}
		return null;
	}
}
