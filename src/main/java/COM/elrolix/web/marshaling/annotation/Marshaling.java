/*
 * Runtime annotation for a method parameter, holding one integer level that is zero unless set.
 */
package COM.elrolix.web.marshaling.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marshaling level for the annotated parameter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Marshaling {
	
	int level() default 0;

}
