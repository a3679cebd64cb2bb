package COM.elrolix.web.template;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A collection of Template elements; a fragment may contain any number of <tt>
 * Tag</tt> objects as well as <tt>TextElem</tt> objects. A fragment's end is
 * either the end of the template or the end of the parent tag's body.
 */
public class Fragment extends TemplateElement
	{
	
	// buffer for holding the unclean text from which we build the tree
	private CharSequence m_chseq;
	// the child elements of this fragment
	private final ArrayList<TemplateElement> m_vElems = new ArrayList<TemplateElement>();
	// pattern for finding any tags under this fragment
	private static final Pattern m_ptnTag = Pattern.compile(
		"<(/?)(\\w+):([\\w\\-]+)\\s*((?:\\w+=\"[^\"]*\"\\s*)*)(/?)>",
		Pattern.MULTILINE);
	// pattern for parsing tag attribs
	private static final Pattern m_ptnAttribs = Pattern.compile(
		"(\\w+)=\"([^\"]*)\"", Pattern.MULTILINE);
	// The extent of this fragment in its' parent's string, long story.
	private int m_nExtent = -1;
	
	/**
	 * Fragment contains children, which is what makes it a compound
	 * TemplateElement :P. Fragments also have a body - well, more accurately,
	 * they can be the body for tags.
	 * 
	 * @param env
	 *            the parent environment
	 */
	public Fragment(Environment env, CharSequence chseq)
		{
		super(env);
		m_chseq = chseq;
		}
	
	protected final void addTextElement(int nFrom, int nTo) throws TemplateException
		{
		// Text spans are half-open ranges [nFrom, nTo) of the current buffer.
		TemplateElement elemText = new TextElem(environment, m_chseq.subSequence(nFrom, nTo));
		elemText.parent = this;
		m_vElems.add(elemText);
		}
	
	/**
	 * Parses whatever's left of the input to make us a coherent template,
	 * stopping at the closing tag matching qDelim (if any).
	 * 
	 * @throws TemplateException
	 *             if the closing tag for qDelim is missing or a tag cannot
	 *             be created
	 */
	public void parse(QTagName qDelim) throws TemplateException
		{
		// Tags need the form prefix:name with only double-quoted attributes; anything else stays
		// as plain text.
		Matcher m = m_ptnTag.matcher(m_chseq);
		int nLast = 0;
		boolean bHitDelim = false;
		while (!bHitDelim && m.find())
			{
			String sPrefix = m.group(2);
			String sTag = m.group(3);
			// A tag in a namespace that is not allowed is skipped before nLast moves, so its
			// markup ends up inside the next text element.
			if (!environment.isNSAllowed(sPrefix))
				continue; // this tag doesn't belong to us
			if (m.start() > nLast)
				addTextElement(nLast, m.start());
			boolean bEndTag = ((m.group(1) != null) && (m.group(1).equals(
				"/")));
			Matcher mAttrib = m_ptnAttribs.matcher(m.group(4));
			boolean bNoBody = (m.group(5).equals("/"));
			// build the attributes collection
			Hashtable<String, String> hsAttribs = new Hashtable<String, String>();
			while (mAttrib.find())
				hsAttribs.put(mAttrib.group(1), mAttrib.group(2));
			int nLastPrep = m.start();
			if (!bEndTag)
				{
				// A tag with a body gets a fragment over everything after its opening tag; that
				// fragment parses on to its own closing tag and records how far it reached.
				Tag tag = findAndCreateTag(sPrefix, sTag, hsAttribs, bNoBody ? null : new Fragment(environment, m_chseq.subSequence(m.end(), m_chseq.length())));
				if (tag == null)
					throw new TemplateElemException("Cannot create tag '"
						+ sTag
						+ "', no factories know how to create it", this);
				tag.parent = this;
				if (tag.hasBody())
					{
					// have the new tag self parse
					tag.parseBody();
					// this *could* result in m being re-initialized (parse->Fragment ->parse...)
					m.region(nLastPrep = m.end() + tag.getOutsideExtent(), m_chseq.length());
					} 
				else 
					{
					nLastPrep = m.end();
					}
					
				m_vElems.add(tag);
				}
			else if (qDelim != null && qDelim.isEquivalent(sPrefix, sTag))
				{
				// cut our text off at the closing tag and remember where it ended
				m_chseq = m_chseq.subSequence(0, m.start());
				// Offset just past the closing tag, relative to where this fragment's text starts;
				// the parent uses it to resume scanning.
				m_nExtent = m.end();
				bHitDelim = true;
				}
			nLast = nLastPrep;
			}
		// A fragment opened for a body must find its closing tag; reaching the end of input
		// without one is an error.
		if (qDelim != null && !bHitDelim && m.hitEnd())
			{
			throw new TemplateException("Unmatched closing tag for '"
				+ qDelim + "'");
			}
		if (nLast < m_chseq.length())
			// add the remaining text after the tag
			addTextElement(nLast, m_chseq.length());
		}
	
	/**
	 * Processes each child element in order.
	 */
	protected void process(StringBuffer sbOut, ScopeResolver scr, ContextInfo ctx) throws TemplateException
		{
		for (TemplateElement elem : m_vElems) {
			elem.process(sbOut, scr, ctx);
		}
		}
	
	public int getUnparsedLength()
		{
		return m_chseq.length();
		}
	
	public int getExtent()
		{
		return m_nExtent;
		}
	
	public String getIdentification()
		{
		return "fragment";
		}
	
	public String toString()
		{
		return getIdentificationPath() + "{ " + m_chseq.toString() + " }";
		}
	
	protected void toJScript(StringBuffer sbOut, ContextInfo ctx)
			throws TemplateException {
		for (TemplateElement elem : m_vElems) {
			elem.toJScript(sbOut, ctx);
			// we output newlines after each element to make reading debug spew easier
			sbOut.append('\n');
		}
		}
	}
