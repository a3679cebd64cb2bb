package COM.elrolix.web.template;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an expression once, at construction, into an operand tree that can be evaluated in Java
 * or emitted as JavaScript.
 */
public class Expression implements IELResolvable
{
	private static final Pattern PTN_HTML_ENTITIES = Pattern.compile("[\"'<>&]");
	
	protected final String expression;
	protected final IOperand compiled;
	
	/**
	 * The operator types
	 */
	protected enum Operator
	{
		And, Modulus, Equals, NotEquals, Or, Escaped, 
		Plus, Minus, Multiply, Division, GreaterThan, LessThan
	};
	
	/**
	 * Serviceable class for managing meta-information about locations 
	 * within an expression
	 */
	protected class DebugInfo
	{
		/**
		 * Location of the beginning of the debug fragment
		 */
		private final int start;
		
		/**
		 * Location of the end of the debug fragment
		 */
		private final int end;
		
		public DebugInfo(int nStart, int nEnd)
		{
			this.start = nStart;
			this.end = nEnd;
		}
		
		/**
		 * Produce debug output of the portion of the expression to which this debug information
		 * corresponds (and roughly where in the expression it corresponds, as long as no CRs are used
		 * in the expression text :-))
		 */
		public String toString()
		{
			// Inserts at end before start so the start offset is still valid after the first
			// insertion; for example "a eq b" with start 2 and end 4 gives "a  -={( eq )}=-  b".
			final StringBuffer sb = new StringBuffer(expression);
			
			sb.insert(end, " )}=- ");
			sb.insert(start, " -={( ");
			
			return sb.toString();
		}
	}
	
	/**
	 * A single value in the expression: either a primitive literal or a dotted
	 * object path that is resolved against scope.
	 */
	protected static class ValueTok implements IOperand
	{
		public enum Type{ ObjectPath, Primitive };
		
		/**
		 * The type of the value token
		 */
		private final Type type;
		
		/**
		 * The object contained in this token
		 */
		private final Object object;
		
		/**
		 * The debug information about this token
		 */
		private final DebugInfo debug;
		
		public ValueTok(final Type type, final Object object)
		{
			this(type, object, null);
		}
		
		public ValueTok(final Type type, final Object object, final DebugInfo debug)
		{
			this.type = type;
			this.object = object;
			this.debug = debug;
		}
		
		public String toString()
		{
			switch(type)
			{
				case Primitive:
					return object.toString();
					
				case ObjectPath:
					StringBuffer sb = new StringBuffer();
					// An ObjectPath token always holds the String[] made by splitting the token on
					// periods.
					for(String s: (String[])object)
					{
						sb.append(s);
						sb.append('.');
					}
					sb.deleteCharAt(sb.length() - 1);	// Pop off the last period
					return sb.toString();
					
				default:
					throw new IllegalStateException("Encountered unknown value token type: " + type);
			}
		}
		
		/**
		 * Resolve an expression to a value
		 * @param oScopeResolver - the scope reader
		 * @return the resolved value
		 * @throws TemplateException
		 */
		public Object resolve(ScopeReader oScopeResolver) throws TemplateException
		{
			switch(this.type)
			{
				case Primitive:
					return object;
					
				case ObjectPath:
					final String[] vsTree = ((String[])object);
					Object obj = oScopeResolver.scopeResolve(vsTree[0]);
					
					// A missing root with further path segments gives null instead of inspecting a
					// null object.
					if(obj == null && vsTree.length > 1)
					{
						return null;
					}
					
					if(vsTree.length > 1)
					{
						obj = new ObjectInspector(obj).resolve(vsTree);
					}
					
					return obj;
					
				default:
					throw new IllegalStateException(
							"Encountered unknown token type while resolving: " + this.type 
							+ " (" + this + ")"
							);
			}
		}
		
		/**
		 * Determine whether this value token precedes (i.e. would be evaluated first) the operator token
		 * @param oper - the operation token to test precedence with this value token
		 * @return true if this value token precedes the operation token, false if it does not
		 */
		public boolean precedes(Operator oper)
		{
			return true;	// All value tokens are higher precedence than any operation token
		}
		
