/*
 * Adapts an Iterator to the Enumeration interface by forwarding both calls, so iterator-based
 * sources reach code written against Enumeration.
 */
package COM.elrolix.utility.ds;

import java.util.Enumeration;
import java.util.Iterator;

/** An Enumeration over an Iterator. */
public class IteratorEnumerationAdapter<T> implements Enumeration<T> {

	private final Iterator<? extends T> it_;

	public IteratorEnumerationAdapter(Iterator<? extends T> it) {
		it_ = it;
	}

	@Override
	public boolean hasMoreElements() {
		return it_.hasNext();
	}

	@Override
	public T nextElement() {
		return it_.next();
	}
}
