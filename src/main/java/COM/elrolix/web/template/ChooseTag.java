/*
 * Implements a choose block whose tag is also the factory for its nested "when" and "otherwise"
 * tags. Whens are recorded in creation order, and only the most recently created otherwise is
 * kept. Rendering just processes the body: each nested tag decides for itself whether to print by
 * re-testing the earlier whens through evaluateOtherwise. toJScript emits the same choice as an if
 * / else if / else chain.
 */
package COM.elrolix.web.template;

import java.util.ArrayList;
import java.util.Map;

public class ChooseTag extends Tag implements ITagFactory {
	
	class WhenTag extends Tag {
		
		/**
		 * A missing test attribute fails at parse time with a TemplateException.
		 */
		WhenTag(QTagName name, Map<String,String> hsAttribs, Fragment body) throws TemplateException {
			super(ChooseTag.this.environment, name, hsAttribs, body);
			if (!hsAttribs.containsKey("test"))
				throw new TemplateException("'test' attribute is required for 'when'");
		}
		
		/**
		 * Resolves every attribute against the scope, then coerces only "test" to a boolean.
		 */
		public boolean evaluate(ScopeResolver scr) throws TemplateException {
			Map<String,Object> parms = resolveAttributes(scr);
			return Expression.coerceBoolean(parms.get("test"));
		}
		
		@Override
		protected void process(StringBuffer sbOut, ScopeResolver scr, Map<String,Object> attributes, ContextInfo ctx) throws TemplateException {
			// Only the first when whose test holds renders.
			if (Expression.coerceBoolean(attributes.get("test")) && evaluateOtherwise(scr, this)) {
				body.process(sbOut, scr, ctx);
			}
		}
		
		
		/**
		 * Emits "if ($Test(expr)) {body}"; ChooseTag.toJScript joins these with " else ".
		 */
		protected void toJScript(StringBuffer sbOut, ContextInfo ctx) throws TemplateException {
			sbOut.append("if ($Test(" + metattributes.get("test").toJString() + ")) {");
			body.toJScript(sbOut, ctx);
			sbOut.append("}");
		}
		
		
	}
	
	class OtherwiseTag extends Tag {
		
		OtherwiseTag(QTagName name, Fragment body) throws TemplateException {
			// An otherwise takes no attributes, so null is passed for them.
			super(ChooseTag.this.environment, name, null, body);
			
		}
		
		@Override
		protected void process(StringBuffer sbOut, ScopeResolver scr, ContextInfo ctx) throws TemplateException {
			// Runs only when no when test is true, evaluating every test again, and only for the
			// otherwise kept last, as the script output does.
			if (otherwise == this && evaluateOtherwise(scr, null)) {
				body.process(sbOut, scr, ctx);
			}
		}

		protected void toJScript(StringBuffer sbOut, ContextInfo ctx) throws TemplateException {
			sbOut.append("{");
			body.toJScript(sbOut, ctx);
			sbOut.append("}");
		}
		
	}
	
	/**
	 * Filled by createTag as nested tags are created; evaluateOtherwise relies on this order to
	 * know which whens come earlier.
	 */
	private final ArrayList<WhenTag> whens;
	/**
	 * Each created otherwise replaces this, so only the last one can render.
	 */
	private OtherwiseTag otherwise;
	
	{
		whens = new ArrayList<WhenTag>();
		otherwise = null;
	}
	
	
	public ChooseTag(Environment env, QTagName name, Map<String,String> hsAttribs, Fragment body) throws TemplateException {
		super(env, name, hsAttribs, body);
	}
	
	@Override
	protected void process(StringBuffer sbOut, ScopeResolver scr, ContextInfo ctx)
	throws TemplateException {
		// The choose tag prints nothing itself; output comes from the nested tags reached through
		// its body.
		body.process(sbOut, scr, ctx);
	}

	protected void toJScript(StringBuffer sbOut, ContextInfo ctx)
	throws TemplateException {
		// Two whens and an otherwise give "if ($Test(a)) {..} else if ($Test(b)) {..} else {..}".
		boolean bFirst = true;
		for (WhenTag tag: whens) {
			if (!bFirst) {
				sbOut.append(" else ");
			} else {
				bFirst = false;
			}
			tag.toJScript(sbOut, ctx);
		}
		if (otherwise != null) {
			if (!bFirst) {
				sbOut.append(" else ");
			}
			otherwise.toJScript(sbOut, ctx);
		}
	}
	
	
	public Tag createTag(String sTagName, Map<String,String> hsAttribs) throws TemplateException {
		// Choose has no tags without a body, so every name gives null.
		return null;
	}

	/**
	 * Any name other than "when" or "otherwise" gives null.
	 */
	public Tag createTag(String sTagName, Map<String,String> hsAttribs, Fragment body) throws TemplateException {
		if (sTagName.equals("when")) {
			WhenTag tag = new WhenTag(name.create(sTagName), hsAttribs, body);
			whens.add(tag);
			return tag;
		} else
		if (sTagName.equals("otherwise")) {
			return otherwise = new OtherwiseTag(name.create(sTagName), body);
		} else {
			return null;
		}
	}

	/**
	 * True only when no when test before upTo (or at all, for null) holds; with no whens it is true.
	 */
	boolean evaluateOtherwise(ScopeResolver scr, WhenTag upTo) throws TemplateException {
		// Every earlier test is evaluated even after one holds. With whens A false, B true and C
		// true, the check for C evaluates A and B, finds B true, so C prints nothing.
		boolean bMatched = false;
		for (WhenTag tag: whens) {
			if (tag == upTo)
				break;
			bMatched |= tag.evaluate(scr);
		}
		return !bMatched;
	}

}
