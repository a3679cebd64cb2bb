package COM.elrolix.web.marshaling.annotation;

import COM.elrolix.webservices.CharacterCase;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Character case applied to the marked field or getter method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface CharCase {
	
	// Defaults to None, so a field or getter without an explicit case is left as it is.
	CharacterCase value() default CharacterCase.None;

}
