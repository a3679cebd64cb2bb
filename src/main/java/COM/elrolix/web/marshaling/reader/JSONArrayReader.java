/*
 * Reads an org.json array's elements as Java values. Each element is fetched with opt, which
 * yields null past the end, and passed with its target class, type arguments and index to the
 * inherited toNativeType conversion. The collection being filled is carried along and exposed
 * through container().
 */
package COM.elrolix.web.marshaling.reader;

import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.webservices.SyntaxDialect;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;

public class JSONArrayReader extends JSONEntReader implements IArrayReader {
	
	private final JSONArray arr_;
	private final Collection<?> container_;

	/**
	 * Root form with explicit settings; the other constructor takes them from a parent JSON
	 * reader.
	 */
	public JSONArrayReader(IBaseTypeReader parent, SerializationProps serprops, SyntaxDialect enDialect, JSONArray arr, Collection<?> collection) {
		super(parent, serprops, enDialect);
		this.arr_ = arr;
		this.container_ = collection;
	}
	public JSONArrayReader(JSONEntReader parent, JSONArray jsarr, Collection<?> collection) {
		super(parent);
		this.arr_ = jsarr;
		this.container_ = collection;
	}
	@Override
	protected Object container() {
		return container_;
	}



	@Override
	public Object getValue(int index, Class<?> paramClass) {
		return toNativeType(arr_.opt(index), paramClass, paramClass.getTypeParameters(), null, index);
	}



	@Override
	public int length() {
		return arr_.length();
	}



	@Override
	public Collection<Object> getAll(Class<?>[] paramClasses) {
		Collection<Object> list = new ArrayList<Object>(length());
		// Needs one target class per element; a three-element array with two classes fails with 2
		// != 3.
		if(paramClasses.length != length())
			throw new IllegalArgumentException(paramClasses.length + " != " + length());
		for(int c = 0; c < length(); c ++)
			list.add(toNativeType(arr_.opt(c), paramClasses[c], paramClasses[c].getTypeParameters(), null, c));
		return list;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> void applyTo(Collection<T> col, Class<?> clsElem, Type[] typesElem) {
		// Clearing first makes col hold exactly the array's elements, in order.
		col.clear();
		for(int c = 0; c < length(); c ++)
			col.add((T) toNativeType(arr_.opt(c), clsElem, typesElem, null, c));
	}
	
}
