/*
 * Checks PathPattern matching, collision and path building. In these patterns, <name> is a
 * required component captured as a tag, <name:a|b> limits it to the listed values, brackets make a
 * component optional, and ** matches a tail. Two patterns collide when some path matches both.
 */
package COM.elrolix.web.paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import COM.elrolix.utility.ds.Pather;

public class PathPatternTest {

	@Test
	public void requiredComponentMustBePresentOptionalMayBeMissing() {
		PathPattern required = new PathPattern("/a/<id>");
		assertNull(required.matchPathPattern(Pather.of("/a")));
		// The captured component is stored in tags under its name.
		assertEquals("7", required.matchPathPattern(Pather.of("/a/7")).tags.get("id"));

		PathPattern optional = new PathPattern("/a/[<fmt:json|xml>]");
		assertNotNull(optional.matchPathPattern(Pather.of("/a")));
		// pdf is not among json|xml, so the optional component cannot take it.
		assertNull(optional.matchPathPattern(Pather.of("/a/pdf")));
	}

	@Test
	public void collidesWhenSomePathMatchesBoth() {
		PathPattern pattern = new PathPattern("/a/<x:foo|bar>");
		assertTrue(pattern.collides(new PathPattern("/a/<y:foo>")));
		assertFalse(pattern.collides(new PathPattern("/a/<y:baz>")));
		assertTrue(pattern.collides(new PathPattern("/a/bar")));
		// The first components differ, so no path fits both.
		assertFalse(pattern.collides(new PathPattern("/b/<y:foo>")));
	}

	/** Paths that fit both: /a/b/c/d, /doc/7 and /doc. */
	@Test
	public void collidesOverGlobTailsAndMissingOptionalParts() {
		assertTrue(new PathPattern("/a/**").collides(new PathPattern("/a/b/c/d")));
		assertTrue(new PathPattern("/doc/<id>/[<fmt>]").collides(new PathPattern("/doc/<id>")));
		assertTrue(new PathPattern("/doc/[<fmt:json>]").collides(new PathPattern("/doc/[<fmt:xml>]")));
	}

	@Test
	public void createPathLeavesOutMissingOptionalTag() {
		PathPattern pattern = new PathPattern("/a/[<fmt:json|xml>]");
		// Empty tags and a null second argument give /a with nothing after it.
		assertEquals(Pather.of("/a"), pattern.createPath(Collections.<String, String>emptyMap(), null));
	}
}