		/**
		 * Convert to javascript
		 */
		public String toJString()
		{
			switch(type)
			{
				case Primitive:
					// A null literal is emitted as the JavaScript null literal.
					if(object == null)
					{
						return "null";
					}
					else if((object instanceof Number) || (object instanceof Boolean))
					{
						return object.toString();
					}
					else
					{
						return ELSequence.TextSequence.escapeJS(object.toString());
					}
					
				case ObjectPath:
					// Object paths are emitted as dotted names, so they must be in scope in the
					// generated script.
					return toString();
				
				default:
					throw new IllegalStateException(
						"Encountered unknown token type while generating JScript: " + type
						+ " (" + this + ")"
						);
			}
		}
	}
	
	/**
	 * An expression operation, i.e. a specification which has an l-value, 
	 * r-value, and operator, and which represents something that must be evaluated
	 */
	protected static class Operation implements IOperand
	{
		/**
		 * The left-hand side of the operation
		 */
		private final IOperand left;
		
		/**
		 * The right-hand side of the operation
		 */
		private final IOperand right;
		
		/**
		 * The operator
		 */
		private final Operator operator;
		
		/**
		 * Debug information about position within the expression tree
		 */
		private final DebugInfo debug;
		
		/**
		 * Construct a new Operation object
		 * @param lValTok - the left-hand value token
		 * @param op - the operator 
		 * @throws - TemplateException if the operator parameter is not 'escaped'
		 */
		public Operation(IOperand lValTok, Operator op) throws TemplateException
		{
			this(lValTok, op, (DebugInfo)null);
		}
		
		/**
		 * Replace HTML entities in string
		 */
		private static String escapeHTMLEnt(String sIn)
		{
			Matcher m = PTN_HTML_ENTITIES.matcher(sIn);
			StringBuffer sb = new StringBuffer();
			char ch;
			
			while(m.find())
			{
				ch = m.group().charAt(0);
				
				switch(ch)
				{
					case '<':
						m.appendReplacement(sb, "&lt;");
						break;
					case '>':
						m.appendReplacement(sb, "&gt;");
						break;
					case '"':
						m.appendReplacement(sb, "&quot;");
						break;
					case '\'':
						m.appendReplacement(sb, "&#39;");
						break;
					case '&':
						m.appendReplacement(sb, "&amp;");
						break;
				}
			}
			
			m.appendTail(sb);
			
			return sb.toString();
		}
		
		/**
		 * Construct a new Operation object
		 * @param lValTok - the left-hand value token
		 * @param op - the operator 
		 * @param debug - optional debug information about the position within the expression of this operation
		 * @throws - TemplateException if the operator parameter is not 'escaped'
		 */
		public Operation(IOperand lValTok, Operator op, DebugInfo debug) throws TemplateException
		{
			// The two-operand form exists only for the unary escape operator, which has no right
			// side.
			if(op == Operator.Escaped)
			{
				this.debug = debug;
				this.left = lValTok;
				this.operator = op;
				this.right = null;
			}
			else
			{
				throw new TemplateException(
						"Invalid operator type for operation: " + 
						lValTok + " " + op
						);
			}
		}
		
		/**
		 * Construct a new Operation object
		 * @param lValTok - the left-hand value token
		 * @param op - the operator
		 * @param rValTok - the right-hand value token
		 */
		public Operation(IOperand lValTok, Operator op, IOperand rValTok)
		{
			this(lValTok, op, rValTok, null);
		}
		
		/**
		 * Construct a new Operation object
		 * @param lValTok - the left-hand value token
		 * @param op - the operator
		 * @param rValTok - the right-hand value token
		 * @param debug - optional debug information about the position within the expression of this operation
		 */
		public Operation(IOperand lValTok, Operator op, IOperand rValTok, DebugInfo debug)
		{
			this.debug = debug;
			this.left = lValTok;
			this.operator = op;
			this.right = rValTok;
		}
		
