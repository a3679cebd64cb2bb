/*
 * Reports several outcomes at once under code EMulti, which handleException answers with status
 * 207. Each StatusNode pairs a message with its own error code, and the nodes are serialized under
 * "results".
 */
package COM.elrolix.web.servlet;

import java.util.Collection;

public class RESTMultiStatusException extends RESTException {

	public static class StatusNode {
		private final String message;
		private final ErrorCodes code;
		
		public StatusNode(String message, ErrorCodes code) {
			this.message = message;
			this.code = code;
		}
		
		public String getMessage() {
			return message;
		}
		
		public ErrorCodes getCode() {
			return code;
		}
	}
	
	private final Collection<? extends StatusNode> results;
	
	public RESTMultiStatusException(String sMsg, Collection<? extends StatusNode> statuses) {
		super(ErrorCodes.EMulti, sMsg);
		results = statuses;
	}
	
	public Collection<? extends StatusNode> getResults() {
		return results;
	}
}
