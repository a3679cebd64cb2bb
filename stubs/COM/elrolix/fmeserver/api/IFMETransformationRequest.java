/*
 * Stand-in for the job server's client API, which can't be had: only the members this library
 * calls, answered by the in-process server in this folder.
 */
package COM.elrolix.fmeserver.api;

import java.util.Map;

public interface IFMETransformationRequest {

	void setPublishedParameters(Map<String, String> params) throws FMEServerException;

	void setTMDirectives(Map<String, ?> directives) throws FMEServerException;

	void setFMEDirectives(Map<String, String> directives) throws FMEServerException;
}
