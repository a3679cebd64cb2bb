/*
 * REST error carrying an error code plus the name of a request parameter, which HttpRESTModel
 * serializes as the "param" property.
 */
package COM.elrolix.web.servlet;

public class ParamException extends RESTException {

	private static final long serialVersionUID = 6782733926418231979L;

	private final String param_;
	
	public ParamException(ErrorCodes eCode, String sParam) {
		super(eCode);
		param_ = sParam;		
	}

	public ParamException(ErrorCodes eCode, String sParam, Throwable cause) {
		super(eCode, cause);
		param_ = sParam;
	}
	
	public String getParam() {
		return param_;
	}
}
