/*
 * Stand-in for the job server's client API, which can't be had: only the members this library
 * calls, answered by the in-process server in this folder.
 */
package COM.elrolix.fmeserver.api.schedule;

/** Runs at a start date and then, optionally, every interval until an end date. */
public interface IFMEDateIntervalTrigger extends IFMETrigger {

	enum IntervalUnit { SECOND, MINUTE, HOUR, DAY, WEEK, MONTH, YEAR }
}