		/**
		 * Resolve the structure into a value
		 * @param scr - the variable scope reader
		 * @return the result of the execution of the expression tree
		 * @throws TemplateException on error
		 */
		public Object resolve(ScopeReader scr) throws TemplateException
		{
			Object lVal = left.resolve(scr);
			Object rVal = right == null 
					? null
					: right.resolve(scr);
			
			try
			{
				switch(operator)
				{
					case Modulus:
						// Null operands count as 0, so a null divisor makes the long modulus throw
						// ArithmeticException, which is converted below.
						long nL = lVal == null ? 0 : ((Number)lVal).longValue();
						long nR = rVal == null ? 0 : ((Number)rVal).longValue();
						return nL % nR;
					case Minus:
						// These operators always work in double, so 2 plus 3 yields 5.0, not 5.
						double nLD = lVal == null ? 0 : ((Number)lVal).doubleValue(); 
						double nRD = rVal == null ? 0 : ((Number)rVal).doubleValue();
						return nLD - nRD;
					case Plus:
						nLD = lVal == null ? 0 : ((Number)lVal).doubleValue(); 
						nRD = rVal == null ? 0 : ((Number)rVal).doubleValue();
						return nLD + nRD;
					case Multiply:
						nLD = lVal == null ? 0 : ((Number)lVal).doubleValue(); 
						nRD = rVal == null ? 0 : ((Number)rVal).doubleValue();
						return nLD * nRD;
					case Division:
						nLD = lVal == null ? 0 : ((Number)lVal).doubleValue(); 
						nRD = rVal == null ? 0 : ((Number)rVal).doubleValue();
						return nLD / nRD;
					case Escaped:
						return
							lVal != null
								? escapeHTMLEnt(lVal.toString())
								: lVal;
					case NotEquals:
						if(lVal == null)
						{
							return rVal != null;
						}
						else if(rVal == null)
						{
							return lVal != null;
						}
						else if((lVal instanceof Number) && (rVal instanceof Number))
						{
							return ((Number)lVal).doubleValue() != ((Number)rVal).doubleValue();
						}
						else
						{
							return !lVal.equals(rVal);
						}
					case Equals:
						if(lVal == null)
						{
							return rVal == null;
						}
						else if(rVal == null)
						{
							return lVal == null;
						}
						else if((lVal instanceof Number) && (rVal instanceof Number))
						{
							return ((Number)lVal).doubleValue() == ((Number)rVal).doubleValue();
						}
						else
						{
							return lVal.equals(rVal);
						}
					case GreaterThan:
					case LessThan:
						int n;
						
						// Null counts as 0 for ordering.
						if(lVal == null)
							lVal = new Long(0);

						if(rVal == null)
							rVal = new Long(0);
						
						if((lVal instanceof Number) && (rVal instanceof Number))
						{
							if(lVal instanceof Long && rVal instanceof Long)
							{
								n = ((Long)lVal).compareTo((Long)rVal);
							}
							else
							{
								// Mixed number types are compared by the sign of their difference
								// in double.
								double d = ((Number)lVal).doubleValue() - ((Number)rVal).doubleValue();
								
								if(d < 0)
									n = -1;
								else if(d > 0)
									n = 1;
								else
									n = 0;
							}
						}
						else
						{
							// If either side is not a number, both sides are compared as strings,
							// so '10' lt '9' is true.
							n = lVal.toString().compareTo(rVal.toString());
						}
						
						return (operator == Operator.GreaterThan) ? n > 0 : n < 0;
					case And:
						// Both sides were already resolved above, so there is no short-circuit
						// evaluation here.
						return coerceBoolean(lVal) && coerceBoolean(rVal);
					case Or:
						return coerceBoolean(lVal) || coerceBoolean(rVal);
					default:
						throw new IllegalStateException(
								"Did not return from processing an operation in expression: " +
								lVal + " " + operator + " " + rVal
								);
				}
			}
			catch(ClassCastException ex)
			{
				throw 
					new TemplateException(
							"Invalid types in operation for " + lVal + " " + operator + " " + rVal
							+ (debug != null ? ": " + debug : "")
							);
			}
			catch(NullPointerException ex)
			{
				throw
					new TemplateException(
						"Null type encountered in operation for " + lVal + " " + operator + " " + rVal
						+ (debug != null ? ": " + debug : "")
						);
			}
			catch(ArithmeticException ex)
			{
				throw
					new TemplateException(
						"Division by zero in operation for " + lVal + " " + operator + " " + rVal
						+ (debug != null ? ": " + debug : "")
						);
			}
		}
		
