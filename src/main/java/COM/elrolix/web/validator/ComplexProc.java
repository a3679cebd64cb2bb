/*
 * Validates a variable's text by moving a cursor through it under the descriptor's child elements.
 * match consumes text at the cursor, switch tries alternatives, loop repeats its body, ref runs a
 * named defn, break leaves the enclosing sequence, and end requires the cursor to be at the end of
 * the text. pos_, break_, value_ and var_ are shared by the recursive doDispatch calls and are
 * reset on each process call. A matched slice can be checked further by nested processes built
 * from the match element's children. On failure, this process records itself as root cause through
 * myFault.
 */
package COM.elrolix.web.validator;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * <p>Processor for extensive processing of
 * free-form text where the other Processors cannot be used.</p>
 **/
public class ComplexProc extends AbstractProcFactory.Proc {
	private String typeName_ = null;
	private String value_;
	private XMLValidator.Variable var_;
	/**
	 * Cursor into value_. Every matcher must start exactly here, and a successful one moves the
	 * cursor past what it consumed.
	 */
	private int pos_;
	private final Hashtable<String, Pattern> patterns_;
	/**
	 * Set by a break element and cleared by the nearest enclosing sequence that sees it.
	 */
	private boolean break_;
	/**
	 * Named defn elements. They are filled in as process meets them, so on a first run a ref finds
	 * only definitions placed before it. They persist across calls.
	 */
	private final Hashtable<String, Element> defines_;

	public ComplexProc(XMLValidatorSession session, String sName, Element cond, AbstractProcFactory.Proc parent) {
		super(session, sName, cond, parent);
		patterns_ = new Hashtable<String, Pattern>();
		defines_ = new Hashtable<String, Element>();
	}

	@Override
	public boolean process(XMLValidator.Variable var) throws DocumentException {
		typeName_ = descriptor.attributeValue("typeName");
		var_ = var;
		value_ = var_.toString();
		pos_ = 0;
		break_ = false;
		// Children run in order and the first failure fails the whole value. Reaching the last
		// child succeeds even if text remains, unless an end element requires the cursor to be at
		// the end.
		for (Iterator<?> it = descriptor.elementIterator(); it.hasNext(); ) {
			Element el = (Element) it.next();
			if (el.getName().equalsIgnoreCase("message"))
				continue;
			if (el.getName().equalsIgnoreCase("defn")) {
				defines_.put(el.attributeValue("name"), el);
				continue;
			}
			if (!doDispatch(el)) {
				myFault();
				return false;
			}
			if (break_) {
				break_ = false;
				break;
			}
		}
		return true;
	}

	private boolean doDispatch(Element elem) throws DocumentException {
		if (elem.getNodeType() != Document.ELEMENT_NODE)
			return true;
		if (elem.getName().equals("ref")) {
			String sName = elem.attributeValue("name");
			if (sName == null)
				throw new DocumentException("Name attribute not specified for 'ref'");
			if (!defines_.containsKey(sName))
				throw new DocumentException("Definition called '" + sName + "' not found");
			for (Iterator<?> it = defines_.get(sName).elementIterator(); it.hasNext(); ) {
				Element el = (Element) it.next();
				if (!doDispatch(el))
					return false;
				if (break_) {
					break_ = false;
					break;
				}
			}
			return true;
		} else if (elem.getName().equals("switch")) {
			for (Iterator<?> it = elem.elementIterator(); it.hasNext(); ) {
				// The first alternative that succeeds wins, and the cursor changes it made stand.
				if (doDispatch((Element) it.next()))
					return true;
			}
			return false;
		} else if (elem.getName().equals("loop")) {
			String sUntil = elem.attributeValue("until");
			String sConsume = elem.attributeValue("consume");
			// The body runs at least once, even on an empty value. The until pattern must match
			// exactly at the cursor to end the loop, and it is consumed only when consume is 1,
			// yes, true or on. A break child ends the loop, and so does a pass that consumes
			// nothing, as every further pass would repeat it.
			int nStart;
			do {
				nStart = pos_;
				if (sUntil != null) {
					MatchResult m = indexRegExpOf(sUntil, pos_);
					if (null != m && m.start() == pos_) {
						if (null != sConsume && PATTERN_BOOLEAN_TRUE.matcher(sConsume).matches())
							pos_ = m.end();
						return true;
					}
				}
				for (Iterator<?> it = elem.elementIterator(); it.hasNext(); ) {
					if (!doDispatch((Element) it.next()))
						return false;
					if (break_) {
						break_ = false;
						return true;
					}
				}
			}
			while (pos_ < value_.length() && pos_ != nStart);
			return true;
		} else if (elem.getName().equals("match")) {
			return doMatch(elem);
		} else if (elem.getName().equals("break")) {
			break_ = true;
			return true;
		} else if (elem.getName().equals("end")) {
			// Succeeds only when the cursor has consumed the whole of value_.
			return pos_ >= value_.length();
		} else {
			throw new DocumentException("Invalid element encountered under '" + descriptor.getName() + "', expected one of switch, match, or end");
		}
	}

	private MatchResult indexRegExpOf(String sPtn, int nPos) {
		return indexRegExpOf(sPtn, nPos, false);
	}

	private MatchResult indexRegExpOf(String sPtn, int nPos, boolean bIgnoreCase) {
		Matcher m = acquirePattern(sPtn, bIgnoreCase).matcher(value_);
		// find(nPos) searches from nPos onward, so callers compare m.start() with pos_ to require
		// a match right at the cursor.
		if (m.find(nPos))
			return m.toMatchResult();
		return null;
	}

