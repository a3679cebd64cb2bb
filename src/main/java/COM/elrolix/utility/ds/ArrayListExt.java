package COM.elrolix.utility.ds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

/**
 * An ArrayList that can be built from an array, an Enumeration or an Iterator, and joined.
 */
public class ArrayListExt<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	public ArrayListExt(T[] items) {
		// The new list copies the array, so later writes to the array are not seen.
		super(Arrays.asList(items));
	}

	public ArrayListExt(Collection<? extends T> items) {
		super(items);
	}

	public ArrayListExt(Enumeration<? extends T> items) {
		// Drains the enumeration.
		super(Collections.list(items));
	}

	/**
	 * Consumes the iterator; it is at its end afterwards.
	 */
	public ArrayListExt(Iterator<? extends T> items) {
		while (items.hasNext())
			add(items.next());
	}

	/** Joins the elements' toString() with sSep between them. */
	public String join(String sSep) {
		// Null elements join as empty text; an empty list gives "".
		return StringUtils.join(this, sSep);
	}
}