		/**
		 * Convert into Javascript evaluation string
		 */
		public String toJString()
		{
			String sLeft;
			String sRight;
			
			// A lower precedence number binds more tightly, and any operand whose precedence is
			// not higher is wrapped in parentheses.
			if(left.precedes(operator))
			{
				sLeft = left.toJString();
			}
			else
			{
				sLeft = '(' + left.toJString() + ')';
			}
			
			// The escape operation has no right operand.
			if(right == null)
			{
				sRight = null;
			}
			else if(right.precedes(operator))
			{
				sRight = right.toJString();
			}
			else
			{
				sRight = '(' + right.toJString() + ')';
			}
			
			switch(operator)
			{
				case Modulus:
					return sLeft + " % " + sRight;
				case Minus:
					return sLeft + " - " + sRight;
				case Plus:
					return sLeft + " + " + sRight;
				case Multiply:
					return sLeft + " * " + sRight;
				case Division:
					return sLeft + " / " + sRight;
				case NotEquals:
					return sLeft + " != " + sRight;
				case Equals:
					return sLeft + " == " + sRight;
				case GreaterThan:
					return sLeft + " > " + sRight;
				case LessThan:
					return sLeft + " < " + sRight;
				case And:
					return sLeft + " && " + sRight;
				case Or:
					return sLeft + " || " + sRight;
				case Escaped:
					return "$EscapeHTML(" + sLeft + ")";
				default:
					throw new IllegalStateException(
							"Uknown operator encountered during JScript generation: " + operator
							);
			}
		}
		
		/**
		 * Return the precedence of an operator, to allow a clear sense of proper order
		 * of execution
		 * @param oper - the operator whose precedence we are finding
		 * @return the precedence level of the operator; a lower number binds more tightly
		 */
		public static int precedence(Operator oper)
		{
			switch(oper)
			{
				case And:
					return 13;
				case Or:
					return 14;
				case Equals:
				case NotEquals:
					return 9;
				case GreaterThan:
				case LessThan:
					return 8;
				case Plus:
				case Minus:
					return 5;
				case Escaped:
					return 0;
				case Multiply:
				case Division:
				case Modulus:
					return 4;
				default:
					throw new IllegalStateException("Unknown operator type encountered calculating precedence: " + oper);
			}
		}
		
		public boolean precedes(Operator oper)
		{
			// A positive result means this operation binds more tightly than oper; for example
			// Plus (5) under And (13) gives 8, so no parentheses are needed.
			return precedence(oper) - Operation.precedence(operator) > 0;
		}
		
	}
	
	/**
	 * A token is a word or dotted path, a quoted string, or one of the symbol operators; the
	 * quoted-string form cannot contain a quote.
	 */
	private static final Pattern ptnTokenPattern = Pattern.compile("([\\w\\.]+|'[^']*'|\\!=|\\*|\\/|\\+|\\-)");
	/**
	 * Checks that the whole expression consists only of tokens separated by whitespace, before it
	 * is parsed.
	 */
	private static final Pattern ptnExpression = Pattern.compile("^(?:" + ptnTokenPattern.pattern() + "(?:\\s+|$))+");
	
	/**
	 * Interface that defines a nested expression target which may be a token (an operation between tokens),
	 * and to which, Operations themselves may belong (i.e. Tokens may be created inside an Operation).
	 * Both Operations and Tokens may be resolved against scope
	 *
	 */
	protected interface IOperand extends IELResolvable
	{
		/**
		 * Determine whether an operation token precedes with another operation
		 * @param oper - the operator to check precedence with against this operand
		 * @return true if this operand precedes the operator, false otherwise
		 */
		public boolean precedes(Operator oper);
	}
	
