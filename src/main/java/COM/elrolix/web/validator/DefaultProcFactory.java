/*
 * Turns the rule elements of an XML validation descriptor into Proc objects, each of which checks
 * one variable and returns true when it passes. createProcessor picks a class by exact element
 * name. Each Proc reads its settings from its descriptor element during process, and several call
 * myFault before returning false. Composite rules (refer, together, condition, contains, exclude,
 * set) build a fresh DefaultProcFactory and walk their child rules through processIterator, so
 * rules nest to any depth. Some rules keep the bounds or values they parsed in fields, so
 * defaultMessageFormat only reflects them after process has run on the same instance.
 */
package COM.elrolix.web.validator;

import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class DefaultProcFactory extends AbstractProcFactory
{
	/**
	 * Used with matches(), so the whole value must be one of the alternatives and case counts:
	 * "yes" and "1" are true, while "Yes" and "10" are not.
	 */
	private static final Pattern PATTERN_BOOLEAN_TRUE = Pattern.compile("1|yes|true|on");

	public static class SameAsProc extends Proc
	{
		public SameAsProc(XMLValidatorSession session, String sName, Element elem, Proc parent)
		{
			super(session, sName, elem, parent);
		}

		public boolean skipEmpty()
		{
			return false;
		}

		protected String defaultMessageFormat(String sElemName)
		{
			return "${" + sElemName + "} was not the same as the other one";
		}

		public boolean process(XMLValidator.Variable var) throws DocumentException
		{
			// The 'as' attribute names the session variable to compare against. skipEmpty returns
			// false, so even an empty variable reaches this comparison.
			String sAs = descriptor.attributeValue("as");
			XMLValidator.Variable varOther = session.resolveVariable(sAs);
			if (null == varOther)
			{
				// This is an Error rather than a DocumentException, so handlers that catch only
				// DocumentException or Exception do not see it.
				throw new Error("Variable '" + sAs + "' was unresolvable");
			}
			// A mismatch returns false without calling myFault, unlike most rules here.
			return var.equals(varOther.object);
		}
	}

	/**
	 * Reference rule: applies the rules of another define to the variable
	 */
	public static class ReferenceProc extends Proc
	{
		public ReferenceProc(XMLValidatorSession session, String sName, Element elem, Proc parent)
		{
			super(session, sName, elem, parent);
		}

		public boolean skipEmpty()
		{
			return false;
		}

		
		protected String defaultMessageFormat(String sElemName)
		{
			return "${" + sElemName + "} did not satisfy the implicit set of criteria";
		}

		public boolean process(XMLValidator.Variable var) throws DocumentException
		{
			// The 'to' attribute names a define whose child rules run in order against this
			// variable. The first failure ends the check.
			Element elem = session.getValidator().resolveDefine(descriptor.attributeValue("to"));
			AbstractProcFactory fact = new DefaultProcFactory();
			ProcessIterator j = fact.processIterator(session, elem, this);
			while (j.hasNext())
			{
				Proc proc = j.next();
				// A child is bypassed only when it opts to skip empties and the variable is empty;
				// otherwise its result counts.
				if (!proc.skipEmpty() || !var.isEmpty())
				{
					if (!proc.process(var))
					{
						return false;
					}
				}
			}
			return true;
		}
	}

	public static class TogetherProc extends Proc
	{
		public TogetherProc(XMLValidatorSession session, String sName, Element elem, Proc parent)
		{
			super(session, sName, elem, parent);
		}

		public boolean skipEmpty()
		{
			return false;
		}


		protected String defaultMessageFormat(String sElemName)
		{
			return "${" + sElemName + "} must satisfy all or none of the implicit set of criteria";
		}

		public boolean process(XMLValidator.Variable var)
				throws DocumentException
		{
			// bFirst holds the first child's result, and every later child must return the same
			// value. For results true, true, false, bRes turns false at the third child and the
			// loop stops. All false passes, just as all true does.
			Boolean bFirst = null;
			boolean bRes = true;

			AbstractProcFactory fact = new DefaultProcFactory();
			ProcessIterator j = fact.processIterator(session, descriptor, this);
			// Children run regardless of skipEmpty, so each one sees the variable even when it is
			// empty.
			while (j.hasNext() && bRes)
			{
				if (null == bFirst)
				{
					bFirst = j.next().process(var) ? Boolean.TRUE : Boolean.FALSE;
				}
				else
				{
					bRes = bFirst.booleanValue() == j.next().process(var);
				}
			}
			if (!bRes)
			{
				myFault();
			}
			return bRes;
		}
	}

	public static class ConditionProc extends Proc
	{
		public ConditionProc(XMLValidatorSession session, String sName, Element elem, Proc parent)
		{
			super(session, sName, elem, parent);
		}

		public boolean skipEmpty()
		{
			return false;
		}

		protected String defaultMessageFormat(String sElemName)
		{
			return "${" + sElemName + "} did not satisfy the implicit set of criteria";
		}

		public boolean process(XMLValidator.Variable var) throws DocumentException
		{
			// An 'element' attribute moves the whole check onto another session variable. That
			// variable replaces var for every child rule.
			Attribute attrElem = descriptor.attribute("element");
			if (null != attrElem)
			{
				var = session.resolveVariable(attrElem.getValue());
			}

			AbstractProcFactory fact = new DefaultProcFactory();
			ProcessIterator j = fact.processIterator(session, descriptor, this);
			while (j.hasNext())
			{
				Proc proc = j.next();
				// Same skip rule as refer: a child that skips empties is bypassed for an empty
				// variable.
				if (!proc.skipEmpty() || !var.isEmpty())
				{
					if (!proc.process(var))
					{
						myFault();
						return false;
					}
				}
			}
			return true;
		}
	}

	/**
	 * Ensures that the variable, or the set of variables mapped by the 'field' elements, does not already exist in a store
	 */
	public static class UniqueProc extends Proc
	{
		public UniqueProc(XMLValidatorSession session, String sName, Element elem, Proc parent)
		{
			super(session, sName, elem, parent);
		}

		/**
		 * Returning true lets callers that honour skipEmpty bypass the store lookup for empty
		 * values.
		 */
		public boolean skipEmpty()
		{
			return true;
		}

		protected String defaultMessageFormat(String sElemName)
		{
			return "${" + sElemName + "} must be unique";
		}

		public boolean process(XMLValidator.Variable var) throws DocumentException
		{
			// Work out which store is to be checked
			Attribute attrStore = descriptor.attribute("store");
			IValidatorStore store = null;
			// A named 'store' attribute selects that store; without one the validator's default
			// store is used.
			if (null != attrStore)
			{
				store = session.getValidator().lookupStore(attrStore.getValue());
			}
			else
			{
				store = session.getValidator().lookupStore();
			}

			if (null == store)
			{
				throw new DocumentException(((null == attrStore) ? "Default store" : "Store '" + attrStore.getValue() + "'") + " was unresolvable");
			}

			try
			{
				Iterator<Element> i = descriptor.elementIterator("field");
				// When there are field children, the check covers several variables together
				// through varListExists; otherwise only this variable is checked with varExists.
				if (i.hasNext())
				{
					Map<String, XMLValidator.Variable> mapVars = new Hashtable<String, XMLValidator.Variable>();

					// Default value for the implicit variable in the set being built
					String sMapping0 = null;
					// The descriptor's own 'field' attribute sets the map key for the variable
					// under test, defaulting to its name. For example, field="email" plus a child
					// field element="domain" mapping="d" gives the map {email: var, d: domain's
					// variable}.
					Attribute attrMapping0 = descriptor.attribute("field");
					if (null != attrMapping0)
					{
						sMapping0 = attrMapping0.getValue();
					}
					else
					{
						sMapping0 = var.name;
					}
					mapVars.put(sMapping0, var);

					// Now use map customisations to get the map set together
					do
					{
						Element elemField = i.next();

						Attribute attrElement = elemField.attribute("element");
						Attribute attrMapping = elemField.attribute("mapping");

						// Each field child needs an 'element' attribute; without one, getValue is
						// called on null and throws NullPointerException.
						String sElemName = attrElement.getValue();
						String sMapping = null;
						if (null == attrMapping)
						{
							sMapping = sElemName;
						}
						else
						{
							sMapping = attrMapping.getValue();
						}

						// Hashtable rejects null values, so every named element must resolve. A
						// repeated mapping key overwrites the earlier entry.
						mapVars.put(sMapping, session.resolveVariable(sElemName));
					}
					while (i.hasNext());

					// The result is negated: the rule passes when the store reports no existing
					// entry.
					return !store.varListExists(session, mapVars);
				}

				return !store.varExists(session, var);
			}
			catch (IOException ioex)
			{
				// Store I/O failures are rethrown as DocumentException, the only checked exception
				// process declares.
				throw new DocumentException(ioex);
			}
		}
	}

	/**
	 * Applies size rules to a collection variable
	 */
	public static class SizeOfProc extends Proc
	{
		// Augmented and parametised by the implicit conditions
		private int m_nMin, m_nMax, m_nCount;

		public SizeOfProc(XMLValidatorSession session, String sName, Element elem, Proc parent)
		{
			super(session, sName, elem, parent);
		}


		protected String defaultMessageFormat(String sElemName)
		{
			if (m_nMin == m_nMax)
			{
				return "${" + sElemName + "} does not contain exactly " + m_nMin + " elements.";
			}
			return "${" + sElemName + "} does not contain between " + m_nMin + " and " + m_nMax + " elements.";
		}

		public boolean process(XMLValidator.Variable var) throws DocumentException
		{
			// The bounds are reset on each call, so nothing carries over from an earlier variable.
			// With no attributes, any size from 0 up passes.
			m_nMin = 0;
			m_nMax = Integer.MAX_VALUE;
                        Iterator<?> it = descriptor.attributeIterator();
			while (it.hasNext())
			{
                                Attribute attr = (Attribute) it.next();
				if (attr.getName().equals("min"))
				{
					m_nMin = Integer.parseInt(attr.getValue());
				}
				else if (attr.getName().equals("max"))
				{
					m_nMax = Integer.parseInt(attr.getValue());
				}
				else if (attr.getName().equals("sum"))
				{
					// 'sum' sets both bounds to one value. Attributes apply in the order the
					// iterator returns them, so a later min or max overrides part of a sum.
					m_nMin = m_nMax = Integer.parseInt(attr.getValue());
				}
			}
			// For example, min="2" max="4" with 5 items fails, and the message then reads "between
			// 2 and 4".
			m_nCount = var.toCollection().size();
			if (m_nCount >= m_nMin && m_nCount <= m_nMax)
			{
				return true;
			}

			myFault();
			return false;
		}

	}

	public static class LengthOfProc extends Proc
	{
		//Augmented and parametised by the implicit conditions
		private Integer min, max;

		public LengthOfProc(XMLValidatorSession session, String sName, Element elem, Proc parent)
		{
			super(session, sName, elem, parent);
		}

		protected String defaultMessageFormat(String sElemName)
		{
			// A null field means that bound was not read during the last process call.
			if (null == min && null != max)
			{
				return "${" + sElemName + "} must contain less than or equal to " + max + " characters";
			}
			else if (null != min && null == max)
			{
				return "${" + sElemName + "} must contain more than or equal to " + min + " characters";
			}
			else if (null != min && null != max)
			{
				if (min.equals(max))
				{
					return "${" + sElemName + "} does not contain exactly " + min + " characters.";
				}
				return "${" + sElemName + "} must contain between " + min + " and " + max + " characters.";
			}
			// Reached only when process read neither bound, which happens when the descriptor has
			// no min or max attribute.
			return "${" + sElemName + "} is just fine for length.";
		}

		public boolean process(XMLValidator.Variable var) throws DocumentException
		{
			max = null;
			min = null;

			// Each bound is checked as soon as it is read, and the first failing bound returns at
			// once. So if max="5" comes before min="3" and the length is 7, min stays null and the
			// message mentions only the maximum.
			int count = var.getLength();
                        Iterator<?> it = descriptor.attributeIterator();
			while (it.hasNext())
			{
                                Attribute attr = (Attribute) it.next();
				if (attr.getName().equals("min"))
				{
					min = Integer.parseInt(attr.getValue());
					if (min > count)
					{
						myFault();
						return false;
					}
				}
				else if (attr.getName().equals("max"))
				{
					max = Integer.parseInt(attr.getValue());
					if (max < count)
					{
						myFault();
						return false;
					}
				}
			}
			return true;
		}
	}

	public static class ContainerProc extends Proc
	{
		// Augmented and parametised by the implicit conditions
		private int m_nMin, m_nMax, m_nCount;

		// Fail as soon as an element fails one of the criteria
		private boolean m_bExclusive;

		public ContainerProc(XMLValidatorSession session, String sName, Element cond, Proc parent)
		{
			super(session, sName, cond, parent);
		}

		public boolean skipEmpty()
		{
			return false;
		}


		protected String defaultMessageFormat(String sElemName)
		{
			return "${" + sElemName + "} does not contain the required elements";
		}

		public boolean process(XMLValidator.Variable var) throws DocumentException
		{
			// Each element of the collection is checked on its own, and the count of elements that
			// match is then held against min and max.
			Collection<?> col = var.toCollection();

			AbstractProcFactory fact = new DefaultProcFactory();

			m_nMin = 0;
			m_nMax = Integer.MAX_VALUE;
			m_nCount = 0;
			// m_bExclusive is only set by a value PATTERN_BOOLEAN_TRUE accepts; any other
			// 'exclusive' value leaves it false.
			m_bExclusive = false;

                        Iterator<?> it = descriptor.attributeIterator();
			while (it.hasNext())
			{
                                Attribute attr = (Attribute) it.next();
				if (attr.getName().equals("min"))
				{
					m_nMin = Integer.parseInt(attr.getValue());
				}
				else if (attr.getName().equals("max"))
				{
					m_nMax = Integer.parseInt(attr.getValue());
				}
				else if (attr.getName().equals("sum"))
				{
					m_nMin = m_nMax = Integer.parseInt(attr.getValue());
				}
				else if (attr.getName().equals("exclusive"))
				{
					String sValue = attr.getValue();
					if (null != sValue && PATTERN_BOOLEAN_TRUE.matcher(sValue).matches())
					{
						m_bExclusive = true;
					}
				}
			}

                        Iterator<?> i = col.iterator();
                        while (i.hasNext())
                        {
                                String s = i.next().toString();
                                // The element's string form is wrapped as a new variable through
                                // var.same, so child rules treat it like a single value.
                                XMLValidator.Variable newVar = var.same(s);

                                // A new iterator is needed for each element because the previous
                                // one was consumed.
                                ProcessIterator j = fact.processIterator(session, descriptor, this);
                                while (j.hasNext())
                                {
                                        Proc proc = j.next();
                                        // An empty element counts as matching when the child would
                                        // skip it. Otherwise the element counts once any child
                                        // passes, and the break keeps it from being counted twice.
                                        if (proc.skipEmpty() && newVar.isEmpty())
                                        {
                                                m_nCount++;
                                                break;
                                        }
                                        else if (proc.process(newVar))
                                        {
                                                m_nCount++;
                                                break;
                                        }
                                        else if (m_bExclusive)
                                        {
                                                //No point continuing with other processes
                                                myFault();
                                                return false;
                                        }
                                }
                        }

                        // For example, min="2" with three elements of which two match gives a
                        // count of 2, which passes.
                        if (m_nCount >= m_nMin && m_nCount <= m_nMax)
                        {
                                return true;
                        }

                        myFault();
                        return false;
		}
	}

	public static class ExcludeProc extends Proc
	{
		public ExcludeProc(XMLValidatorSession session, String sName, Element cond, Proc parent)
		{
			super(session, sName, cond, parent);
		}

		public String defaultMessageFormat(String sElemName)
		{
			return "${" + sElemName + "} must not match the implicit criteria";
		}

		public boolean process(XMLValidator.Variable var) throws DocumentException
		{
			AbstractProcFactory fact = new DefaultProcFactory();
			ProcessIterator j = fact.processIterator(session, descriptor, this);
			while (j.hasNext())
			{
				// The rule fails at the first child that passes, so it passes only if every child
				// fails. Children run even on an empty variable.
				if (j.next().process(var))
				{
					myFault();
					return false;
				}
			}
			return true;
		}
	}

	public static class RequiredProc extends Proc
	{
		public RequiredProc(XMLValidatorSession session, String sName, Element cond, Proc parent)
		{
			super(session, sName, cond, parent);
		}

		public String defaultMessageFormat(String sElemName)
		{
			return "${" + sElemName + "} is a required element";
		}

		public boolean skipEmpty()
		{
			// Returning false makes sure this rule still runs on an empty variable, which is the
			// only case it rejects.
			return false;
		}

		public boolean process(XMLValidator.Variable var) throws DocumentException
		{
			if (var.isEmpty())
			{
				myFault();
				return false;
			}
			return true;
		}
	}

	public static class RegExpProc extends Proc
        {
                public RegExpProc(XMLValidatorSession session, String sName, Element cond, Proc parent)
                {
                        super(session, sName, cond, parent);
                }

                public boolean process(XMLValidator.Variable var) throws DocumentException
                {
			// The pattern is the descriptor's trimmed text, compiled on every call. find() accepts
			// a match anywhere in the value, so "[0-9]" passes "a1b"; anchors are needed to match
			// the whole value.
			Matcher m = Pattern.compile(descriptor.getTextTrim(), isIgnoreCase(descriptor) ? Pattern.CASE_INSENSITIVE : 0).matcher(var.toString());
                        if (m.find())
                        {
                                return true;
                        }
                        myFault();
                        return false;
                }

                public String defaultMessageFormat(String sElemName)
                {
                        return "The format of ${" + sElemName + "} is incorrect";
                }
        }


	public static class NumericProc extends Proc
	{
		private enum Type
		{
			rational, integer
		} ;

		/**
		 * An optional sign followed by one or more digits: "+12" matches, "1.0" does not.
		 */
		private static final Pattern INTEGER_PATTERN = Pattern.compile("^[+\\-]?[0-9]+$");
		/**
		 * The digits before the point are optional, so ".5" and "-3" match, while "5." does not.
		 */
		private static final Pattern RATIONAL_PATTERN = Pattern.compile("^[+\\-]?[0-9]*(?:\\.[0-9]+)?$");

		private Type m_type;

		public NumericProc(XMLValidatorSession session, String sName, Element cond, Proc parent)
		{
			super(session, sName, cond, parent);
		}

		public boolean process(XMLValidator.Variable var) throws DocumentException
		{
			Type type = Type.rational;
			String sType = descriptor.attributeValue("type");
			if (null != sType)
			{
				// Enum.valueOf is case-sensitive and throws IllegalArgumentException for any name
				// other than "rational" or "integer".
				type = Type.valueOf(sType);
			}
			if (null == type)
			{
				type = Type.rational;
			}
			// Kept so defaultMessageFormat can name the type that was required.
			m_type = type;

			Pattern p;
			switch (type)
			{
				case rational:
					p = RATIONAL_PATTERN;
					break;
				case integer:
					p = INTEGER_PATTERN;
					break;
				default:
					throw new DocumentException("Invalid numeric type: '" + type.toString() + "'");
			}

			//Use the regexp matchers against the value and the patterns defined to make sure the type is numeric
			if (p.matcher(var.toString()).matches())
			{
				// The sub-rules run only after the format check passes. Every child other than
				// message must pass, and the first one that fails fails the rule.
				Iterator<?> it = descriptor.elementIterator();
				while (it.hasNext())
				{
					Element el = (Element) it.next();
					if (el.getName().equalsIgnoreCase("message")) // Skip message definitions
					{
						continue;
					}
					if (!doProcessSubRule(var, el))
					{
						myFault();
						return false;
					}
				}
				return true;
			}
			myFault();
			return false;
		}

		// Returns the numerical difference between the variable and the value or variable named by the element's 'value' or 'var' attribute.
		// Throws a DocumentException if neither attribute is usable or either side is not numeric.
		private double diffCompare(XMLValidator.Variable var, Element elem)
				throws DocumentException
		{
			Attribute attr = elem.attribute("value");
			String sValue = null;
			if (null != attr)
			{
				sValue = attr.getValue();
			}
			else
			{
				// No immediate value to be compared...check for a var
				attr = elem.attribute("var");
				if (null != attr)
				{
					XMLValidator.Variable varOther = session.resolveVariable(attr.getValue());
					if (null != varOther)
					{
						sValue = varOther.toString();
					}
					else
					{
						throw new DocumentException("Variable '" + attr.getValue() + "' was unresolvable");
					}
				}
				else
				{
					throw new DocumentException("Expected either 'var' or 'value' attribute under '" + elem.getName() + "'");
				}
			}
			// Compared as doubles whatever the numeric type
			try
			{
				// The result is the variable minus the other value, so its sign decides the
				// comparison. For example, var "3" against value="5" gives -2, which passes
				// less-than and at-most.
				return Double.parseDouble(var.toString()) - Double.parseDouble(sValue);
			}
			catch (NumberFormatException ex)
			{
				throw new DocumentException("Encountered non-numeric type calculating comparison under 'numeric': " + sValue, ex);
			}
		}

		private boolean isBetween(XMLValidator.Variable var, Element elem)
				throws DocumentException
		{
			String sMin = null, sMax = null;
                        Iterator<?> it = elem.attributeIterator();
			while (it.hasNext())
			{
                                Attribute attr = (Attribute) it.next();
				// If an attribute sets a bound already set by another, the one read later wins,
				// for example min-value followed by min-var.
				if (attr.getName().equals("min-value"))
				{
					sMin = attr.getValue();
				}
				else if (attr.getName().equals("max-value"))
				{
					sMax = attr.getValue();
				}
				else if (attr.getName().equals("min-var"))
				{
					XMLValidator.Variable varOther = session.resolveVariable(attr.getValue());
					if (null != varOther)
					{
						sMin = varOther.toString();
					}
					else
					{
						throw new DocumentException("'" + attr.getValue() + "' was unresolvable while calculating 'between' beneath 'numeric'");
					}
				}
				else if (attr.getName().equals("max-var"))
				{
					XMLValidator.Variable varOther = session.resolveVariable(attr.getValue());
					if (null != varOther)
					{
						sMax = varOther.toString();
					}
					else
					{
						throw new DocumentException("'" + attr.getValue() + "' was unresolvable while calculating 'between' beneath 'numeric'");
					}
				}
			}

			if (null != sMin && null != sMax)
			{
				try
				{
					double n = Double.parseDouble(var.toString());
					double nMin = Double.parseDouble(sMin);
					double nMax = Double.parseDouble(sMax);
					// Both ends are inclusive: min-value="1" max-value="10" accepts "10".
					return (n >= nMin && n <= nMax);
				}
				catch (NumberFormatException ex)
				{
					throw new DocumentException("Number format syntax error calculating 'between' element beneath 'numeric': " + sMin + " & " + sMax, ex);
				}
			}

			throw new DocumentException("Both minimum and maximum attributes are required for 'between' beneath 'numeric'");
		}

		private boolean doProcessSubRule(XMLValidator.Variable var, Element elem)
				throws DocumentException
		{
			// Names are matched exactly and case-sensitively. Any other name, apart from the
			// message element skipped by process, throws.
			if (elem.getName().equals("less-than"))
			{
				return diffCompare(var, elem) < 0.0;
			}
			else if (elem.getName().equals("greater-than"))
			{
				return diffCompare(var, elem) > 0.0;
			}
			else if (elem.getName().equals("at-most"))
			{
				return diffCompare(var, elem) <= 0.0;
			}
			else if (elem.getName().equals("at-least"))
			{
				return diffCompare(var, elem) >= 0.0;
			}
			else if (elem.getName().equals("between"))
			{
				return isBetween(var, elem);
			}
			else
			{
				throw new DocumentException("Invalid node beneath 'numeric' node: " + elem.getName());
			}
		}

		public String defaultMessageFormat(String sElemName)
		{
			return "${" + sElemName + "} must be a " + m_type + " number";
		}
	}

	public static class ValueProc extends Proc
	{
		// Kept for the failure message
		private String value_;

		public ValueProc(XMLValidatorSession session, String sName, Element cond, Proc parent)
		{
			super(session, sName, cond, parent);
		}

		public boolean process(XMLValidator.Variable var) throws DocumentException
		{
			// getText is not trimmed, so whitespace around the text in the XML must also match.
			// The comparison is an exact, case-sensitive string equality.
			value_ = descriptor.getText();
			if (var.toString().equals(value_))
			{
				return true;
			}
			myFault();
			return false;
		}

		public String defaultMessageFormat(String sElemName)
		{
			return "${" + sElemName + "} did not match '" + value_ + "'";
		}
	}

	public static class SetProc extends Proc
	{
		public SetProc(XMLValidatorSession session, String sName, Element cond, Proc parent)
		{
			super(session, sName, cond, parent);
		}


		public boolean skipEmpty()
		{
			return false;
		}

		public boolean process(XMLValidator.Variable var) throws DocumentException
		{
			AbstractProcFactory fact = new DefaultProcFactory();
			// The rule passes as soon as one child passes, and fails only when all children fail.
			// Children run even on an empty variable.
			ProcessIterator j = fact.processIterator(session, descriptor, this);
			while (j.hasNext())
			{
				Proc proc = j.next();
				if (proc.process(var))  // Pass 
				{
					return true;
				}
			}
			myFault();
			return false;
		}

		public String defaultMessageFormat(String sElemName)
		{
			return "${" + sElemName + "} did not match one of the implicitly allowed critera";
		}
	}

	public Proc createProcessor(XMLValidatorSession session, Element elem, Proc parent)
	{
		// The element name picks the rule class; matching is exact and case-sensitive.
		String sElemName = elem.getName();
		if (sElemName.equals("required"))
		{
			return new RequiredProc(session, sElemName, elem, parent);
		}
		else if (sElemName.equals("regexp"))
		{
			return new RegExpProc(session, sElemName, elem, parent);
		}
		else if (sElemName.equals("numeric"))
		{
			return new NumericProc(session, sElemName, elem, parent);
		}
		else if (sElemName.equals("complex"))
		{
			return new ComplexProc(session, sElemName, elem, parent);
		}
		else if (sElemName.equals("value"))
		{
			return new ValueProc(session, sElemName, elem, parent);
		}
		else if (sElemName.equals("set"))
		{
			return new SetProc(session, sElemName, elem, parent);
		}
		else if (sElemName.equals("exclude"))
		{
			return new ExcludeProc(session, sElemName, elem, parent);
		}
		else if (sElemName.equals("contains"))
		{
			return new ContainerProc(session, sElemName, elem, parent);
		}
		else if (sElemName.equals("size"))
		{
			return new SizeOfProc(session, sElemName, elem, parent);
		}
		else if (sElemName.equals("length"))
		{
			return new LengthOfProc(session, sElemName, elem, parent);
		}
		else if (sElemName.equals("condition"))
		{
			return new ConditionProc(session, sElemName, elem, parent);
		}
		else if (sElemName.equals("together"))
		{
			return new TogetherProc(session, sElemName, elem, parent);
		}
		else if (sElemName.equals("refer"))
		{
			return new ReferenceProc(session, sElemName, elem, parent);
		}
		else if (sElemName.equals("same"))
		{
			return new SameAsProc(session, sElemName, elem, parent);
		}
		else if (sElemName.equals("unique"))
		{
			return new UniqueProc(session, sElemName, elem, parent);
		}

		// Unrecognised element names yield null, which callers must handle.
		return null;
	}

}
