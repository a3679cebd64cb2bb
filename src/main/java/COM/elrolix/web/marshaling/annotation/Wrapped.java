package COM.elrolix.web.marshaling.annotation;

import COM.elrolix.webservices.SyntaxDialect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Wraps the marked type, field or getter method in a child element for a given dialect.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.TYPE})
public @interface Wrapped {
	
	/**
	 * This tells the service what dialect it applies to
	 */
	SyntaxDialect dialect();

	/**
	 * The child element will be called this within the proxy
	 */
	String child();

}
