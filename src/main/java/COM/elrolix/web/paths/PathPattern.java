/*
 * Compiles a slash-separated pattern string into an array of PathComponent objects, then uses that
 * array in three ways. It matches concrete paths, collecting tag values and any glob tail. It
 * decides whether two patterns could accept a common path. It builds a concrete path from tag
 * values. Matching and building walk the components in order, and the component array is fixed at
 * construction.
 */
package COM.elrolix.web.paths;

import COM.elrolix.utility.ds.Pather;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

public class PathPattern{
	private static final DefaultPatternSet kDefaultPatternSet = new DefaultPatternSet(
		DefaultPatternSet.DelimiterType.AngleBrackets, DefaultPatternSet.DelimiterType.SquareBrackets);
	private final String original;
	private final PathComponent[] components;
	public PathPattern(String sPattern){
		this(sPattern, kDefaultPatternSet);
	}
	/**
	 * Splits the pattern with Pather and parses each segment with the given pattern set. A failing
	 * segment's IllegalArgumentException is rethrown with both the segment and the whole pattern
	 * in its message.
	 */
	public PathPattern(String sPattern, DefaultPatternSet regex)
		throws IllegalArgumentException{
		Pather path = Pather.of(sPattern);
		this.original = sPattern;
		this.components = new PathComponent[path.count];
		for(int c = 0; c < path.count; c++){
			try{
				components[c] = new PathComponent(path.component[c], regex);
			} catch(IllegalArgumentException e){
				throw new IllegalArgumentException(MessageFormat.format(
					"Invalid path component: {0}, complete path: {1}",
					path.component[c], sPattern), e);
			}
		}
	}
	/**
	 * Holds the outcome of a successful match: tag names mapped to the path text they captured,
	 * plus the path tail taken by a glob, or null when there is none.
	 */
	public static class MatchResult{
		public final Map<String, String> tags;
		public final Pather glob;
		public MatchResult(Map<String, String> tags, Pather glob){
			this.tags = tags;
			this.glob = glob;
		}
	}
	/**
	 * Returns null on any mismatch. Static components compare names ignoring case, and constrained
	 * components test the lowercased path text against their alternatives. Tagged components
	 * record the actual text, and a glob captures the rest of the path and stops the walk.
	 */
	public MatchResult matchPathPattern(Pather path){
		String sActual;
		PathComponent node;
		Map<String, String> mapTags;
		int c = 0;
		Pather pathGlob = null;
		mapTags = new Hashtable<String, String>();
		// an empty pattern still checks the first path component
		for(;c < components.length || components.length == 0 && c < 1
			; c++){
			// Path components beyond the path's length read as null, so a required component fails
			// when the path is too short and an optional one may be missing.
			sActual = c < path.count ? path.component[c] : null;
			// With no components, node is null, and the single pass accepts only a path whose
			// first component is missing or empty.
			node = components.length == 0 ? null : components[c];
			if(node != null && !node.isStatic()){
				if(sActual == null && !node.isOptional() || node.isConstrained() && sActual != null && !node.alts.containsMatch(sActual.toLowerCase()))
					return null;
				if(node.isTagged() && sActual != null){
					if(mapTags != null)
						mapTags.put(node.tag, sActual);
				} else if(node.isGlob()){
					pathGlob = path.count > c ? path.from(c) : null;
					break;
				}
			} else if(node != null && sActual == null || node == null
				&& sActual != null && !sActual.isEmpty() || node != null
				&& sActual != null && !node.name.equalsIgnoreCase(sActual))
				return null;
		}
		// Rejects paths longer than the pattern unless a glob absorbed the rest. For example,
		// pattern a/b against path a/b/c leaves c at 2, and 2 >= 3 fails.
		if(c + (pathGlob == null ? 0 : pathGlob.count) >= path.count)
			return new MatchResult(mapTags, pathGlob);
		return null;
	}
	@Override
	public String toString(){
		return original;
	}
	/**
	 * Equality and hashing use only the parsed components, so two pattern strings that parse alike
	 * are equal even if their text differs.
	 */
	@Override
	public boolean equals(Object o){
		if(this == o)
			return true;
		if(o == null || getClass() != o.getClass())
			return false;
		PathPattern that = (PathPattern)o;
		if(!Arrays.equals(components, that.components))
			return false;
		return true;
	}
	@Override
	public int hashCode(){
		return Arrays.hashCode(components);
	}
	/**
	 * Returns true when some path could match both patterns, false when they are disjoint.
	 */
	public boolean collides(PathPattern pattern){
		PathComponent thisComp = null;
		PathComponent patComp = null;
		boolean patStatic = false, thisStatic = false;
		boolean patTagged = false, thisTagged = false;
		boolean patConstrained = false, thisConstrained = false;
		// The loop runs one step past the longer pattern so that the end of each pattern is
		// checked against the other. The status flags keep their last values after a pattern ends
		// on a glob.
		nextc:for(int c = 0; c <= components.length
			|| c <= pattern.components.length; c++){
			boolean patEnded, thisEnded;
			if(c < components.length){
				thisComp = components[c];
				thisStatic = thisComp.isStatic();
				thisTagged = thisComp.isTagged();
				thisConstrained = thisComp.isConstrained();
				thisEnded = false;
			} else if(thisComp != null){
				// A pattern ending in a glob is not treated as ended, and keeps its glob, so it
				// still competes against the other pattern's longer tail.
				thisEnded = !thisComp.isGlob();
				if(thisEnded)
					thisComp = null;
			} else{
				thisEnded = true;
				thisComp = null;
			}
			if(c < pattern.components.length){
				patComp = pattern.components[c];
				patStatic = patComp.isStatic();
				patTagged = patComp.isTagged();
				patConstrained = patComp.isConstrained();
				patEnded = false;
			} else if(patComp != null){
				patEnded = !patComp.isGlob();
				if(patEnded)
					patComp = null;
			} else{
				patEnded = true;
				patComp = null;
			}
			if(patEnded && thisEnded)
				continue nextc;
			if(!patEnded && !thisEnded){
				if(patStatic && thisStatic){
					if(!thisComp.equals(patComp))
						return false;
					continue nextc;
				}
				// Two constrained components can only overlap if their alternative sets share a
				// value, unless both are optional and the path may simply omit that segment.
				if(patConstrained && thisConstrained && !thisComp.alts.hasAny(patComp.alts)
					&& !(thisComp.isOptional() && patComp.isOptional()))
					return false;
				if(patStatic && thisConstrained || thisStatic && patConstrained){
					if(patStatic && thisConstrained && !thisComp.alts.containsMatch(patComp.name))
						return false;
					if(patConstrained && thisStatic && !patComp.alts.containsMatch(thisComp.name))
						return false;
				}
				continue nextc;
			}
			// One pattern is exhausted while the other still needs a static or required tagged
			// component there, so no single path fits both.
			if(patEnded && (thisStatic || thisTagged && !thisComp.isOptional()) || thisEnded
				&& (patStatic || patTagged && !patComp.isOptional()))
				return false;
		}
		return true;
	}
	/**
	 * Appends static names and tag values in pattern order, and puts sSuffix where a glob sits, or
	 * nothing if sSuffix is null. A required tag that is missing, or a constrained value outside
	 * its alternatives, throws IllegalArgumentException.
	 */
	public Pather createPath(Map<String, String> mapTags, String sSuffix){
		Pather path = new Pather("");
		for(PathComponent comp : components){
			if(comp.isStatic())
				path = path.plus(comp.name);
			else if(comp.isTagged()){
				if(!comp.isOptional() && !mapTags.containsKey(comp.tag))
					throw new IllegalArgumentException(MessageFormat.format(
						"Tag ''{0}'' is required for path {1}", comp.tag, this));
				String sTag = mapTags.get(comp.tag);
				if(!comp.isConstrained() || sTag == null && comp.isOptional() || comp.alts.containsMatch(sTag))
					path = path.plus(sTag);
				else
					throw new IllegalArgumentException(
						MessageFormat.format("Tag ''{0}'' must conform to one of {1} for path {2}",
							comp.tag, comp.alts, this));
			} else if(comp.isGlob() && sSuffix != null)
				path = path.plus(sSuffix);
		}
		return path;
	}
}
