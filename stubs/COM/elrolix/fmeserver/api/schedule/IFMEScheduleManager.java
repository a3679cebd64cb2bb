/*
 * Stand-in for the job server's client API, which can't be had: only the members this library
 * calls, answered by the in-process server in this folder.
 */
package COM.elrolix.fmeserver.api.schedule;

import java.util.Date;

import COM.elrolix.fmeserver.api.IFMETransformationRequest;

public interface IFMEScheduleManager {

	IFMETransformationTaskConfig createTransformationTaskConfig(String sCategory, String sName, String sDescription,
			IFMETransformationRequest request);

	/** A null start is now, a null end is never. */
	IFMETrigger createCronTrigger(Date start, Date end, String sCronExpression);

	/** Runs once. */
	IFMETrigger createDateIntervalTrigger(Date start);

	/** Throws IllegalArgumentException for an interval of 0 or less. */
	IFMETrigger createDateIntervalTrigger(Date start, Date end, IFMEDateIntervalTrigger.IntervalUnit unit, int nRepeatInterval);
}
