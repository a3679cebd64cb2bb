package COM.elrolix.web.marshaling.annotation;

import COM.elrolix.web.marshaling.def.AccessType;
import COM.elrolix.web.marshaling.def.DetailLevel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is to mark a type, field or getter method as marshalable.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
public @interface Marshal {

	/**
	 * Can define what detail levels this field will be output in.
	 */
	DetailLevel detail() default DetailLevel.any;
	
	/**
	 * Name under which the property is marshaled, if it differs from the Java name.
	 */
	String name() default "";
	
	/**
	 * Restricts how the property may be accessed.
	 */
	AccessType[] access() default {};
}
