/*
 * Splits a path string on either slash into its non-empty components and keeps them in a fixed
 * array. Every derived path (plus, from, until, parent) copies into a new array, so an instance
 * never changes once built. Equality and hashing go by the components alone, so a\b and /a//b/ are
 * equal.
 */
package COM.elrolix.utility.ds;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An immutable path: the non-empty components between '/' or '\' separators. toString gives the
 * absolute form "/a/b", toRelativeString the relative form "a/b".
 */
public final class Pather implements Serializable {

	private static final long serialVersionUID = 1L;

	public final int count;
	public final String[] component;

	public Pather(String sPath) {
		this(split(sPath));
	}

	private Pather(String[] vsComponents) {
		component = vsComponents;
		count = vsComponents.length;
	}

	/**
	 * Null parts are skipped and empty pieces dropped, so "/a//b/" gives [a, b] and a null path
	 * gives no components.
	 */
	private static String[] split(String... vsParts) {
		List<String> list = new ArrayList<String>();
		for (String sPart : vsParts)
			if (sPart != null)
				for (String s : sPart.split("[/\\\\]"))
					if (!s.isEmpty())
						list.add(s);
		return list.toArray(new String[list.size()]);
	}

	/** A null path gives the empty path. */
	public static Pather of(String sPath) {
		return new Pather(sPath);
	}

	public static Pather of(String... vsParts) {
		return new Pather(split(vsParts));
	}

	public static Pather of(File f) {
		return new Pather(f.getAbsolutePath());
	}

	public Pather plus(String sPath) {
		return plus(of(sPath));
	}

	public Pather plus(Pather path) {
		String[] vs = Arrays.copyOf(component, count + path.count);
		System.arraycopy(path.component, 0, vs, count, path.count);
		return new Pather(vs);
	}

	/** Drops the first n components; a negative n keeps the last |n|. */
	public Pather from(int n) {
		// With 3 components, n = -2 starts at 1 and keeps the last two; n = -5 clamps to 0 and n =
		// 5 clamps to 3, which gives the empty path.
		int nStart = n < 0 ? Math.max(0, count + n) : Math.min(n, count);
		return new Pather(Arrays.copyOfRange(component, nStart, count));
	}

	/** Keeps the first n components. */
	public Pather until(int n) {
		return new Pather(Arrays.copyOf(component, Math.min(n, count)));
	}

	public Pather parent() {
		// Needs at least one component: on the empty path this passes -1, which Arrays.copyOf
		// rejects.
		return until(count - 1);
	}

	public String leaf() {
		return count == 0 ? "" : component[count - 1];
	}

	public String toRelativeString() {
		StringBuilder sb = new StringBuilder();
		for (String s : component)
			sb.append(sb.length() == 0 ? "" : "/").append(s);
		return sb.toString();
	}

	@Override
	public String toString() {
		return '/' + toRelativeString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Pather && Arrays.equals(component, ((Pather) o).component);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(component);
	}
}