	private boolean doMatch(Element elem) throws DocumentException {
		Attribute attr;
		int n, nInc = 0, nIncEnd = 0, nExclEnd = 0;
		boolean bIgnoreCase = isIgnoreCase(elem);
		if (null != (attr = elem.attribute("regexp"))) {
			MatchResult m = indexRegExpOf(attr.getValue(), pos_, bIgnoreCase);
			// Example: for value "12ab" at pos 0 with regexp "\d+", the match spans 0 to 2, nested
			// rules check "12", and the cursor moves to 2.
			if (null != m && m.start() == pos_ && doProcessOtherRules(elem, m.start(), m.end())) {
				pos_ = m.end();
				return true;
			}
			return false;

		} else if (null != (attr = elem.attribute("text"))) {
			// indexOf returns the first occurrence at or after pos_, and only an occurrence
			// starting at pos_ counts.
			n = value_.indexOf(attr.getValue(), pos_);
			if (n == pos_ && doProcessOtherRules(elem, n, n + attr.getValue().length())) {
				pos_ += attr.getValue().length();
				return true;
			}
			return false;
		} else {
			boolean b, bInclusive = true;
			Attribute attrBegin = null, attrEnd = null;
			for (Iterator<?> itAttr = elem.attributeIterator(); itAttr.hasNext(); ) {
				attr = (Attribute) itAttr.next();
				if (attr.getName().equals("beginText") || attr.getName().equals("beginRegexp")) {
					attrBegin = attr;
				} else if (attr.getName().equals("endText") || attr.getName().equals("endRegexp")) {
					attrEnd = attr;
				} else if (attr.getName().equals("capture")) {
					bInclusive = attr.getValue().equals("inclusive");
				}
			}
			if (null == attrBegin || null == attrEnd)
				throw new DocumentException("Expected 'beginXXX' and 'endYYY' attributes (where XXX and/or YYY are either 'Text' or 'Regexp')");
			b = true;
			String sBegin, sEnd, sValue;
			sBegin = bIgnoreCase && attrBegin.getName().equals("beginText") ? attrBegin.getValue().toLowerCase() : attrBegin.getValue();
			sEnd = bIgnoreCase && attrEnd.getName().equals("endText") ? attrEnd.getValue().toLowerCase() : attrEnd.getValue();
			// With case ignored, text delimiters and the value are lower-cased so that indexOf
			// compares without case. Regexp delimiters are compiled with CASE_INSENSITIVE instead.
			sValue = bIgnoreCase ? value_.toLowerCase() : value_;
			if (attrBegin.getName().equals("beginText")) {
				b = b && (sValue.indexOf(sBegin, pos_) == pos_);
				if (b) nInc = sBegin.length();
			} else {
				MatchResult m = indexRegExpOf(sBegin, pos_, bIgnoreCase);
				b = b && (m != null && m.start() == pos_);
				if (b) nInc = m.end() - pos_;
			}
			if (b) {
				if (attrEnd.getName().equals("endText")) {
					n = sValue.indexOf(sEnd, pos_ + nInc);
					b = b && n != -1;
					if (b) {
						nIncEnd = n;
						nExclEnd = n + sEnd.length();
					}
				} else {
					MatchResult m = indexRegExpOf(sEnd, pos_ + nInc, bIgnoreCase);
					b = b && m != null;
					if (b) {
						nIncEnd = m.start();
						nExclEnd = m.end();
					}
				}
			}
			// Example: for value "[abc]" with beginText "[" and endText "]" at pos 0, nInc is 1,
			// nIncEnd is 4 and nExclEnd is 5. Inclusive capture, the default, checks "[abc]"; any
			// other capture value checks "abc". Either way the cursor moves to 5.
			b = b && doProcessOtherRules(elem, pos_ + (bInclusive ? 0 : nInc), (bInclusive ? nExclEnd : nIncEnd));
			if (b) pos_ = nExclEnd;
			return b;
		}
	}

	private boolean doProcessOtherRules(Element elem, int nFrom, int nTo) throws DocumentException {
		AbstractProcFactory fact = new DefaultProcFactory();
		// Child elements of the match become nested processes with this one as parent, so their
		// failure messages can fall back to this descriptor's message.
		for (AbstractProcFactory.ProcessIterator j = fact.processIterator(session, elem, this); j.hasNext(); ) {
			AbstractProcFactory.Proc proc = j.next();
			// Processes that skip empty input are not run on a zero-length slice, so an empty
			// capture passes them.
			if (proc.skipEmpty() && nFrom == nTo)
				continue;
			if (!proc.process(var_.slice(nFrom, nTo))) {
				return false;
			}
		}
		return true;
	}

	private Pattern acquirePattern(String sPattern, boolean bIgnoreCase) {
		// The key marks case-insensitive compiles, so the same pattern text can be cached both
		// ways.
		String sKeyName = sPattern + (bIgnoreCase ? "/i" : "");
		if (patterns_.containsKey(sKeyName))
			return patterns_.get(sKeyName);
		Pattern p = Pattern.compile(sPattern, bIgnoreCase ? Pattern.CASE_INSENSITIVE : 0);
		patterns_.put(sKeyName, p);
		return p;
	}

	@Override
	public String defaultMessageFormat(String sElemName) {
		// Example: typeName "date" and element "dob" give "${dob} is not a date". typeName_ is set
		// only by process.
		if (typeName_ != null)
			return "${" + sElemName + "} is not a " + typeName_;
		return "${" + sElemName + "} did not match the given criteria";
	}

	/**
	 * The consume value must match one of these words whole and in this case, so "Yes" does not
	 * count.
	 */
	private static final Pattern PATTERN_BOOLEAN_TRUE = Pattern.compile("1|yes|true|on");
}
