package COM.elrolix.web.marshaling.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is for {@link ElementType#TYPE}, listing the classes the marked factory deals with.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EntityFactory {
	
	/**
	 * Required with no default; the factory must name every class it handles.
	 */
	Class<?>[] classes();

}
