/*
 * Adapts an Enumeration to the Iterator interface: hasNext and next forward to it, and remove
 * always throws, since an Enumeration cannot delete elements.
 */
package COM.elrolix.utility.ds;

import java.util.Enumeration;
import java.util.Iterator;

/** An Iterator over an Enumeration; remove is not supported. */
public class EnumeratorIterationAdapter<T> implements Iterator<T> {

	private final Enumeration<? extends T> en_;

	public EnumeratorIterationAdapter(Enumeration<? extends T> en) {
		en_ = en;
	}

	@Override
	public boolean hasNext() {
		return en_.hasMoreElements();
	}

	@Override
	public T next() {
		return en_.nextElement();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
