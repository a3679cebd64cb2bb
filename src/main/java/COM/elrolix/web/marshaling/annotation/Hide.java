package COM.elrolix.web.marshaling.annotation;

import COM.elrolix.web.marshaling.def.DetailLevel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is to hide a type, field or getter method from marshaling, the counterpart of {@link Marshal}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
public @interface Hide {
	
	// Defaults to any, so a bare Hide hides the element at every detail level.
	DetailLevel detail() default DetailLevel.any;

}