	public Expression(String sExp) throws TemplateException
	{
		this.expression = sExp;
		this.compiled = compile();
	}
	
	private IOperand compile() throws TemplateException
	{
		if(!ptnExpression.matcher(expression).matches())
		{
			throw new TemplateException("Invalid expression syntax: " + expression);
		}
		
		return 
			parseGroup
			(
					ptnTokenPattern.matcher(expression), 
					null
			);
	}
	
	/**
	 *  Parse an arbitrary expression token
	 * @param s - a non-whitespace token of the expression, e.g. 'xyz', 'user.name', 'or', 'qqfred'
	 * @return the value token for the given text
	 */
	private ValueTok parseValueToken(String s, int nStart) throws TemplateException
	{
		DebugInfo debug = new DebugInfo(nStart, nStart + s.length());
		
		if(s.startsWith("'"))
		{
			// The quotes are stripped, and the token pattern ensures the closing quote is the last
			// character.
			return new ValueTok(ValueTok.Type.Primitive, s.substring(1, s.lastIndexOf("'")), debug);
		}
		else if(s.matches("\\d+"))
		{
			// Digits only give a Long; a value that overflows Long makes parseLong throw
			// NumberFormatException.
			return new ValueTok(ValueTok.Type.Primitive, Long.valueOf(Long.parseLong(s)), debug);
		}
		else if(s.matches("\\d*\\.\\d*"))
		{
			// A token with one period and optional digits becomes a Double, so "3." and ".5" are
			// numbers, while "1.2.3" is treated as a path.
			return new ValueTok(ValueTok.Type.Primitive, Double.valueOf(Double.parseDouble(s)), debug);
		}
		else if(s.equals("false"))
		{
			return new ValueTok(ValueTok.Type.Primitive, Boolean.valueOf(false), debug);
		}
		else if(s.equals("true"))
		{
			return new ValueTok(ValueTok.Type.Primitive, Boolean.valueOf(true), debug);
		}
		else if(s.equals("null"))
		{
			return new ValueTok(ValueTok.Type.Primitive, null, debug);
		}
		else
		{
			// Any other word is treated as a dotted scope path, including operator words such as
			// "and" when used in value position.
			return new ValueTok(ValueTok.Type.ObjectPath, s.split("\\."), debug);
		}
	}

	/**
	 * Parse a group (bracketed expression), whether that group is the tree-root, or any one of a
	 * conditional portion of any long-chain of Operations. The idea is to loosely couple
	 * an arbitrary sequence of whitespace delimited tokens, having a structure of 
	 * "<value_token> (<binary_op> <value_token>)+",
	 * end of sentence. This group could be a term (logical or numeric), or a single value (symmetrically
	 * both term and "sigma" start-of-sentence), or a binary operation between value tokens, all
	 * with different precedence rules. Assemble the tokens appropriately and return them as a value
	 * sequence (either quasi-terminal, or a part of a larger yet-to-come "term").
	 * @param m - the "iterator" into the upcoming token stream
	 * @return a quasi-terminal (might be a term, value, or operation) value sequence
	 */
	private IOperand parseGroup(Matcher m, DebugInfo debug) throws TemplateException
	{
		// The operator loop itself does not order operators by precedence; each new operator takes
		// the tree built so far as its left side, so "a plus b mul c" groups as (a + b) * c.
		if(m.find())
		{
			IOperand exprTree = parseValueToken(m.group(), m.start());
			
			// Loop until we hit the end tree traversal
			while(!m.hitEnd())
			{
				exprTree = parseResolvable(exprTree, m);
			}
			
			return exprTree;
		}
		else
		{
			throw new TemplateException("Hit end of search while looking for l-value" + (debug != null ? ": " + debug : ""));
		}
	}
	
