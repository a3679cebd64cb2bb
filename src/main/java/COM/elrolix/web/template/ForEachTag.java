package COM.elrolix.web.template;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.Map;

/**
 * Iterates on a collection of items and binds each item in succession to an
 * attribute specified in the tag.  'var' and 'items' are required attributes,
 * but 'varStatus' is optional, binds to an instance of VarStatus, which has
 * the following:
 * <ul>
 * <li><b>first</b> : is this the first time through the loop?
 * <li><b>last</b> : last time through the loop?</li>
 * <li><b>count</b> : 0-based iteration count.</li>
 * <li><b>key</b> : the current key.</li>
 * </ul>
 * Usage: <tt>&lt;t:forEach items="${$Root.listItems}" var="lst"&gt;</tt>
 */
public class ForEachTag extends Tag
	{
	/**
	 * Loop state bound to 'varStatus' during process(); one instance is mutated in place across
	 * iterations, so the body always sees the current values.
	 */
	public class VarStatus
		{
		private int count;
		private boolean first;
		private boolean last;

		public VarStatus(boolean bFirst, boolean bLast, int nCount)
			{
			count = nCount;
			first = bFirst;
			last = bLast;
			}
		
		public void increment()
			{
			count++;
			first = false;
			}
		
		public void doHitLast()
			{
			last = true;
			}
		
		public boolean isFirst()
			{
			return first;
			}

		public boolean isLast()
			{
			return last;
			}
		
		public int getCount()
			{
			return count;
			}
		
		/**
		 * The key is the decimal form of the 0-based count, e.g. "2" on the third pass, not a key
		 * from the collection.
		 */
		public String getKey()
			{
			return Integer.toString(count);
			}
		}

	/**
	 * Initialize the foreach tag.
	 * 
	 * @param env
	 *            the parent environment
	 * @param name
	 *            the qualified name
	 * @param hsAttribs
	 *            a collection of attributes
	 * @param body
	 *            the body
	 */
	public ForEachTag(Environment env, QTagName name,
		Map<String, String> hsAttribs, Fragment body)
		throws TemplateException
		{
		super(env, name, hsAttribs, body);
		if (!(hsAttribs.containsKey("items") && hsAttribs
			.containsKey("var")))
			{
			throw new TemplateException("items and var are"
				+ " required attributes of the for each tag");
			}
		}

	protected void process(StringBuffer sbOut, ScopeResolver scr,
		Map<String, Object> attributes, ContextInfo ctx)
		throws TemplateException
		{
		// ensure there are items
		if (!attributes.containsKey("items"))
			return;
		// Starts as first with count 0; last is set only once the iterator has no further items.
		VarStatus vs = new VarStatus(true, false, 0);
		// additional frame - param values persist to deeper levels.
		ScopeResolver scrLoop = new HierarchicalScopeResolver(scr);
		if (attributes.containsKey("varStatus"))
			scrLoop.storeVal((String) attributes.get("varStatus"),
				ScopeReader.Scope.Immediate, vs);
		try
			{
			// items must resolve to an AbstractCollection; anything else raises
			// ClassCastException, which is reported with the items expression.
			Iterator<?> i = ((AbstractCollection<?>) attributes
				.get("items")).iterator();
			while (i.hasNext())
				{
				Object obj = i.next();
				// Checked before the body runs, so the body already sees last == true on the final
				// item; a one-item collection has first and last both true.
				if (!i.hasNext())
					vs.doHitLast();
				scrLoop.storeVal((String) attributes.get("var"),
					ScopeReader.Scope.Immediate, obj);
				body.process(sbOut, scrLoop, ctx);
				// Runs after the body so the body sees the 0-based count, e.g. 0, 1, 2 for three
				// items.
				vs.increment();
				}
			}
		catch (ClassCastException ex)
			{
			throw new TemplateException(
				"forEach cast exception, items = "
					+ metattributes.get("items") + " ("
					+ attributes.get("items") + ")", ex);
			}
		}

	protected void toJScript(StringBuffer sbOut, ContextInfo ctx) throws TemplateException
		{
		// The generated script iterates with for-in, so arrays and plain objects both work; the
		// guard skips falsy values.
		String arr = metattributes.get("items").toJString();
		boolean bUseVS = metattributes.containsKey("varStatus");
		String vs = (bUseVS ? metattributes.get("varStatus").toString() : null);
		sbOut.append("if (" + arr + ") {\n");
		if (bUseVS)
			{
			// we introduce an extra block to scope the var status shiznish
			sbOut.append("{\n\tvar " + vs + " = { count : 0, first : true, sum : 0 };\n");
			// we do cross-engine compatibility here, bitches.
			sbOut.append("if (" + arr + ".length != undefined) " + vs + ".sum = " + arr + ".length;\n");
			// Objects without a length have their keys counted one by one to get sum.
			sbOut.append("else for (j in " + arr + ") " + vs + ".sum++;\n");
			// With sum 0 or 1 the first pass is already the last.
			sbOut.append(vs + ".last = (" + vs + ".sum == 1 || " + vs + ".sum == 0);\n");
			}
		sbOut.append("for (j in " + arr + ") { var " + metattributes.get("var") + " = " + arr + "[j];\n");
		if (bUseVS)
			sbOut.append(vs + ".key = j;\n");
		body.toJScript(sbOut, ctx);
		if (bUseVS)
			{
			// note that we don't do 'last' here! the VarStatus object is initialized
			// with last == true if the collection length is 1 or zero. an interesting
			// implication of this being that anything with a null/empty collection
			// will have first == last == true.
			sbOut.append(vs + ".count++;\n");
			sbOut.append("if (" + vs + ".first) " + vs + ".first = false;\n");
			// Recomputed after count++, so for sum 3 last becomes true once count reaches 2, i.e.
			// before the third pass.
			sbOut.append(vs + ".last = " + vs + ".count == " + vs + ".sum - 1;\n");
			}
		sbOut.append("\n}\n");
		if (bUseVS)
			{
			// ends the var status scoping block we opened up above.
			sbOut.append("\n}\n");
			}
		sbOut.append("\n}\n");
		}

	}
