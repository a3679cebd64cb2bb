/*
 * Reports a value of the wrong type at a key or position inside a container, keeping all four
 * parts as public fields.
 */
package COM.elrolix.web.marshaling.except;

import java.text.MessageFormat;

public class TypeMismatchException extends IllegalArgumentException {
	
	public final Object container;
	public final Object index;
	public final Object value;
	public final Class<?> expected;

	public TypeMismatchException(Object container, Object index, Object value, Class<?> expected) {
		this.container = container;
		this.index = index;
		this.value = value;
		this.expected = expected;
	}
	
	@Override
	public String getMessage() {
		// The container is shown by its class, or null; for example, value abc at index 2 of an
		// ArrayList expecting Integer names both classes.
		return MessageFormat.format("Unexpected value \"{0}\" at index \"{1}\" of {2}, expected {3}", value, index, container == null ? null : container.getClass(), expected);
	}

}
