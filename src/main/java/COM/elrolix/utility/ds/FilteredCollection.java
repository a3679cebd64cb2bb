package COM.elrolix.utility.ds;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A collection of the source's items that meet {@link #meetsCriteria(Object)}, each turned by
 * {@link #form(Object)}. The one-shot source is read on first access, so overrides may rely on
 * state their enclosing class sets up after construction; after that it can be iterated again.
 */
public abstract class FilteredCollection<S, T> extends AbstractCollection<T> {

	private Iterator<? extends S> source_;
	private List<T> items_;

	public FilteredCollection(Iterator<? extends S> source) {
		source_ = source;
	}

	public FilteredCollection(Collection<? extends S> source) {
		this(source.iterator());
	}

	protected boolean meetsCriteria(S item) {
		return true;
	}

	/**
	 * Unchecked: when S is not a T, the ClassCastException shows up only where an element is used
	 * as a T.
	 */
	@SuppressWarnings("unchecked")
	protected T form(S item) {
		return (T) item;
	}

	/**
	 * Synchronized so that two first calls cannot both drain the one-shot source.
	 */
	private synchronized List<T> items() {
		if (items_ == null) {
			items_ = new ArrayList<T>();
			while (source_.hasNext()) {
				S item = source_.next();
				// form sees only the items meetsCriteria kept.
				if (meetsCriteria(item))
					items_.add(form(item));
			}
			// From here on only the list is read; the exhausted iterator is never touched again.
			source_ = null;
		}
		return items_;
	}

	@Override
	public Iterator<T> iterator() {
		return items().iterator();
	}

	@Override
	public int size() {
		return items().size();
	}
}
