/*
 * REST error carrying an error code and string arguments, serialized as "args"; called with no
 * arguments, it holds an empty array.
 */
package COM.elrolix.web.servlet;

public class RESTArgException extends RESTException {

	private final String[] args_;
	
	private static final long serialVersionUID = -8910135475720308424L;

	public RESTArgException(ErrorCodes eCode, String ... args) {
		super(eCode);
		args_ = args;
	}
	
	public RESTArgException(ErrorCodes eCode, Throwable th, String ... args) {
		super(eCode, th);
		args_ = args;
	}
	
	public String[] getArgs() {
		return args_;
	}
}
