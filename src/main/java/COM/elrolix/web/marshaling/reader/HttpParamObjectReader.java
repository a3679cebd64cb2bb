/*
 * Feeds a servlet request to the parameter reader, adapting its single-value, multi-value and
 * name-listing calls to IRequestContext so all conversion stays in the base class.
 */
package COM.elrolix.web.marshaling.reader;

import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.webservices.SyntaxDialect;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class HttpParamObjectReader extends AbstractHttpParamObjectReader {

	public HttpParamObjectReader(SerializationProps serprops, Class<? extends Object> clazz, final HttpServletRequest request, SyntaxDialect enDialect) {
		// The adapter captures the request; getParameterValues gives null for an absent name,
		// which the base class turns into a null property value.
		super(serprops, clazz, new IRequestContext() {
			
			@Override
			public String getParameter(String sNamed) {
				return request.getParameter(sNamed);
			}
			
			@Override
			public String[] getListParameters(String named) {
				return request.getParameterValues(named);
			}
			
			@Override
			public Enumeration<String> getNames() {
				return request.getParameterNames();
			}
		}, enDialect);
	}

}
