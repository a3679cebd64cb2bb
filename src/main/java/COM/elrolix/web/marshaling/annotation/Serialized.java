package COM.elrolix.web.marshaling.annotation;

import COM.elrolix.web.marshaling.def.DetailLevel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is for {@link ElementType#TYPE}, and describes the standard way the type is output.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Serialized {

	/**
	 * Detail level the type is output in.
	 */
	DetailLevel detail() default DetailLevel.any;
	
	/**
	 * Name under which the type is serialized, if it differs from the Java name.
	 */
	String name() default "";
	
}
