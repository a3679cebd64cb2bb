/*
 * Stand-in for the job server's client API, which can't be had: only the members this library
 * calls, answered by the in-process server in this folder.
 */
package COM.elrolix.fmeserver.api;

import java.util.Date;

/** The outcome of a job. */
public interface IFMETransformationResult {

	/** key=value pairs separated by NUL characters. */
	String getFMEServerResponse();

	/** Parts separated by |: key=value pairs and a status number:message. */
	String getFMEEngineResponse();

	Date getDateProperty(String sName);

	IFMEServerAPIConstants.FMEServerJobStatus getJobStatus();
}