	/**
	 * Parse an atomic unit of a logical term
	 */
	private IOperand parseResolvable(IOperand lVal, Matcher m) throws TemplateException
	{
		if(m.find())
		{
			DebugInfo debug = new DebugInfo(m.start(), m.end());
			
			final Operator opp = selectOp(m.group(), debug);
			IOperand rVal;
			
			switch(opp)
			{
				case Escaped:
					rVal = null;
					break;
					
				case And:
				case Or:
					// And/Or take the whole rest of the expression as their right side; an and
					// keeps only the left side of an or there, so "a and b or c" becomes
					// (a and b) or c.
					rVal = parseGroup(m, new DebugInfo(m.end(), m.regionEnd()));
					if(opp == Operator.And && rVal instanceof Operation && ((Operation)rVal).operator == Operator.Or)
					{
						return new Operation(new Operation(lVal, opp, ((Operation)rVal).left, debug), Operator.Or, ((Operation)rVal).right, ((Operation)rVal).debug);
					}
					break;
					
				default:
					if(m.find())
					{
						rVal = parseValueToken(m.group(), m.start());
					}
					else
					{
						throw new TemplateException(
								"Malformed expression, must contain an l-value, operator, and r-value in that sequence: " + debug
								);
					}
			}
			
			switch(opp)
			{
				case Modulus:
				case Minus:
				case Plus:
				case Multiply:
				case Division:
				case NotEquals:
				case Equals:
				case GreaterThan:
				case LessThan:
				case And:
				case Or:
					return new Operation(lVal, opp, rVal, debug);
					
				case Escaped:
					return new Operation(lVal, opp, debug);
					
				default:
					throw new IllegalStateException("Unknown operator encountered in parsing expression: " + lVal + " " + opp + " " + rVal);
			}
		}
		else
		{
			return lVal;
		}
	}
	
	private Operator selectOp(String s, DebugInfo debug) throws TemplateException
	{
		if(s.equals("mod"))
			return Operator.Modulus;
		else if(s.equals("*") || s.equals("mul"))
			return Operator.Multiply;
		else if(s.equals("/") || s.equals("div"))
			return Operator.Division;
		else if(s.equals("!=") || s.equals("ne"))
			return Operator.NotEquals;
		else if(s.equals("eq"))
			return Operator.Equals;
		else if(s.equals("or"))
			return Operator.Or;
		else if(s.equals("and"))
			return Operator.And;
		else if(s.equals("minus") || s.equals("-"))
			return Operator.Minus;
		else if(s.equals("plus") || s.equals("+"))
			return Operator.Plus;
		else if(s.equals("escape"))
			return Operator.Escaped;
		else if(s.equals("gt"))
			return Operator.GreaterThan;
		else if(s.equals("lt"))
			return Operator.LessThan;
		else
			throw new TemplateException("Invalid operator specified '" + s + "' in expression" + (debug != null ? ": " + debug : ""));
	}
	
	/**
	 * Convert this expression into javascript
	 */
	public final String toJString()
	{
		return compiled.toJString();
	}
	
	/**
	 * Retrieve a string representation of this expression
	 */
	public String toString()
	{
		return this.expression;
	}
	
	/**
	 * Action method to resolve an Expression
	 * @param oScopeResolver - the scope reader
	 * @return the value of the expression
	 * @throws TemplateException - on error
	 */
	public final Object resolve(ScopeReader oScopeResolver) throws TemplateException
	{
		return compiled.resolve(oScopeResolver);
	}
	
	/**
	 * Convert an arbitrary Java Object to a Boolean value for logical expressions
	 * @param o - the void any type to turn to boolean
	 * @return the boolean value
	 */
	public static boolean coerceBoolean(Object o)
	{
		if(o == null)
		{
			return false;
		}
		else if(o instanceof Boolean)
		{
			return (Boolean)o;
		}
		else if(o instanceof Number)
		{
			// Numbers are truncated through intValue, so 0.5 counts as false.
			return ((Number)o).intValue() != 0;
		}
		else if(o instanceof String)
		{
			return ((String)o).length() > 0;
		}
		else if(o instanceof Collection<?>)
		{
			return !((Collection<?>)o).isEmpty();
		}
		else if(o instanceof Map<?, ?>)
		{
			return !((Map<?, ?>)o).isEmpty();
		}
		else
		{
			// Any other non-null object counts as true.
			return true;
		}
	}
}
